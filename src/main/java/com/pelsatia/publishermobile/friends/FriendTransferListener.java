/*
 * A background task that opens a server socket on FRIEND_WATCHER_PORT and loops on accept(). Each
 * connection is read to end of stream and split on "@@@" into version, file name, size, port and
 * base64 thumbnail. Requests that pass the checks become a FriendTransferConfirmDialog. Server
 * sockets go into a static list shared by every instance, so stop() on any instance closes them
 * all, which makes the blocked accept() throw a SocketException and ends the loop. onPreExecute
 * closes the large preview before listening starts.
 */
package com.pelsatia.publishermobile.friends;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelsatia.publishermobile.DocumentHandler;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

/**
 * This listens on FRIEND_WATCHER_PORT for an incoming request from other devices.
 * When that occurs, it pops up a dialog to ask the user if they want to download the file.
 * If YES, then a FriendFileGetter is started to actually make the download.
 */
public class FriendTransferListener extends AsyncTask<Void, Void, Void> {
    private MainActivity _mainActivity;
    private DocumentHandler _documentHandler;
    private String headerVersion = "";
    private byte[] bytes;

    public FriendTransferListener(MainActivity mainActivity, DocumentHandler documentHandler) {
        _mainActivity = mainActivity;
        _documentHandler = documentHandler;
    }

    /**
     * Holds the server sockets of all instances, so stop() can close them from another thread and
     * release the accept() call.
     */
    private static final LinkedList<ServerSocket> _serverSocketList = new LinkedList<>();

    public void stop() {
        synchronized (FriendTransferListener.class) {
            // Sockets are closed newest first until the list is empty; a failed close is logged
            // and the loop goes on.
            while (!_serverSocketList.isEmpty()) {
                try {
                    _serverSocketList.pollLast().close();
                } catch (IOException e) {
                    Log.e("FileTransferHandler", e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        if (_documentHandler.isLargePreviewOn()) {
            // Close large preview if it's open
            _documentHandler.closePreview();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ServerSocket serverSocket = null;

        try {
            // If binding fails, serverSocket stays null, and the first accept() then throws an
            // exception that is caught by the outer handler and logged.
            serverSocket = new ServerSocket(FriendFileSharingHandler.FRIEND_WATCHER_PORT);
            _serverSocketList.add(serverSocket);
        } catch (Exception e) {
            Log.e("DCU", e.getMessage());
        }

        try {
            while (true) {
                try {
                    // Blocks until a sender connects. A SocketException from a closed socket is
                    // not caught by the inner handler, so it leaves the while loop.
                    Socket socket = serverSocket.accept();
                    InputStream is = socket.getInputStream();
                    String resultString = "";
                    bytes = new byte[8192];

                    if (is != null) {
                        try {
                            int count;
                            // The request has no length prefix, so the sender must close its
                            // output; read returning -1 marks the end.
                            while ((count = is.read(bytes)) > -1) {
                                resultString += new String(bytes, 0, count);
                            }
                        } catch (IOException e) {
                            Log.e("DCU", e.getMessage());
                        }

                        is.close();
                        socket.close();
                    }

                    /**
                     * resultString is a String which consists of headerVersion@@@fileName@@@fileSize@@@port@@@base64-encoded-thumbnail
                     */
                    String[] requestInformation = resultString.split("@@@");
                    // split drops trailing empty strings, so "1.0@@@a.pdf@@@10@@@5000@@@" gives
                    // four parts and is refused through the catch below.
                    if (requestInformation.length < 5) throw new UnsupportedOperationException();

                    headerVersion = requestInformation[0];
                    // Backslashes become slashes before the last path component is taken, so
                    // "C:\docs\a.pdf" and "../../a.pdf" both become "a.pdf".
                    String fileName = new File(requestInformation[1].replace('\\', '/')).getName();
                    String fileSize = requestInformation[2];
                    // The download address comes from the connection itself and not from the
                    // payload, so the getter contacts whoever sent the request.
                    String serverAddress = socket.getInetAddress().getHostAddress();
                    String serverPort = requestInformation[3];
                    String base64Thumbnail = requestInformation[4];
                    byte[] thumbnailBytes = new byte[4096];

                    try {
                        // Base64.decode throws on malformed input; the exception is caught and the
                        // 4096-byte zero buffer above is kept as the thumbnail.
                        thumbnailBytes = Base64.decode(base64Thumbnail, Base64.DEFAULT);
                    } catch (Exception e) {
                        Log.i("FileTransferHandler", "Could not decode base64 mini thumbnail");
                    }

                    // The version is trimmed and compared ignoring case, so " 1.0\n" is accepted.
                    if (!headerVersion.trim().equalsIgnoreCase("1.0")) throw new UnsupportedOperationException();

                    // These requests are skipped without a toast, and the loop returns to
                    // accept().
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        Log.i("FileTransferHandler", "Ignoring request with invalid file name");
                        continue;
                    }

                    // Only digit strings pass, so "-5" or "12kB" are skipped; the dialog later
                    // parses the value with Long.valueOf.
                    if (!fileSize.matches("\\d+")) {
                        Log.i("FileTransferHandler", "Ignoring request with invalid file size");
                        continue;
                    }

                    // show() only posts to the UI thread and returns, so the loop keeps listening
                    // while the prompt is open.
                    new FriendTransferConfirmDialog(_mainActivity, _documentHandler, fileName, thumbnailBytes, fileSize, serverAddress, serverPort).show();

                    try {
                        // Waits 500 ms before accepting the next connection.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedOperationException e) {
                    // A request that cannot be read is refused, and the listener waits for the next.
                    _mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(_mainActivity, "Header Versions do not match " + headerVersion + " != 1.0", Toast.LENGTH_LONG).show();
                        }
                    });

                    Log.e("FileTransferHandler", "Header Versions do not match " + headerVersion + " != 1.0");
                }
            }
        } catch (SocketException e) {
            // Thrown when stop() closes the socket during accept(), which is the normal way
            // listening ends.
            Log.i("FileTransferHandler", "Socket listening stopped");
        } catch (Exception e) {
            Log.e("FileTransferHandler - Failed to open send server socket", e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (!_serverSocketList.isEmpty()) {
            // doInBackground returns null, so whenever sockets are still registered this branch
            // logs the download error string and returns.
            if (result == null) {
                Log.e(FriendFileSharingHandler.class.toString(), _mainActivity.getString(R.string.toast_cannot_download_image_file));
                return;
            }

            Log.e(FriendFileSharingHandler.class.toString(), "Download request watcher has stopped");
        }
    }
}
