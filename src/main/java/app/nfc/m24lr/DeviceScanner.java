/*
 * Drives a ModernDeviceScanner. init prepares the LE scanner, a low-latency setting and an empty
 * filter list, and setScanning starts or stops the scan together with the monitor thread. init
 * must run first, because setScanning does nothing while leScanner is null, and it also does
 * nothing while the adapter is missing or disabled.
 */
package app.nfc.m24lr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

import devices.DeviceListener;

public final class DeviceScanner {
	public final ModernDeviceScanner scanner;

	public DeviceScanner(BluetoothAdapter adapter, DeviceListener listener) {
		scanner = new ModernDeviceScanner(adapter, listener);
	}

	public final void init() {
		if (scanner instanceof ModernDeviceScanner) {
			ModernDeviceScanner scanner = (ModernDeviceScanner) this.scanner;
			scanner.leScanner = scanner.adapter.getBluetoothLeScanner();
			scanner.settings = new ScanSettings.Builder().setScanMode(
					ScanSettings.SCAN_MODE_LOW_LATENCY).build();
			scanner.filters = new ArrayList();
		}
	}

	public final void setScanning(boolean start) {
		if (scanner instanceof ModernDeviceScanner) {
			ModernDeviceScanner scanner = (ModernDeviceScanner) this.scanner;
			if (scanner.adapter == null || !scanner.adapter.isEnabled() || scanner.leScanner == null) {
				return;
			}
			if (start) {
				// Starting only when no monitor exists makes repeated starts do nothing. monitor
				// returns to null only after the old thread posts MSG_THREAD_STOPPED. The
				// ScanHandler is created on the calling thread and uses that thread's Looper.
				if (scanner.monitor == null) {
					scanner.leScanner.startScan(scanner.filters, scanner.settings, scanner.scanCallback);
					scanner.monitor = scanner.new MonitorThread();
					scanner.handler = scanner.new ScanHandler();
					scanner.monitor.start();
				}
			} else {
				// A paused monitor is woken so it can leave its wait and see stopRequested.
				// Otherwise it sees the request after its current sleep.
				scanner.leScanner.stopScan(scanner.scanCallback);
				if (scanner.monitor != null) {
					scanner.monitor.stopRequested = true;
					if (scanner.monitor.paused) {
						scanner.monitor.wakeUp();
					}
				}
			}
		} else {
			// not reached while the field always holds a ModernDeviceScanner
			LegacyDeviceScanner scanner = (LegacyDeviceScanner) (Object) this.scanner;
			if (scanner.adapter == null || !scanner.adapter.isEnabled()) {
				return;
			}
			if (start) {
				if (scanner.monitor == null) {
					scanner.adapter.startLeScan(null);
					scanner.monitor = scanner.new MonitorThread();
					scanner.handler = scanner.new ScanHandler();
					scanner.monitor.start();
				}
			} else {
				scanner.adapter.stopLeScan(null);
				if (scanner.monitor != null) {
					scanner.monitor.stopRequested = true;
					if (scanner.monitor.paused) {
						scanner.monitor.wakeUp();
					}
				}
			}
		}
	}
}
