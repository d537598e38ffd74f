/*
 * Renders the first page of a PDF into a preview bitmap and a thumbnail, saves both through
 * Document, and announces the result with PREVIEW_READY_BROADCAST carrying the document UUID. A
 * caller can arm a one-minute timeout with setPreviewGeneratorStopped, which broadcasts the same
 * action with an error. The service cancels that alarm when it finishes, whether rendering
 * succeeded or failed.
 */
package com.pelsatia.publishermobile.helpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.pelsatia.publishermobile.models.Document;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

public class PDFPreviewProviderService extends IntentService {

	public static final String PATH = "PATH";
    public static final String UUID_STRING = "UUID";
    public static final String ERROR = "ERROR";
    public static final String THUMBNAIL_WIDTH = "WIDTH";
    public static final String THUMBNAIL_HEIGHT = "HEIGHT";

    public static final String PREVIEW_READY_BROADCAST = "com.oce.mobileplot.preview.ready";

    public static void setPreviewGeneratorStopped(Context context, String documentUUID) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent timeoutIntent = new Intent(PREVIEW_READY_BROADCAST);
        timeoutIntent.putExtra(UUID_STRING, documentUUID);
        timeoutIntent.putExtra(ERROR, Throwable.class.toString());
        // The request code is the UUID string's hash, which setPreviewGeneratorStoppedCancel
        // reuses to find this alarm; FLAG_CANCEL_CURRENT replaces an earlier timeout for the same
        // document.
        PendingIntent pi = PendingIntent.getBroadcast(context, documentUUID.hashCode(), timeoutIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // broadcast an error after 1 minute unless the alarm is cancelled first
        cal.add(Calendar.SECOND, 60);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

	public PDFPreviewProviderService () {
		super("PDFPreviewProviderService");
	}
	
	@Override
	public void onCreate() {	
		super.onCreate();
	}

	@Override
	public synchronized void onHandleIntent(Intent intent) {
		String path = null;
        String uuid = null;
		String exception = null;
		try {

			// Returning here still runs the finally block, so a broadcast with a null UUID and a
			// null error goes out.
			if (intent.getExtras() == null)
				return;
			path = intent.getExtras().getString(PATH);
            uuid = intent.getExtras().getString(UUID_STRING);
			int thumbnailWidth = intent.getExtras().getInt(THUMBNAIL_WIDTH);
			int thumbnailHeight = intent.getExtras().getInt(THUMBNAIL_HEIGHT);
			UUID documentUUID = UUID.fromString(uuid);
			Document.setWorkingDir(getFilesDir());
			Document.setCacheDir(getCacheDir());
			Document document = new Document(path, documentUUID);

			// The first page, rendered at 72 dpi.
			PDFBoxResourceLoader.init(getApplicationContext());
			PDDocument pdf = PDDocument.load(new File(path));
			Bitmap previewBitmap;
			try {
				previewBitmap = new PDFRenderer(pdf).renderImage(0);
			} finally {
				pdf.close();
			}
            document.savePreviewBitmap(previewBitmap);

            // Keeps the aspect ratio by applying the larger of the two shrink ratios to both
            // sides; a preview that already fits is returned unchanged.
            Bitmap thumbnailBitmap = BitmapHelper.downscaleBitmapAtSize(previewBitmap, thumbnailHeight, thumbnailWidth);
            document.saveThumbnailBitmap(thumbnailBitmap);

			// cancel the pending timeout alarm set by setPreviewGeneratorStopped
            setPreviewGeneratorStoppedCancel(uuid);

		} catch (Throwable t) {
			// ERROR carries the fixed Throwable class name, not the caught exception, so receivers
			// can only test it for null to tell failure from success.
			exception = Throwable.class.toString();
			// uuid is read before UUID.fromString, so a malformed UUID still cancels its alarm; it
			// stays null only if the failure came earlier.
			if (uuid != null) setPreviewGeneratorStoppedCancel(uuid);
		} finally {
			Intent pmReadyIntent = new Intent(PREVIEW_READY_BROADCAST);
            pmReadyIntent.putExtra(UUID_STRING, uuid);
			pmReadyIntent.putExtra(ERROR, exception);
			getApplicationContext().sendBroadcast(pmReadyIntent);
		}
	}

    private void setPreviewGeneratorStoppedCancel(String documentUUID) {
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent timeoutIntent = new Intent(PREVIEW_READY_BROADCAST);
        // Pending intents match on action and request code, not extras, so an intent without the
        // UUID extra still finds the alarm set for this document.
        am.cancel(PendingIntent.getBroadcast(getApplicationContext(), documentUUID.hashCode(), timeoutIntent,
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
