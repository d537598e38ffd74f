/*
 * Finds other running copies of the app on the same Wi-Fi subnet by UDP broadcast on one port, and
 * keeps them in a single static friend list. A background Discoverer thread reads the device's
 * Wi-Fi address, derives the subnet broadcast address, announces itself with a "new" message, then
 * keeps receiving datagrams until told to stop. Every 15 seconds a scheduled task broadcasts a
 * "here" message and drops friends not heard from for 30 seconds. Each received message goes
 * through handleReply, which adds, renames or removes a friend, and list changes are reported
 * through FriendsGlobal. start replaces any running discoverer, and stop only signals it, after
 * which it broadcasts an "out" message and closes its socket.
 */
package com.pelsatia.publishermobile.friends;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.pelsatia.publishermobile.helpers.ResHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 
 *	FriendDiscoverer - Discovers directly connected friends of the app running on a local Android device.
 * 
 */
public class FriendDiscoverer {
		
	/**
	 * Message prefixes: the sender's name is appended to the "here" and "new" messages, while the
	 * "out" message carries no name.
	 */
	private static final String HERE_MESSAGE = "OcePublisherMobileHere-";	
	private static final String NEW_MESSAGE = "OcePublisherMobileNew-";	
	private static final String OUT_MESSAGE = "OcePublisherMobileOut";
	/**
	 * Static, so the address is shared by the discoverer threads; handleReply uses it to ignore
	 * this device's own broadcasts.
	 */
	private static InetAddress _myAddress;
	private static String _myName;
	private static Discoverer _discoverer;		
	/**
	 * Changed only under the class lock (synchronized static methods or an explicit block), but
	 * getFriends hands out this same live list.
	 */
	private final static List<Friend> _friends = new ArrayList<Friend>();
	/**
	 * Period of both the re-broadcast and the stale check; a friend is dropped after 30 seconds,
	 * that is, after about two missed rounds.
	 */
	private static final long TIMEOUT = 15000L;
	static {
		// The name announced to other devices is the device model.
		_myName = Build.MODEL;
	}	
	
	/**
	 * Adds a friend to the list
	 * @param name Name of the friend
	 * @param address IP address of the friend
	 */
	private static synchronized void addFriend(String name, InetAddress address)
	{
		// Friends are matched by address only, so one device that announces a new name is renamed
		// rather than listed twice.
		boolean known = false;
		boolean nameChanged = false;
		
		for (final Friend friend : _friends){
			if (friend.getAddress().equals(address)) {
				known = true;
				if (!friend.getName().equals(name)) {
					friend.updateName(name);
					nameChanged = true;
				}
				friend.rediscovered();
				break;
			}
		}
		
		// A new friend is answered directly with a "here" message, so it learns of this device
		// without waiting for the next broadcast round.
		if (!known) {
			Friend newFriend = new Friend(name, address);
			_friends.add(newFriend);
			_discoverer.sendHere(address);
		}
		
		// Listeners are notified only on an addition or a rename, not when an existing friend is
		// merely refreshed.
		if (!known || nameChanged) {
			FriendsGlobal.notifyFriendsChanged();
		}
	}
	
	/**
	 * Removes a friend
	 * @param address IP address of the friend
	 */
	private static synchronized void remFriend(InetAddress address) {
		
		// Removes only the first friend with this address, and notifies only if one was found.
		int foundIdx = -1;
		for (int i = 0 ; i < _friends.size(); ++i) {
			final Friend friend = _friends.get(i);
			if (friend.getAddress().equals(address)) {
				foundIdx = i;
				break;
			}
		}
		if (foundIdx > -1) {
			_friends.remove(foundIdx);
			FriendsGlobal.notifyFriendsChanged();
		}
	}
 
	/**
	 * If a friend has not been discoverd recently,  remove them from the list
	 */
	private static void checkFriends() {
		boolean removed = false;
		// Example: a friend last seen at 10:00:00 and checked at 10:00:31 is 31000 ms old, which
		// exceeds 30000, so it is removed.
		synchronized (FriendDiscoverer.class){
			Time now = new Time();
			now.setToNow();
			for (int i = 0 ; i < _friends.size(); ++i) {
				final Friend friend = _friends.get(i);
				if (friend.getLastSeen().toMillis(true) + 30000 < now.toMillis(true)) {
					_friends.remove(i);
					// Steps back so the element that shifted into slot i is checked too.
					--i;
					removed = true;
				}
			}
		}
		// The notification is sent after the lock is released.
		if (removed) {
			FriendsGlobal.notifyFriendsChanged();
		}
	}
	
