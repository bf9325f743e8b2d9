/*
 * Tracks Bluetooth devices seen by a scan and reports to a DeviceListener each device that appears
 * and each that goes silent. onDeviceFound updates recentDevices, and a MonitorThread checks every
 * second for entries silent for three seconds and posts a message to ScanHandler, which removes
 * the entry and reports the loss on the handler's thread. The two sides take turns on
 * recentDevices through the paused flag: the writer sets it under lock, edits the list, then calls
 * wakeUp, and the monitor waits as long as it is set. Devices held in the devices list are skipped
 * and dropped from recentDevices.
 */
package app.nfc.m24lr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import devices.DeviceListener;

public class BaseDeviceScanner {
	public final class DeviceEntry {
		public BluetoothDevice device;
		public Date lastSeen;
		public boolean notified;
	}

	public final class MonitorThread extends Thread {
		public final Object lock = new Object();
		public boolean stopRequested;
		public boolean paused;

		@Override
		public final void run() {
			super.run();
			while (!stopRequested) {
				try {
					// Sleeping first sets the check interval to about one second, and a stop
					// request is only seen after the sleep ends.
					Thread.sleep(1000);
					synchronized (lock) {
						while (paused) {
							lock.wait();
						}
						// checking last sign of life of each device
						Calendar now = Calendar.getInstance();
						for (int i = 0; i < recentDevices.size(); i++) {
							DeviceEntry entry = (DeviceEntry) recentDevices.get(i);
							// Whole seconds since last seen, truncated: 2.9 s gives 2 and keeps
							// the entry, while 3.2 s gives 3 and reports it. The notified flag
							// keeps one silence from being posted twice until onDeviceFound clears
							// it.
							long diff = Math.abs(entry.lastSeen.getTime() - now.getTimeInMillis()) / 1000;
							if (diff >= 3) {
								if (!entry.notified) {
									entry.notified = true;
									recentDevices.set(i, entry);
									Message message = new Message();
									message.what = MSG_ON_DEV_LOST;
									Bundle data = new Bundle();
									data.putString(BUNDLE_DEV_ADDRESS, entry.device.getAddress());
									message.setData(data);
									handler.sendMessage(message);
								}
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
			// Posted once the loop ends, so the handler clears monitor and handler and a later
			// start can create a fresh thread.
			Message message = new Message();
			message.what = MSG_THREAD_STOPPED;
			handler.sendMessage(message);
		}

		public final void wakeUp() {
			synchronized (lock) {
				paused = false;
				lock.notifyAll();
			}
		}
	}

	public final class ScanHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_THREAD_STOPPED:
				monitor = null;
				handler = null;
				break;
			// The monitor posts lost messages to the same queue before MSG_THREAD_STOPPED, so
			// monitor is still set here. The pause keeps the monitor from reading the list while
			// the entry is removed.
			case MSG_ON_DEV_LOST:
				synchronized (monitor.lock) {
					monitor.paused = true;
				}
				Bundle data = msg.getData();
				String address = data.getString(BUNDLE_DEV_ADDRESS);
				if (!TextUtils.isEmpty(address)) {
					int index = -1;
					for (int i = 0; i < recentDevices.size(); i++) {
						DeviceEntry entry = (DeviceEntry) recentDevices.get(i);
						if (entry.device.getAddress().equals(address)) {
							index = i;
							break;
						}
					}
					if (index != -1 && index < recentDevices.size()) {
						DeviceEntry deviceEntry = (DeviceEntry) recentDevices.get(index);
						BluetoothDevice device = deviceEntry.device;
						recentDevices.remove(index);
						listener.onDeviceLost(device);
					}
				}
				monitor.wakeUp();
				break;
			}
		}
	}

	static final int MSG_THREAD_STOPPED = 1;

	static final int MSG_ON_DEV_LOST = 0;

	static final String BUNDLE_DEV_ADDRESS = "BUNDLE_DEV_ADDRESS";

	public final BluetoothAdapter adapter;

	public final DeviceListener listener;

	public final ArrayList devices;
	public final ArrayList recentDevices;
	public MonitorThread monitor;

	public ScanHandler handler;

	public BaseDeviceScanner(BluetoothAdapter adapter, DeviceListener listener) {
		this.adapter = adapter;
		this.listener = listener;
		this.devices = new ArrayList();
		this.recentDevices = new ArrayList();
	}

	/**
	 * Matches entries by address string, and returns -1 when none matches.
	 */
	public static int indexOfEntry(ArrayList list, BluetoothDevice device) {
		for (int i = 0; i < list.size(); i++) {
			DeviceEntry entry = (DeviceEntry) list.get(i);
			if (entry.device.getAddress().equals(device.getAddress())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Records a scanned device and notifies the listener.
	 *
	 * @param device BluetoothDevice
	 * @param rssi signal strength
	 */
	public final void onDeviceFound(BluetoothDevice device, int rssi) {
		if (device == null || TextUtils.isEmpty(device.getAddress())) {
			return;
		}
		// Results that arrive while no monitor runs, before a start or after a stop has completed,
		// are dropped.
		if (monitor == null) {
			return;
		}
		// Pauses the monitor before recentDevices is touched. Every branch below ends with wakeUp,
		// and without it the monitor thread would wait forever.
		synchronized (monitor.lock) {
			monitor.paused = true;
		}
		int position = -1;
		for (int i = 0; i < devices.size(); i++) {
			BluetoothDevice dev = (BluetoothDevice) devices.get(i);
			if (dev.getAddress().equals(device.getAddress())) {
				position = i;
				break;
			}
		}
		if (position == -1) {
			Calendar now = Calendar.getInstance();
			int index = indexOfEntry(recentDevices, device);
			if (index == -1) {
				DeviceEntry entry = new DeviceEntry();
				entry.device = device;
				entry.lastSeen = now.getTime();
				entry.notified = false;
				recentDevices.add(entry);
				listener.onDeviceFound(device);
				monitor.wakeUp();
			} else {
				// checking elapsed time since the device was last seen
				DeviceEntry entry = (DeviceEntry) recentDevices.get(index);
				long nowT = now.getTimeInMillis();
				long lastT = entry.lastSeen.getTime();
				long diff = Math.abs(lastT - nowT) / 1000;
				// A device is re-reported only after at least one whole second: seen at 0 s and
				// reported, seen again at 0.5 s gives 0 and stays silent, seen at 1.2 s gives 1
				// and is reported with notified cleared.
				if (diff >= 1) {
					entry.lastSeen = now.getTime();
					entry.notified = false;
					recentDevices.set(index, entry);
					listener.onDeviceFound(device);
					monitor.wakeUp();
				} else {
					monitor.wakeUp();
				}
			}
		} else {
			// known device: remove it from the recentDevices list
			final int index = indexOfEntry(recentDevices, device);
			if (index != -1) {
				recentDevices.remove(index);
			}
			monitor.wakeUp();
		}
	}
}
