/*
 * Drag listener on the friends list. While a document is dragged over the list, it finds the row
 * under the pointer and writes that as the adapter's selected position. Holding on the header for
 * 500 ms expands the full list through a timer task. A drop inside the list is recorded, and when
 * the drag ends the dragged view's DocumentWrapper is sent to the selected friend and the list is
 * hidden. The constructor calls FriendsAdapter.Instance(), so InitInstance must already have run.
 */
package com.pelsatia.publishermobile.friends;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import com.pelsatia.publishermobile.DocumentWrapper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This listener is for documents that are dragged over the friends list
 * (managed by FriendsAdapter). Hovering over the header expands the list,
 * and a document dropped on a friend is sent to them.
 */
class FriendsDragListener implements View.OnDragListener {
    private ListView _list;
    private boolean _listExpanded = false;
    /**
     * True between DRAG_ENTERED and DRAG_EXITED, meaning the pointer is over the list.
     */
    private boolean _dragValid = false;
    /**
     * Set by a drop made while the drag is valid, and read when DRAG_ENDED arrives.
     */
    private boolean _dragDropHandled = false;

    private Timer _friendListOpener = new Timer();
    private FriendListOpenerTask _friendListOpenerTask;

    public FriendsDragListener(ListView listView) {
        _list = listView;
        _list.setAdapter(FriendsAdapter.Instance());
        _list.setOnDragListener(this);
    }

    private void expandFriendsList() {
        _listExpanded = true;
        FriendsAdapter.Instance().showHeaderOnly(false);
        _list.invalidate();
    }

    /**
     * Drag coordinates are relative to the list; for example, a list at screen y 800 and an event
     * y of 30 give screenY 830.
     */
    private int posAtCoordinates(int xpos, int ypos) {
        // The event is relative to the list, the rows' bounds below are on screen.
        int listLoc[] = new int[2];
        _list.getLocationOnScreen(listLoc);
        int screenX = xpos + listLoc[0];
        int screenY = ypos + listLoc[1];

        int firstPos = _list.getFirstVisiblePosition();
        int lastPos = _list.getLastVisiblePosition();

        for (int ix = firstPos; ix <= lastPos; ix++) {
            // getChildAt is indexed from the first visible row, not from the adapter position.
            View vChild = _list.getChildAt(ix - firstPos);

            if (vChild.getVisibility() == View.VISIBLE) {
                int loc[] = new int[2];
                vChild.getLocationOnScreen(loc);

                int width = vChild.getWidth();
                int height = vChild.getHeight();

                // Each hit box is shifted up by half the row's height; for a row whose top is at
                // 900 and whose height is 100, y values strictly between 850 and 950 hit it.
                loc[1] -= (height / 2);

                if (screenX > loc[0] && screenX < loc[0] + width && screenY > loc[1] && screenY < loc[1] + height)
                    return ix;
            }
        }

        // -1 means no row, which setSelectedPosition treats as no selection.
        return -1;
    }

    private void cancelFriendOpenerTask() {
        if (_friendListOpenerTask != null) {
            _friendListOpenerTask.cancel();
            // purge drops the cancelled task from the timer's queue.
            _friendListOpener.purge();
            System.gc();
        }
    }

    private void startFriendOpenerTask() {
        cancelFriendOpenerTask();
        _friendListOpenerTask = new FriendListOpenerTask();
        _friendListOpener.schedule(_friendListOpenerTask, 500L);
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int eventAction = event.getAction();

        switch (eventAction) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Reset the moving count so a drag that never finished cannot
                // leave a count of docs moving that doesn't go back to zero.
                FriendsGlobal.resetDocsMoving();
                _dragDropHandled = false;
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                _dragValid = true;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                int pos = posAtCoordinates((int) event.getX(), (int) event.getY());

                // Hovering over the header opens the full list after a delay
                if (!_listExpanded) {
                    if (pos < 0)
                        cancelFriendOpenerTask();
                    else if (pos == 0 && FriendsAdapter.Instance().getSelectedPosition() != 0)
                        startFriendOpenerTask();
                }

                FriendsAdapter.Instance().setSelectedPosition(pos);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                _dragValid = false;
                cancelFriendOpenerTask();
                // Leaving the list clears the highlight, so a drop made outside it finds no
                // selected friend.
                FriendsAdapter.Instance().setSelectedPosition(-1);
                break;

            case DragEvent.ACTION_DROP:
                if (_dragValid) _dragDropHandled = true;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // DRAG_ENDED comes after DROP, so the document is sent only if the drop was made
                // inside the list.
                if (_dragDropHandled) {
                    // The local state is the dragged View, and its tag holds the document.
                    View v = (View) event.getLocalState();

                    if (v.getTag() instanceof DocumentWrapper) {
                        // For the header row this is the last selected friend, as getItem(0)
                        // resolves it.
                        Friend friend = FriendsGlobal.getNowSelectedFriend();

                        if (friend != null)
                            dropDocToFriend((DocumentWrapper) v.getTag(), friend);
                    }
                }

                _dragValid = false;
                _listExpanded = false;
                // The list is hidden after every drag, whether or not a document was dropped.
                _list.setVisibility(View.GONE);
                break;
        }

        return true;
    }

    private void dropDocToFriend(DocumentWrapper doc, Friend friend) {
        // Makes the target the new header friend and stores its address.
        FriendsGlobal.setNowSelectedFriend(friend);
        FriendsGlobal.sendFileToFriend(doc, friend);
    }

    private class FriendListOpenerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread. It checks again that the pointer is still on the header,
            // then posts the expansion to the list's UI thread.
            if (_dragValid && FriendsAdapter.Instance().getSelectedPosition() == 0) {
                _list.post(new Runnable() {
                    public void run() {
                        expandFriendsList();
                    }
                });
            }
        }
    }
}
