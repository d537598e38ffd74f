/*
 * Defines the transfer header constants and the watcher port, and starts transfers on static
 * executors that are created on first use under the class lock. startRequestListener runs a
 * FriendTransferListener on a single-thread executor, and stopRequestListener stops it and
 * discards that executor. sendFile runs each outgoing FriendFileSender on a shared pool of four
 * threads.
 */
package com.pelsatia.publishermobile.friends;

import com.pelsatia.publishermobile.DocumentHandler;
import com.pelsatia.publishermobile.DocumentWrapper;
import com.pelsatia.publishermobile.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts to watch for a request to send a file from another phone or handles the request to send a file to another phone.
 */
class FriendFileSharingHandler {
    /**
     * FriendFileSender joins the header fields with these values and sends the header to this
     * port.
     */
    public static final String FRIEND_HEADER_VERSION = "1.0";
    public static final String FRIEND_HEADER_SEPARATOR = "@@@";
    public static final Integer FRIEND_WATCHER_PORT = 6201;
    private static ExecutorService _sendServerTaskExecutor = null;
    private static ExecutorService _requestWatcherTaskExecutor = null;
    private FriendTransferListener _fileRequestWatcher;
    private MainActivity _mainActivity = null;
    private DocumentHandler _documentHandler = null;

    public FriendFileSharingHandler(MainActivity mainActivity, DocumentHandler documentHandler) {

        this._mainActivity = mainActivity;
        this._documentHandler = documentHandler;
    }

    protected static ExecutorService getSendServerTaskExecutor() {
        // Initialize new ExecutorService if needed.
        synchronized (FriendFileSharingHandler.class) {
            if (_sendServerTaskExecutor == null) {
                // At most four sends run at once; further ones wait in the pool's queue.
                _sendServerTaskExecutor = Executors.newFixedThreadPool(4);
            }
            return _sendServerTaskExecutor;
        }
    }

    protected static ExecutorService getRequestWatcherTaskExecutor() {
        // Initialize new ExecutorService if needed.
        synchronized (FriendFileSharingHandler.class) {
            if (_requestWatcherTaskExecutor == null) {
                // One thread, so only one listener task runs at a time.
                _requestWatcherTaskExecutor = Executors.newSingleThreadExecutor();
            }
            return _requestWatcherTaskExecutor;
        }
    }

    public void startRequestListener() {
        this._fileRequestWatcher = new FriendTransferListener(this._mainActivity, this._documentHandler);
        this._fileRequestWatcher.executeOnExecutor(getRequestWatcherTaskExecutor());
    }

    public void stopRequestListener() {
        if (this._fileRequestWatcher != null) {
            this._fileRequestWatcher.stop();
        }
        if (_requestWatcherTaskExecutor != null) {
            // Interrupts the listener's thread and clears the field, so the next
            // startRequestListener creates a fresh executor.
            _requestWatcherTaskExecutor.shutdownNow();
            _requestWatcherTaskExecutor = null;
        }
    }

    public void sendFile(DocumentWrapper documentWrapper, String destinationIpAddress) {
        FriendFileSender fileSender = new FriendFileSender(this._mainActivity);
        // The arguments become the sender's params[0] to params[2]: destination address, file path
        // and Base64 thumbnail.
        fileSender.executeOnExecutor(getSendServerTaskExecutor(), destinationIpAddress, documentWrapper.getOriginalPath(), documentWrapper.getBase64SmallThumbnail());
    }
}
