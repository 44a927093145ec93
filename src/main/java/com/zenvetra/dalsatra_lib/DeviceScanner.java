/*
 * Wraps the platform LE scan in a main-thread timeout. startScan starts the adapter scan and
 * schedules stopScan, and stopScan cancels that timeout and ends the scan, so a second stop does
 * nothing.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Bluetooth LE scan for a limited time.
 */
public class DeviceScanner {
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter.LeScanCallback callback;

    public DeviceScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // When the Bluetooth service is missing, adapter is null; startScan then returns at once,
        // and stopScan never touches the adapter because callback is still null.
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Starts an LE scan that stops by itself after the timeout. Without an enabled adapter nothing
     * starts and isScanning() stays false.
     */
    public void startScan(BluetoothAdapter.LeScanCallback scanCallback, long timeoutMillis) {
        if (adapter == null || !adapter.isEnabled() || !adapter.startLeScan(scanCallback)) {
            return;
        }
        callback = scanCallback;
        handler.postDelayed(this::stopScan, timeoutMillis);
    }

    public boolean isScanning() {
        return callback != null;
    }

    public void stopScan() {
        // The null token clears every pending message of this private handler, which holds only
        // the timeout.
        handler.removeCallbacksAndMessages(null);
        if (callback != null) {
            adapter.stopLeScan(callback);
            callback = null;
        }
    }
}