	/**
	 * Clears the list of friends
	 */
	private static synchronized void clearFriends() {
		_friends.clear();
		FriendsGlobal.notifyFriendsChanged();
	}
	
	/**
	 * Extracts the name and adds the friend to the list
	 * @param message
	 * @param source
	 */
	private static void handleReply(String message, InetAddress source) {
		
        // Broadcasts also reach this device's own socket, so messages whose source is this
        // device's address are ignored.
        if (source.equals(_myAddress)){
            return;
        }
		
		if (message.startsWith(NEW_MESSAGE)) {
			// The name is everything after the prefix, for example "OcePublisherMobileHere-Pixel"
			// gives "Pixel".
			String foreignFriendName = message.substring(NEW_MESSAGE.length());
			addFriend(foreignFriendName, source);
		}
		
		if (message.startsWith(HERE_MESSAGE)) {
			String foreignFriendName = message.substring(HERE_MESSAGE.length());
			addFriend(foreignFriendName, source);
		}
		
		if (message.startsWith(OUT_MESSAGE)) {
			remFriend(source);
		}
	}
		
	/**
	 * Discoverer initializes and conducts finding new friends
	 *
	 */
    private static class Discoverer extends Thread {

        /**
         * The same port is used for binding and as the destination, so every copy of the app both
         * sends and listens on it.
         */
        private static final int DISCOVERY_PORT = 2562;
        /**
         * Each receive waits at most one second, so the loop rechecks _listening about once a
         * second after stopListening.
         */
        private static final int TIMEOUT_MS = 1000;
        
        /**
         * Volatile because run sets it on the discoverer thread and updateTask reads it on the
         * timer's thread.
         */
        private volatile ScheduledFuture<?> future;
        
        private DatagramSocket _socket;
        private boolean _listening;
        private WifiManager _wifiManager;
        private InetAddress _broadcastAddress;
        
        Discoverer(WifiManager wifiManager) {
        	
        	_socket = null;
        	_wifiManager = wifiManager;
        }
        
        /**
         * Only clears the flag; the socket stays open until the receive loop times out and run
         * finishes.
         */
        public void stopListening(){
        	_listening = false;
        }
        
        /**
         * Runs on the shared timer; once listening has stopped, it cancels its own schedule
         * without interrupting a run already in progress.
         */
        private final Runnable updateTask = new Runnable() {
            public void run() {
                if (!_listening) {
                    future.cancel(false);
                } else {
                	broadcastHere();
                	checkFriends();
                }
                
            }
        };
                        
        /**
         * Continuously scans the network for other instances of this app running at the same time 
         */
        @Override
		public void run(){
            synchronized (this) {
                // Keeps a second call to run on the same object from opening another socket.
                if (_listening) return;
                _listening = true;
                try {                     
                    	Thread.sleep(2000);

                        getMyAddress();
                        getBroadcastAddress();
                        
                        // No IPv4 interface address leaves the broadcast address null; run then
                        // returns, and the finally block still resets _listening.
                        if (_myAddress == null || _broadcastAddress == null){
                        	return;
                        }
                        if (_socket != null){
                        	_socket.close();
                        }
                        // Binding the fixed port throws if it is already taken; the catch below
                        // then clears the friend list.
                        _socket = new DatagramSocket(DISCOVERY_PORT);
                        _socket.setBroadcast(true);
                        _socket.setSoTimeout(TIMEOUT_MS);
                        
                        sendBroadcastMessage(NEW_MESSAGE + _myName);
                        
                        // The first tick comes 15 seconds after start, then one every 15 seconds.
                        future = ResHelper.getUpdateTimer().scheduleAtFixedRate(updateTask, TIMEOUT, TIMEOUT, TimeUnit.MILLISECONDS);
                        // Each call returns when a receive times out, so the flag is tested
                        // between timeouts.
                        do
                        {
                            listenForResponses();
                        }while (_listening);
                        
                        // The "out" message is sent before the finally block closes the socket.
                        sendBroadcastMessage(OUT_MESSAGE);
                } catch ( Exception e ) {
                    // Any failure in discovery empties the friend list and notifies listeners.
                    clearFriends();
                	Log.e("Could not send discovery request", e.getMessage() == null ? "no error message available" : e.getMessage());
                } finally {
                	if (_socket != null){
                		try{
                			_socket.close();
                		}catch(Exception e){	            	
                			Log.e("Could not close socket", e.getMessage());
        	            }
	                    _socket = null;
	                 }
                    // Cleared in every case, so the flag never stays set after run ends.
                    _listening = false;
                }
            }
        }

