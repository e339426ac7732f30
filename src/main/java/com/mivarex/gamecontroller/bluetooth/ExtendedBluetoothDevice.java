/*
 * Holds one gamepad's Bluetooth device, signal strength, battery, firmware and patch versions,
 * upgrade file paths and connection state, and can be Java-serialized. Equality and hashing go by
 * Bluetooth address only, so two wrappers of the same device match in collections whatever their
 * other fields hold. setDeviceName sets bits in a private mask that the side and version queries
 * test. The state methods move a single private state field.
 */
package com.mivarex.gamecontroller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ExtendedBluetoothDevice wraps a BluetoothDevice together with gamepad state information.
 */

public class ExtendedBluetoothDevice implements Serializable{

	public static final int NO_RSSI = -1000;
	// BluetoothDevice is not Serializable: it is written as its address (writeObject, readObject).
	public transient BluetoothDevice device;
	public int rssi;
	public boolean readingBattery;
	public int battery;

	public String version = "";
	public String patchVersion;
	public String newVersion;
	public String company;

	public boolean canAdjust;
	public boolean adjusting;

	public String upgradeFilePath;
	public String patchUpgradeFilePath;

	private String deviceName;

	/**
	 * Starts as STATE_NONE. The setters below only move it to connecting, connected or bonding,
	 * and nothing here moves it back.
	 */
	private int mState = STATE_NONE;
	/**
	 * Bits are only ORed in, so naming a device first left and then right leaves both flags set.
	 */
	private int deviceV = 0;

	private static final int STATE_NONE = 0;
	private static final int STATE_DISCOVERY = 1;
	private static final int STATE_BONDING = 2;
	private static final int STATE_BONDED = 3;
	private static final int STATE_CONNECTING = 4;
	private static final int STATE_CONNECTED = 5;

	public static final int DEVICE_LEFT = 0x1;
	public static final int DEVICE_V1 = 0x1 << 2;
	public static final int DEVICE_V2 = 0x1 << 3;
	public static final int DEVICE_RIGHT = 0x1 << 4;

	/**
	 * Matches a bare address against ExtendedBluetoothDevice objects. Passed to a lookup that
	 * calls its equals, such as List.indexOf or contains, it finds the entry whose device has that
	 * address.
	 */
	public static class AddressComparator {

		public String address;

		@Override
		public boolean equals(Object o) {
			if(o instanceof ExtendedBluetoothDevice) {
				ExtendedBluetoothDevice rhs = (ExtendedBluetoothDevice) o;
				return address.equals(rhs.device.getAddress());
			}
			return super.equals(o);
		}

	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof ExtendedBluetoothDevice) {
			ExtendedBluetoothDevice rhs = (ExtendedBluetoothDevice) o;
			return device.getAddress().equals(rhs.device.getAddress());
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return device.getAddress().hashCode();
	}

	/**
	 * The address is written after the default fields, so readObject reads it back in the same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(device != null ? device.getAddress() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String address = (String) in.readObject();
		if (address != null) {
			// Rebuilds the BluetoothDevice handle from the saved address through the default
			// adapter.
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		}
	}

	public ExtendedBluetoothDevice(BluetoothDevice device, int rssi) {
		this.device = device;
		this.rssi = rssi;
	}

	public String getShowVersion(){
		if(!TextUtils.isEmpty(version) && !TextUtils.isEmpty(patchVersion)){
			// Appends only the last character of patchVersion. For example, version "1.2.3" with
			// patchVersion "p5" shows as "1.2.35".
			return version + patchVersion.substring(patchVersion.length() - 1);
		}
		return version;
	}

	public void setDeviceName(String name) {
		if(!TextUtils.isEmpty(name)) {
			deviceName = name;
			// An unknown name is stored but leaves the mask unchanged. The plain and H66 names
			// both mark a left V1 pad.
			switch (name) {
				case "MIVAREX_H66L":
					deviceV = deviceV | DEVICE_LEFT;
					deviceV = deviceV | DEVICE_V2;
					break;
				case "MIVAREX_H66R":
					deviceV = deviceV | DEVICE_RIGHT;
					deviceV = deviceV | DEVICE_V2;
					break;
				case "MIVAREX_H66":
				case "MIVAREX":
					deviceV = deviceV | DEVICE_LEFT;
					deviceV = deviceV | DEVICE_V1;
					break;
			}
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isLeftGamepad() {
		return (deviceV & DEVICE_LEFT) == DEVICE_LEFT;
	}

	public boolean isRightGamepad() {
		return(deviceV & DEVICE_RIGHT) == DEVICE_RIGHT;
	}

	public boolean isV1() {
		return (deviceV & DEVICE_V1) == DEVICE_V1;
	}

	public boolean isV2() {
		return (deviceV & DEVICE_V2) == DEVICE_V2;
	}

	public boolean isConnecting() {
		return mState == STATE_CONNECTING;
	}

	public void stateConnecting() {
		mState = STATE_CONNECTING;
	}

	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	public void stateConnected() {
		mState = STATE_CONNECTED;
	}

	public boolean isBonding() {
		return mState == STATE_BONDING;
	}

	public void stateBonding() {
		mState = STATE_BONDING;
	}

}
