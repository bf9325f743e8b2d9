/*
 * Adapts Android LE scan callbacks to BaseDeviceScanner: each single result, and each result in a
 * batch, is passed as device and RSSI to onDeviceFound, which does the bookkeeping. The leScanner,
 * filters and settings fields start null and are filled by DeviceScanner.init. Scan failures only
 * go to the superclass and are not reported.
 */
package app.nfc.m24lr;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import devices.DeviceListener;

@TargetApi(21)
public final class ModernDeviceScanner extends BaseDeviceScanner {
	@TargetApi(21)
	class ScanResultCallback extends ScanCallback {
		@Override
		public final void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			for (ScanResult result : results) {
				final BluetoothDevice device = result.getDevice();
				final int rssi = result.getRssi();
				onDeviceFound(device, rssi);
			}
		}

		@Override
		public final void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}

		@Override
		public final void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			final BluetoothDevice device = result.getDevice();
			final int rssi = result.getRssi();
			onDeviceFound(device, rssi);
		}
	}

	public BluetoothLeScanner leScanner;
	public ArrayList filters;
	public ScanSettings settings;

	/**
	 * setScanning starts and stops the scan with this one instance, because stopScan must receive
	 * the same callback that startScan got.
	 */
	public final ScanResultCallback scanCallback = new ScanResultCallback();

	public ModernDeviceScanner(BluetoothAdapter adapter, DeviceListener listener) {
		super(adapter, listener);
	}
}
