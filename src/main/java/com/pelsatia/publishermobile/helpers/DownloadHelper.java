package com.pelsatia.publishermobile.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This class is helpful for downloading pdf files from the internet or from
 * other android apps. It has no dependencies on Publisher base classes, hence
 * is completely self contained.
 */
public class DownloadHelper {

	/**
	 * Thrown when a content stream yields no bytes.
	 */
	public static class ContentUnavailableException extends Exception {
		private static final long serialVersionUID = 521003278341268397L;
	}

	/**
	 * Downloads a content uri file to a temp file
	 * 
	 * @param content
	 *            uri pointing to some content provider
	 * @param resolver
	 *            resolver to access content provider
	 * @param location
	 *            temporary folder to store the tmp file in
	 * @return the local temp file
	 * @throws IOException
	 *             if reading or writing to file fails, or if no data was
	 *             retrieved
	 * @throws ContentUnavailableException
	 *             declared for content that could not be retrieved
	 */
	private static File downloadContentFile(Uri content, ContentResolver resolver, File location)
			throws IOException, ContentUnavailableException {
		// Every failure inside this block, including an empty stream, leaves as an IOException
		// with a fixed message. The original cause is not kept.
		try {
			String fname = getFileName(content, resolver);
			File temp = fileInFolder(location, fname);
			InputStream inputStream = resolver.openInputStream(content);
			OutputStream outputStream = null;
			// Stays true only if the very first read returns no bytes.
			boolean nothingRead = false;
			try {

				outputStream = new FileOutputStream(temp);
				byte[] buffer = new byte[8192];
				nothingRead = true;
				int read;

				// The loop ends on end of stream (-1) and also on a read of 0 bytes.
				while ((read = inputStream.read(buffer)) > 0) {
					nothingRead = false;
					outputStream.write(buffer, 0, read);
				}
				if (nothingRead) {
					throw new ContentUnavailableException();
				}
			} finally {
				if (outputStream != null)
					outputStream.close();
				inputStream.close();
			}
			return temp;
		} catch (Exception e) {
			throw new IOException(" content not available");
		}
	}

	/**
	 * returns the filename of a content uri
	 * 
	 * @param uri
	 *            the content uri
	 * @param resolver
	 *            resolver to access content provider
	 * @return filename
	 */
	private static String getFileName(Uri uri, ContentResolver resolver) {
		String result;
		if (uri == null)
			return "";
		result = uri.toString();
		result = result.substring(result.lastIndexOf(File.separatorChar));
		String cols[] = { OpenableColumns.DISPLAY_NAME };
		Cursor cursor = resolver.query(uri, cols, null, null, null);
		if (cursor == null)
			return result;
		try {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndexOrThrow(cols[0]);
			result = cursor.getString(idx);
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * This value is passed to MainActivity when no local file could be made. downloadFile returns
	 * null for it right away, so it is never fetched.
	 */
	public static final Uri contentUnavailableUri = Uri
			.parse("content://content.unavailable");

	/**
	 * builds a file directly inside the given folder, using only the last name
	 * component of the given file name
	 * 
	 * @param location
	 *            folder in which the file is placed
	 * @param name
	 *            file name
	 * @return the file inside the folder
	 * @throws IOException
	 *             if the name has no usable last component
	 */
	private static File fileInFolder(File location, String name) throws IOException {
		// Only the last name component is kept, so names like "../x" or "a/b" still resolve
		// directly inside location. The names "", "." and ".." are refused.
		String base = name == null ? "" : new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals(".."))
			throw new IOException("invalid file name");
		return new File(location, base);
	}

	/**
	 * downloads a file via internet
	 * 
	 * @param uri
	 *            network uri
	 * @param location
	 *            folder in which to store the temp file
	 * @return the downloaded file
	 * @throws IOException
	 *             if the download fails
	 */
	private static File downloadFile(Uri uri, File location) throws IOException {
		// The whole response body is read into memory before the file is written.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(uri.toString());

		HttpResponse response = httpclient.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Only status 200 counts as success. Any other code ends in an IOException that carries
		// the code and the reason phrase.
		if (statusCode == HttpStatus.SC_OK) {
			byte[] buffer = EntityUtils.toByteArray(response.getEntity());
			// A missing last path segment becomes the text "null", and fileInFolder accepts that
			// as a name.
			File temp = fileInFolder(location,
					String.valueOf(uri.getLastPathSegment()));
			BufferedOutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(
						new FileOutputStream(temp));
				outputStream.write(buffer);
			} finally {
				if (outputStream != null)
					outputStream.close();
			}
			return temp;

		} else {
			throw new IOException("Download failed, HTTP response code "
					+ statusCode + " - " + statusLine.getReasonPhrase());
		}
	}

	/**
	 * downloads an akward uri type to a local file
	 * 
	 * @param uri
	 *            http, content or file uri
	 * @param resolver
	 *            a resolver to open local content provider
	 * @param location
	 *            the folder in which to locate the temp file
	 * @param allowNetworkAccess
	 *            set to true if downloading via network is allowed
	 * @return a local file retrieved from the uri, or null on failure
	 */
	public static File downloadFile(Uri uri, ContentResolver resolver,
			File location, boolean allowNetworkAccess) {
		// Dispatch by scheme: null or "file" returns the path as is, without checking it exists.
		// http and https download only when network access is allowed. content is copied into
		// location. Any other scheme is treated as a plain path.
		if (uri.equals(contentUnavailableUri))
			return null;
		String scheme = uri.getScheme();
		if (scheme == null || scheme.equals("file"))
			return new File(uri.getPath());
		else if (scheme.equals("http") || scheme.equals("https")) {
			if (!allowNetworkAccess)
				return null; // network not allowed
			try {
				return downloadFile(uri, location);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (scheme.equals("content")) {
			if (uri.toString().startsWith(
					"content://com.android.gallery3d.provider"))
				// use the com.google.android.gallery3d provider instead
				uri = Uri.parse(uri.toString().replace("com.android.gallery3d",
						"com.google.android.gallery3d"));
			try {
				return downloadContentFile(uri, resolver, location);
			} catch (IOException e) {
				Log.e("could not download content", e.getMessage());
			} catch (ContentUnavailableException e) {
				Log.i("could not download content", "content unavailable");
			}
		} else
			return new File(uri.getPath());
		// Reached only after a failed http, https or content download.
		return null;
	}
}