        private void broadcastHere(){

            try {
            	sendMessage(HERE_MESSAGE + _myName, _broadcastAddress);
            } catch ( Exception e ) {
            	Log.e("broadcast here message failed", e.getMessage());
            } 
        }
        
        public void sendHere(InetAddress address){

            try {
            	sendMessage(HERE_MESSAGE + _myName, address);
            } catch ( Exception e ) {
            	Log.e("send reply message to a friend failed", e.getMessage());
            } 
        }
        
        /**
         * Needs the socket opened by run; sendHere is reached only from the receive loop, when
         * that socket exists.
         */
        private void sendMessage(String message, InetAddress address) throws IOException{
        	
        	DatagramPacket packet = new DatagramPacket(
            		message.getBytes(), 
            		message.length(), 
            		address, 
            		DISCOVERY_PORT);
        	_socket.send(packet);

        }
        
        private void sendBroadcastMessage(String message) throws IOException{
        	sendMessage(message, _broadcastAddress);
        }
        
        /**
         * Takes the lowest byte as the first octet; for example 0x0101A8C0 gives C0, A8, 01, 01,
         * that is 192.168.1.1.
         */
        private byte[] getIpv4AddressBytes(int ipv4AddressInt) {
            final byte[] ipv4Address = new byte[4];
            for (int k = 0; k < ipv4Address.length; k++) {
                ipv4Address[k] = (byte) ((ipv4AddressInt >> (k * 8)) & 0xFF);
            }
            return ipv4Address;
        }

        private void getMyAddress() throws IOException {
            WifiInfo wifiInfo = _wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // A four-byte array gives an IPv4 address without a name lookup.
            _myAddress = InetAddress.getByAddress(getIpv4AddressBytes(ipAddress));
            Log.i("my address", _myAddress.getHostAddress());
        }

        private void getBroadcastAddress() throws IOException {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(_myAddress);
            // Uses the first IPv4 address on the interface that holds this device's address.
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                
                if (interfaceAddress.getAddress() instanceof Inet4Address) {
                    _broadcastAddress = interfaceAddress.getBroadcast();
                    // Loopback has no broadcast address; there the announcements go to this
                    // address itself, and peers are found by their own announcements.
                    if (_broadcastAddress == null) _broadcastAddress = _myAddress;
                    Log.i("my broadcast address", _broadcastAddress.getHostAddress() );
                    break;
                }
            }
        }
        
        /**
         * Receives until one read times out; a timeout ends the call normally, while other I/O
         * errors reach run and clear the friend list.
         */
        private void listenForResponses() throws IOException {
            // One 1024-byte buffer is reused for every datagram, and longer datagrams are cut to
            // this size.
            byte[] buf = new byte[1024];
            try {
	            while (true) {
	                DatagramPacket packet = new DatagramPacket(buf, buf.length);
	                _socket.receive(packet);
	                String reply = new String(packet.getData(), 0, packet.getLength());
	                handleReply(reply, packet.getAddress());		                
	                Log.i("listenForResponses", "Received response " + reply);
	            }
            } catch (SocketTimeoutException e) {
                Log.d("listenForResponses", "Receive timed out");
            }
        }

    }
	
    /**
     * Broadcast a message requesting friends to show themselves.
     * @param wifiManager
     */
    public static void start(WifiManager wifiManager){
		// The old discoverer is only signalled, and it leaves its loop within about one receive
		// timeout.
		Discoverer activeDiscoverer = _discoverer;		
		if (activeDiscoverer != null) {
			activeDiscoverer.stopListening();
		}
		activeDiscoverer = new Discoverer(wifiManager);
		_discoverer = activeDiscoverer; 
		activeDiscoverer.start();
    }
    
    public static void stop(){
		Discoverer activeDiscoverer = _discoverer;
		if (activeDiscoverer != null) {
			activeDiscoverer.stopListening();
		}
		_discoverer = null;
    }
    
    /**
     * Returns the list that the discovery thread keeps changing, not a copy.
     */
    public static List<Friend> getFriends(){
    	return _friends;
    }
}
