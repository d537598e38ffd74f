/*
 * Holds one peer found on the local network: the name it announced, its address, that address as
 * text, and when it was last heard from.
 */
package com.pelsatia.publishermobile.friends;

import android.text.format.Time;

import java.net.InetAddress;

/**
 *
 * Data for another Friend instance of the app.
 *
 */
class Friend {
	
	private String _name;
	private InetAddress _address;
	private String _addressString;
	private Time _lastDiscovered;
	
	/**
	 * Initializes the Friend object
	 * @param name
	 * @param address
	 */
	public Friend(String name, InetAddress address) {
		_name = name;
		_address = address;
		// A null address is stored as an empty address string, so hashCode can still build a key
		// from it.
		_addressString = address != null ? address.getHostAddress() : "";
		_lastDiscovered = new Time();
		_lastDiscovered.setToNow();
	}

	public String getName() {
		return _name;
	}
	
	public void updateName(String name) {
		_name = name;
	}
	
	public InetAddress getAddress() {
		return _address;
	}
	
	public String getAddressString() {
		return _addressString;
	}
	
	/**
	 * Resets the last-seen time that the discoverer's periodic check compares against its
	 * 30-second limit.
	 */
	public void rediscovered() {
		_lastDiscovered.setToNow();
	}
	
	public Time getLastSeen() {
		return _lastDiscovered;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if (o == null)
			return false;

		if (!(o instanceof Friend))
			return false;
		
		Friend f = (Friend) o;
		return _name.equals(f._name) && _address.equals(f._address);
	}
	
	@Override
	public int hashCode() {
		
		// Combines the same two values that equals compares, so friends that are equal always get
		// equal hash codes.
		return (_name + _addressString).hashCode();
	}
	
	@Override
	public String toString() {
		return _name;
	}

}
