package com.pelsatia.publishermobile.friends;

import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.pelsatia.publishermobile.DocumentHandler;
import com.pelsatia.publishermobile.DocumentWrapper;
import com.pelsatia.publishermobile.MainActivity;
import com.pelsatia.publishermobile.R;

/**
 * Houses shared state and items that tie the friends features
 * together: the friends list, its drag listener and the file-sharing handler.
 */
public class FriendsGlobal {
    private static ListView _friendsList;
    private static FriendFileSharingHandler _fileTransferHandler;
    private static int _movingDocsCount;

    /**
     * Must be called with the correct components to ensure
     * everything starts correctly
     */
    public static void init(MainActivity mainActivity, DocumentHandler documentHandler, SharedPreferences prefs) {
        FriendsAdapter.InitInstance(mainActivity, R.layout.friend_item, prefs);

        _fileTransferHandler = new FriendFileSharingHandler(mainActivity, documentHandler);
        _friendsList = (ListView) mainActivity.findViewById(R.id.friendsList);
        new FriendsDragListener(_friendsList);
    }

    /**
     * Places the list of friends visibly on the screen, in front of other views
     */
    public static void showFriendsList() {
        _friendsList.setVisibility(View.VISIBLE);
        _friendsList.bringToFront();
    }

    // Starts friend discovery and the transfer request listener
    public static void wake(WifiManager wifiManager) {
        FriendDiscoverer.start(wifiManager);
        _fileTransferHandler.startRequestListener();
    }

    // Stops friend discovery and the transfer request listener
    public static void sleep() {
        FriendDiscoverer.stop();
        _fileTransferHandler.stopRequestListener();
    }

    /**
     * Determines whether the friends list should show just the most recent friend used,
     * as a header, or all friends; in the latter mode the last friend used is still
     * displayed above them in the header style.
     */
    public static void setShowOnlyLastFriend(boolean justOne) {
        FriendsAdapter.Instance().setSelectedPosition(-1);
        FriendsAdapter.Instance().showHeaderOnly(justOne);
    }

    public static int getFriendsCount() {
        return FriendsAdapter.Instance().getCount();
    }

    /**
     * Sends the specified file to the friend
     */
    static void sendFileToFriend(DocumentWrapper doc, Friend friend) {
        _fileTransferHandler.sendFile(doc, friend.getAddressString());
    }

    /**
     * Called when one or more documents is picked up as a drag and drop
     * event, to say we are now "moving"
     */
    public static void addMoving() {
        _movingDocsCount++;
    }

    /**
     * Called once a document is dropped or unselected after a drag, and so on
     * down to zero
     */
    public static void stopMoving() {
        if (_movingDocsCount > 0) _movingDocsCount--;
    }

    /**
     * Checks to see if docs are moving
     *
     * @return true if yes
     */
    public static boolean docsAreMoving() {
        return _movingDocsCount > 0;
    }

    /**
     * Force reset of the moving docs counter, so that a drag that was never
     * finished does not leave it above zero
     */
    static void resetDocsMoving() {
        _movingDocsCount = 0;
    }

    static void notifyFriendsChanged() {
        FriendsAdapter.Instance().postNotifyDataSetChanged();
    }

    /**
     * Returns the friend that is highlighted in the list of friends, or null if
     * none is selected
     *
     * @return null or a Friend
     */
    static Friend getNowSelectedFriend() {
        int selPos = FriendsAdapter.Instance().getSelectedPosition();
        return selPos >= 0 ? FriendsAdapter.Instance().getItem(selPos) : null;
    }

    /**
     * Sets the specified Friend as the current, which is to say, makes them the
     * lead 'friend' shown as the header of the list.
     */
    static void setNowSelectedFriend(Friend friend) {
        FriendsAdapter.Instance().setLastSelected(friend.getAddressString());
    }
}
