/*
 * A singleton list adapter over the friends held by FriendDiscoverer. Position 0 is a header row
 * showing the last selected friend, found by a stored address, and positions 1 to n show every
 * friend in list order. All state is static and shared; InitInstance must run once before
 * Instance() returns anything but null. Each notifyDataSetChanged reloads the list and its count,
 * and postNotifyDataSetChanged lets other threads trigger that on the main looper. The last
 * selected address is persisted in SharedPreferences.
 */
package com.pelsatia.publishermobile.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelsatia.publishermobile.R;

import java.util.List;

class FriendsAdapter extends ArrayAdapter<Friend>
// Here we describe a list of friends that each
// appear as a small header with their name and address, so that
// documents can be dropped on to them to transmit.
{
    private static FriendsAdapter _instance;

    private static Context _context;
    /**
     * Adapter position highlighted during a drag, or -1 for none; it starts at 0 until a caller
     * sets it.
     */
    private static int _selectedPos;
    private static List<Friend> _friends;
    /**
     * Cached size of _friends, refreshed only by reloadFriends, so getCount reflects the list as
     * of the last notify.
     */
    private static int _count;
    private static boolean _headerOnly;

    private static String _lastSelectedAddress;
    private static SharedPreferences _preferences;

    private FriendsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        _context = context;
        _friends = FriendDiscoverer.getFriends();
        _headerOnly = false;
        _count = _friends.size();
    }

    public static void InitInstance(Context context, int textViewResourceId, SharedPreferences preferences) {
        synchronized (FriendsAdapter.class) {
            // Only the first call builds the instance; later calls with other contexts or
            // preferences are ignored.
            if (_instance == null) {
                _instance = new FriendsAdapter(context, textViewResourceId);
                _preferences = preferences;
                // Null when nothing is stored, in which case the header falls back to the first
                // friend.
                _lastSelectedAddress = _preferences.getString("Friends.LastFriendAddress", null);
            }
        }
    }

    public static FriendsAdapter Instance() {
        synchronized (FriendsAdapter.class) {
            return _instance;
        }
    }

    private void reloadFriends() {
        _friends = FriendDiscoverer.getFriends();
        _count = _friends.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before notifying keeps the rows and the count in step with FriendDiscoverer.
        reloadFriends();

        super.notifyDataSetChanged();
    }

    public void postNotifyDataSetChanged() {
        // Reload the backing list and notify the views, both on the main thread
        Handler handler = new Handler(_context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FriendsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns 0 if there are no friends, 1 if only the header is shown,
     * otherwise the header plus all friends
     */
    @Override
    public int getCount() {
        // For example, three friends give 4 rows in full mode and 1 row in header-only mode.
        if (_count == 0) return 0;

        return _headerOnly ? 1 : _count + 1;
    }

    @Override
    public Friend getItem(int position) {
        // The header scans for the stored address and uses index 0 if no friend matches. getCount
        // returns 0 for an empty list, so this is not reached then.
        if (position == 0) {
            int usePos = 0;

            for (int ix = 0; ix < _friends.size(); ix++) {
                if (_friends.get(ix).getAddressString().equals(_lastSelectedAddress)) {
                    usePos = ix;
                    break;
                }
            }

            return _friends.get(usePos);
        } else {
            // Row 1 maps to friend 0, since the header takes position 0.
            return _friends.get(position - 1);
        }
    }

    @Override
    public int getPosition(Friend friend) {
        // This returns the list index, which is one less than the adapter position of that
        // friend's own row.
        return _friends.indexOf(friend);
    }

    public void showHeaderOnly(boolean headerOnly) {
        // Notifying only on a real change avoids reloading and redrawing for every drag event.
        if (_headerOnly != headerOnly) {
            _headerOnly = headerOnly;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return _selectedPos;
    }

    public void setSelectedPosition(int pos) {
        if (_selectedPos != pos) {
            _selectedPos = pos;
            notifyDataSetChanged();
        }
    }

    public void setLastSelected(String address) {
        _lastSelectedAddress = address;
        // apply() writes the preference asynchronously; the field is updated at once, so the
        // header changes on the next redraw.
        _preferences.edit().putString("Friends.LastFriendAddress", address).apply();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendRowHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.friend_item, parent, false);

            TextView titleView = (TextView) convertView.findViewById(R.id.friendItemTitle);
            TextView detailView = (TextView) convertView.findViewById(R.id.friendItemAddress);

            holder = new FriendRowHolder(titleView, detailView);

            convertView.setTag(holder);
        } else {
            holder = (FriendRowHolder) convertView.getTag();
        }

        // In header-only mode any row past the header is hidden.
        if (position > 0 && _headerOnly)
            convertView.setVisibility(View.GONE);
        else
            convertView.setVisibility(View.VISIBLE);

        Friend friend = getItem(position);

        holder.setContent(friend.getName(), friend.getAddressString());

        boolean isSelected = _selectedPos == position;
        boolean isHeader = position == 0;
        // The selected colour wins over the header colour, so a highlighted header shows Glass.
        int colourStyle = isSelected ? R.color.Glass : isHeader ? R.color.LightSky : R.color.Smoke;
        convertView.setBackgroundResource(colourStyle);

        return convertView;
    }

    public static class FriendRowHolder {
        private TextView _titleView;
        private TextView _addressView;

        public FriendRowHolder(TextView titleView, TextView addressView) {
            _titleView = titleView;
            _addressView = addressView;
        }

        public void setContent(String title, String address) {
            _titleView.setText(title);
            _addressView.setText(address);
        }
    }
}
