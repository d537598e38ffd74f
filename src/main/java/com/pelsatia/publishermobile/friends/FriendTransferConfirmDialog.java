/*
 * Shows a modal prompt asking the user to accept a file offered by another device, with its name,
 * formatted size and a thumbnail decoded from the offered bytes. The constructor only stores the
 * request values, and show() does all view work inside runOnUiThread, so it can be called from the
 * listener's background thread. Choosing yes starts a FriendFileGetter on the shared send-server
 * executor with the sender's address, port, name and size. Choosing no only dismisses the prompt.
 */
package com.pelsatia.publishermobile.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatia.publishermobile.DocumentHandler;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;
import com.pelsatia.publishermobile.helpers.ResHelper;

public class FriendTransferConfirmDialog {
    private MainActivity _mainActivity;
    private DocumentHandler _documentHandler;
    private String _fileName;
    private byte[] _bitmapBytes;
    private String _fileSize;
    private String _serverAddress;
    private String _serverPort;

    public FriendTransferConfirmDialog(MainActivity mainActivity, DocumentHandler documentHandler, String fileName, byte[] bitmapBytes, String fileSize, String serverAddress, String serverPort) {
        _mainActivity = mainActivity;
        _documentHandler = documentHandler;
        _fileName = fileName;
        _bitmapBytes = bitmapBytes;
        _fileSize = fileSize;
        _serverAddress = serverAddress;
        _serverPort = serverPort;
    }

    public void show() {
        // Inflating views and showing a dialog must happen on the main thread, but the caller is
        // the background listener task.
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(_mainActivity);

                LayoutInflater inflater = (LayoutInflater) _mainActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // The parent is used only for layout parameters; attachToRoot is false, so the
                // view is not added to that layout.
                View view = inflater.inflate(R.layout.send_file_request,
                        (ViewGroup) _mainActivity.findViewById(R.id.send_file_layout), false);
                ((TextView) view.findViewById(R.id.send_file_text)).setText("Accept file " + _fileName + " of size " + ResHelper.fileSize(Long.valueOf(_fileSize)));

                ((ImageView) view.findViewById(R.id.smallthumbnail)).setImageDrawable(new BitmapDrawable(_mainActivity.getResources(), BitmapFactory.decodeByteArray(_bitmapBytes, 0, _bitmapBytes.length)));
                builder.setView(view);

                // setCancelable is applied after show(), so from then on back presses and outside
                // touches do not close it and only the two buttons dismiss it.
                final AlertDialog dialog = builder.show();
                dialog.setCancelable(false);

                View.OnClickListener yesListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The getter receives address, port, name and size as execute parameters,
                        // and the prompt closes right after the download is queued.
                        new FriendFileGetter(_mainActivity, _documentHandler, _fileName, _bitmapBytes, _fileSize)
                                .executeOnExecutor(FriendFileSharingHandler.getSendServerTaskExecutor(), _serverAddress, _serverPort, _fileName, _fileSize);

                        dialog.dismiss();
                    }
                };

                View.OnClickListener noListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                view.findViewById(R.id.buttonSendNo).setOnClickListener(noListener);
                view.findViewById(R.id.buttonSendYes).setOnClickListener(yesListener);
            }
        });
    }
}
