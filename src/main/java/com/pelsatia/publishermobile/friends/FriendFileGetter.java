/*
 * Receives one file from another device as an AsyncTask. onPreExecute shows a dialog that can't be
 * dismissed, with the file name, size, thumbnail, a progress bar and a Cancel button.
 * doInBackground connects to the sender's host and port, reads exactly the declared number of
 * bytes into a shared in-memory buffer while publishing percentages, then passes the buffer to
 * DocumentHandler. onPostExecute closes the dialog and, on failure, shows a toast chosen by
 * whether Wi-Fi was available. The Cancel button sets a flag that the read loop checks between
 * chunks.
 */
package com.pelsatia.publishermobile.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatia.publishermobile.DocumentHandler;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Handles the communication between the phone initiating the wireless dialog of a file transfer.
 */
public class FriendFileGetter extends AsyncTask<String, Integer, Boolean> {

    private MainActivity _mainActivity;
    private DocumentHandler _documentHandler;
    /**
     * Set on the UI thread by the Cancel button and read by the background loop, so a cancel takes
     * effect only between reads.
     */
    private boolean isCancel = false;
    private AlertDialog.Builder alertDialogBuilder = null;
    private ProgressBar _dialogProgressBar = null;
    private TextView _dialogProgressText = null;
    private AlertDialog dialog = null;
    /**
     * Static, so every transfer shares one buffer and reuses it.
     */
    private static ByteArrayOutputStream buffer;
    private String _fileName;
    private String _fileSize;
    private byte[] _bitmapBytes;
    private boolean _wifiConnected;

    public FriendFileGetter(MainActivity mainActivity, DocumentHandler documentHandler, String fileName, byte[] bitmapBytes, String fileSize) {
        this._mainActivity = mainActivity;
        this._documentHandler = documentHandler;
        this._fileName = fileName;
        this._fileSize = fileSize;
        this._bitmapBytes = bitmapBytes;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The bar exists only after onPreExecute has inflated the layout.
        if (this._dialogProgressBar != null) {
            this._dialogProgressBar.setProgress(values[0]);
            this._dialogProgressText.setText(values[0] + "%");
        }
    }

    @Override
    protected void onPreExecute() {
        //hide the preview if it is displayed.
        if (this._documentHandler.isLargePreviewOn()) {
            this._documentHandler.closePreview();
        }
        alertDialogBuilder = new AlertDialog.Builder(_mainActivity);
        LayoutInflater inflater = (LayoutInflater) this._mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.receive_file_request,
                (ViewGroup) _mainActivity.findViewById(R.id.receive_file_layout), false);

        this._dialogProgressBar = (ProgressBar) layout.findViewById(R.id.receive_progress_bar);
        this._dialogProgressText = (TextView) layout.findViewById(R.id.receive_progress_status);
        TextView messageText = (TextView) layout.findViewById(R.id.receive_file_text);

        // The size string is parsed here on the UI thread, and a non-numeric value throws before
        // doInBackground runs.
        final String msgText = "Transfering file " + this._fileName + " of size " + ResHelper.fileSize(Long.valueOf(_fileSize));
        messageText.setText(msgText);
        ImageView receiveThumbnail = (ImageView) layout.findViewById(R.id.smallthumbnailreceive);
        receiveThumbnail.setImageDrawable(new BitmapDrawable(this._mainActivity.getResources(), BitmapFactory.decodeByteArray(this._bitmapBytes, 0, this._bitmapBytes.length)));

        // A flat Ocean-coloured fill, clipped from the left, replaces layer 1 of the bar's
        // drawable, so the bar fills left to right as its level grows.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(this._mainActivity.getResources().getColor(R.color.Ocean));
        gradientDrawable.setCornerRadius(0);

        Drawable progressDrawable = new ClipDrawable(
                gradientDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progressLayerDrawable = (LayerDrawable) this._dialogProgressBar.getProgressDrawable();
        progressLayerDrawable.setDrawableByLayerId(progressLayerDrawable.getId(1), progressDrawable);

        alertDialogBuilder.setView(layout);
        dialog = alertDialogBuilder.show();
        // Back presses and outside taps do nothing; the dialog closes only in onPostExecute.
        dialog.setCancelable(false);
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isCancel = true;
            }
        };
        layout.findViewById(R.id.buttonReceiveCancel).setOnClickListener(cancelClickListener);

    }

    @Override
    protected Boolean doInBackground (String... params) {

        // Kept so onPostExecute can choose between the Wi-Fi toast and the download-failed toast.
        this._wifiConnected = this._mainActivity.appAwake();

        if (params != null && params.length >= 4 && this._wifiConnected) {
			/*
			params[0] => Ip Address of the source phone
			params[1] => Port on the source phone
			params[2] => Name of the received document
			params[3] => File size of the file that will be sent
			 */
            byte[] b = new byte[4096];
            long received = 0;
            final int declaredSize;
            try {
                // The declared size must fit an int; a larger or malformed value ends the transfer
                // with false.
                declaredSize = Integer.parseInt(params[3].trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (declaredSize < 0) {
                return false;
            }
            // Size in whole KiB, by integer division.
            int fileSize = declaredSize / 1024;
            InputStream is = null;
            Socket recvFileSock = null;
            try {
                // If the connection fails, is stays null and the task returns false.
                recvFileSock = new Socket(params[0], Integer.valueOf(params[1].trim()));
                // A read that waits over five seconds throws, and the catch below then returns
                // false.
                recvFileSock.setSoTimeout(5000);
                is = recvFileSock.getInputStream();
            } catch (IOException e) {
                Log.e("FileTransferHandler", e.getMessage());
            }
            if (is != null) {
                BufferedInputStream bis = new BufferedInputStream(is);
                try {
                    // The first transfer creates the buffer; a later one waits half a second and
                    // empties it if earlier data is still there.
                    if (buffer == null) {
                        buffer = new ByteArrayOutputStream(Math.min(declaredSize, b.length));
                    } else {
                        while (buffer.size() > 0) {
                            Thread.sleep(500);
                            buffer.reset();
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                try {
                    // bytes received per percent of progress
                    final long bytesPerPercent = (long) (fileSize / 0.09765625);

                    while (!this.isCancel && received < declaredSize) {
                        int read;
                        // Each read is capped at the bytes still expected, so nothing past the
                        // declared size is taken from the stream.
                        read = bis.read(b, 0, (int) Math.min(b.length, declaredSize - received));
                        if (read < 0) {
                            // A stream that ends early is a failure, handled by the catch below.
                            throw new EOFException();
                        }
                        buffer.write(b, 0, read);
                        received = received + read;
                        publishProgress(bytesPerPercent > 0 ? (int) (received / bytesPerPercent) : 100);
                    }
                    recvFileSock.close();
                    // A cancelled transfer adds no document, yet still returns true, so no failure
                    // toast is shown.
                    if (!this.isCancel) {
                        this._documentHandler.addDocument(buffer, params[2], true);
                    }
                } catch (Exception e) {
                    try {
                        recvFileSock.close();
                    } catch (IOException closeError) {
                        Log.e("FileTransferHandler", String.valueOf(closeError.getMessage()));
                    }
                    return false;
                }
            }
            // True whenever the connection opened and the loop ended without an exception.
            return is != null;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        super.onPostExecute(result);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (!result) {
            if (!this._wifiConnected) {
                Toast.makeText(_mainActivity, R.string.toast_wifi_not_available, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(_mainActivity, R.string.toast_cannot_download_image_file, Toast.LENGTH_LONG).show();
            }
        }
    }

}
