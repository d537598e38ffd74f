/*
 * Sends one file to another device as an AsyncTask. It opens a server socket on a free port,
 * connects to the peer's watcher port and writes a header joining the version, file name, length,
 * that port and the thumbnail with the separator. It then waits up to 30 seconds for the peer to
 * connect back and writes the whole file over that connection. onPostExecute shows a toast only
 * when Wi-Fi was not available.
 */
package com.pelsatia.publishermobile.friends;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Handles the communication between the phone receiving a request to send a file.
 */
public class FriendFileSender extends AsyncTask<String, Void, Void> {
    /**
     * Used as the accept timeout: how long the peer has to connect back after the header is sent.
     */
    private static final Integer SO_TIME_OUT = 30000;
    private MainActivity _mainActivity;
    private boolean _wifiConnected;

    public FriendFileSender(MainActivity mainActivity) {
        this._mainActivity = mainActivity;
    }

    @Override
    protected Void doInBackground(String... params) {

        this._wifiConnected = this._mainActivity.appAwake();

        if (params != null && params.length >= 2 && this._wifiConnected) {
			/*
			params[0] => Ip Address of the destination phone
			params[1] => File path of the file that will be sent
			params[2] => Base64 encoded preview image to tag to the received file.
			*/
            File fileToSend = new File(params[1]);
            int port = 0;
            ServerSocket serverSocket = null;
            try {
                // Port 0 lets the system pick a free port, and the header tells the peer which one
                // it is.
                serverSocket = new ServerSocket(0);
                serverSocket.setSoTimeout(SO_TIME_OUT);
                port = serverSocket.getLocalPort();
            } catch (Exception e) {
                Log.e("FileTransferHandler", "Failed to open send server socket");
            }
            try {
                Socket sendFileSock = new Socket(params[0], FriendFileSharingHandler.FRIEND_WATCHER_PORT);
                OutputStream outToServer = sendFileSock.getOutputStream();
                // Example header: "1.0@@@report.pdf@@@20480@@@40123@@@" followed by the Base64
                // thumbnail.
                final String header = FriendFileSharingHandler.FRIEND_HEADER_VERSION
                        + FriendFileSharingHandler.FRIEND_HEADER_SEPARATOR + fileToSend.getName()
                        + FriendFileSharingHandler.FRIEND_HEADER_SEPARATOR + fileToSend.length()
                        + FriendFileSharingHandler.FRIEND_HEADER_SEPARATOR + port
                        + FriendFileSharingHandler.FRIEND_HEADER_SEPARATOR + params[2];
                outToServer.write(header.getBytes(), 0, header.getBytes().length);
                outToServer.flush();
                outToServer.close();
                sendFileSock.close();
            } catch (Exception e) {
                final String errString = e.getMessage();
                Log.e("FileTransferHandler", !(errString == null) ? errString : "");
            }

            Socket readerSock = null;
            BufferedOutputStream os = null;
            try {
                // Blocks until the peer connects or 30 seconds pass; on a timeout nothing is sent.
                readerSock = serverSocket.accept();
                os = new BufferedOutputStream(readerSock.getOutputStream());
            } catch (SocketTimeoutException e) {
                Log.e("FileTransferHandler", "Timeout file was not requested ");
                return null;
            } catch (Exception e) {
                Log.e("FileTransferHandler", "Failed to open send server socket");
                return null;
            } finally {
                try {
                    // The server socket is closed in every case, so at most one peer connection is
                    // accepted per send.
                    serverSocket.close();
                } catch (Exception e) {
                    Log.e("FileTransferHandler", "Failed to close send server socket");
                }
            }
            try {
                // The whole file is held in memory at once, with its length cast to int.
                byte[] byteArray = new byte[(int) fileToSend.length()];
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileToSend);
                } catch (FileNotFoundException e) {
                    Log.e("FileTransferHandler", e.getMessage());
                }
                BufferedInputStream bis = new BufferedInputStream(fis);

                // readFully either fills the array completely or throws.
                new DataInputStream(bis).readFully(byteArray);
                os.write(byteArray, 0, byteArray.length);
                os.flush();

                bis.close();
                fis.close();
                readerSock.close();
            } catch (SocketTimeoutException e) {
                Log.e("FileTransferHandler", "Timeout file was not requested ");
            } catch (Exception e) {
                Log.e("FileTransferHandler", "Failed to open send server socket");
            } finally {
                // Closing the buffered stream also closes the connection's output stream,
                // including on the error paths.
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!this._wifiConnected) {
            Toast.makeText(_mainActivity, R.string.toast_wifi_not_available, Toast.LENGTH_LONG).show();
        }
    }
}
