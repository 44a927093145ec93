/*
 * Keeps one BLE GATT connection for clients bound through LocalBinder and turns GATT callbacks
 * into local broadcasts, so clients call connect, read, write and notification methods and learn
 * results from intents rather than return values. A 10-second CountDownTimer guards both
 * connecting and service discovery. A shared attempt counter, also raised on status 0x85
 * disconnects, decides between a reconnect broadcast and a disconnect broadcast. connect stores
 * the BluetoothGatt that the other public methods use; close tears it down and nulls it, after
 * which those methods return false, null or an empty list.
 */
package com.zenvetra.dalsatra_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bound service that owns the single GATT connection and reports every event as a local broadcast
 * carrying a com.zenvetra.sensorlib action.
 */
public class BluetoothLeService extends Service
{
    private static final String TAG = "BluetoothLeService";

    /**
     * Shared by the timeout path and the status 0x85 path, and reset to 0 after successful
     * discovery or once retries run out, so failures of both kinds count toward the same limit.
     */
    private short connectionAttempts = 0;

    /**
     * Only onFinish matters; onTick does nothing. connect starts the timer, and it starts again
     * once connected, so it bounds first the connection and then service discovery at 10 seconds
     * each.
     */
    private CountDownTimer connectionTimer = new CountDownTimer(10000, 2500)
    {
        @Override
        public void onFinish()
        {
            // Post-increment compares the old value: attempts 0 through 4 pass, giving five
            // reconnect broadcasts, and the sixth timeout resets the counter and reports a
            // disconnect instead.
            if (connectionAttempts++ < 5) {
                Log.e(TAG, String.format(Locale.CANADA, "Connection timeout on attempt %d...",
                        connectionAttempts));
                // close drops the pending connection and nulls bluetoothGatt; nothing reconnects
                // here, so another attempt needs a new connect call.
                close();
                broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
            } else {
                connectionAttempts = 0;
                broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
            }
        }
        @Override
        public void onTick(long millisUntilFinished) { }
    };

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_CHANGED", characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_READ", characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE", characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Any state change stops the pending timeout; states other than connected and
            // disconnected leave it stopped.
            connectionTimer.cancel();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Guards the case where initialize found no adapter.
                if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
                broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
                // Restarting the timer after discovery begins gives service discovery its own
                // 10-second limit, which onServicesDiscovered cancels.
                bluetoothGatt.discoverServices();
                connectionTimer.start();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                String intentAction;
                // Status 133 is the generic GATT error; retry a limited number of times
                if (status == 0x85 && connectionAttempts++ < 5) {
                    Log.e(TAG, String.format(Locale.CANADA,
                            "GATT error on connection attempt %d...", connectionAttempts));
                    intentAction = "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT";
                } else {
                    // Any other status, or the sixth 0x85 failure, ends retrying and clears the
                    // counter for the next connect.
                    connectionAttempts = 0;
                    intentAction = "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED";
                }
                broadcastAction(intentAction);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reaching discovery counts as full success, so the retry budget starts fresh for
                // the next connection.
                connectionAttempts = 0;
                connectionTimer.cancel();
                broadcastAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }
    };

    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder
    {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Ignores every result; it is the callback passed to stopLeScan in close and on connection.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { }
    };

    /**
     * Sends an intent with no extras through LocalBroadcastManager, so only receivers in this app
     * process see it.
     */
    private void broadcastAction(final String action)
    {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Builds an intent that always carries the characteristic's UUID. When the value is non-empty
     * it also carries three views of it: text decoded with the platform default charset, an
     * upper-case hex string and the raw bytes. For the value {0x0A, (byte) 0xFF} the hex extra is
     * "0AFF", since %02X prints a negative byte in its unsigned two-digit form.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);

        byte[] data = characteristic.getValue();

        if (data != null && data.length > 0)
        {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data) {
                stringBuilder.append(String.format("%02X", byteChar));
            }
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA", new String(data));
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX", stringBuilder.toString());
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY", data);
        }

        intent.putExtra("com.zenvetra.sensorlib.EXTRA_UUID", characteristic.getUuid().toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Clears the cached GATT database through the hidden BluetoothGatt.refresh() method
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        // Any failure, including a null gatt or a platform without the method (getMethod then
        // throws), is caught and logged, and the method returns false.
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Leaves bluetoothAdapter null when the manager or adapter is unavailable; onBind calls this
     * again on each later bind until both are set, and connect refuses to run while the adapter is
     * null.
     */
    private void initialize()
    {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * Returns null both when no connection exists, through the caught NullPointerException, and
     * when the device has no service with that UUID.
     */
    public BluetoothGattService getGattService(UUID uuid)
    {
        BluetoothGattService service = null;
        try {
            service = bluetoothGatt.getService(uuid);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return service;
    }

    /**
     * Stopping the timer first keeps onFinish from firing against a connection being torn down.
     * Each step is wrapped, so a missing adapter or an already-null bluetoothGatt only logs.
     * bluetoothGatt becomes null only when disconnect and close both complete.
     */
    public void close()
    {
        connectionTimer.cancel();
        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) { }
        try {
            // The cache is cleared while the handle is still open, before close releases it.
            refreshDeviceCache(bluetoothGatt);
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        } catch (Exception e) {
            Log.e(TAG, "GATT already closed");
        }
    }

    /**
     * Returns false without a connection or before API 21; otherwise returns the platform
     * request's result.
     */
    public boolean requestConnectionPriority(int priority)
    {
        if (bluetoothGatt == null) {
            Log.i(TAG,
                    "Cannot request connection priority on null BluetoothGatt object");
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG,
                    "Cannot request connection priority: unsupported Android version");
            return false;
        }

        // Maps 1 to high and 2 to low power; any other value, for example 0 or 7, keeps the
        // balanced default.
        int connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        switch (priority) {
            case 1:
                connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                break;
            case 2:
                connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                break;
        }

        return bluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * true means only that a connection object existed; the platform call's own boolean is not
     * passed on, and the value arrives later as ACTION_DATA_READ.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        try {
            bluetoothGatt.readCharacteristic(characteristic);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On its own this only changes local registration; notifying devices usually also need their
     * configuration descriptor written through writeDescriptor before ACTION_DATA_CHANGED
     * broadcasts follow.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enabled)
    {
        try {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Success is reported later as ACTION_DATA_DESCRIPTOR_WRITE, which does not say which
     * descriptor was written.
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        try {
            bluetoothGatt.writeDescriptor(descriptor);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Initialization is deferred to binding and retried while either field is missing.
        if (bluetoothAdapter == null || bluetoothManager == null) {
            initialize();
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Unbinding always drops the connection, so a client that binds again must call connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns null when the adapter or address is missing. Otherwise it starts a direct
     * (autoConnect false) connection and the timeout, and returns the new handle before the
     * connection completes.
     */
    public BluetoothGatt connect(final String address)
    {
        if (bluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return null;
        }

        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        connectionTimer.start();

        return bluetoothGatt;
    }

    /**
     * Returns an empty list rather than null when there is no connection.
     */
    public List<BluetoothGattService> getServices()
    {
        List<BluetoothGattService> serviceList = null;
        try {
            serviceList = bluetoothGatt.getServices();
        } catch (NullPointerException e) {
            e.printStackTrace();
            serviceList = new ArrayList<>();
        }
        return serviceList;
    }

    /**
     * As with reads, true means only that the request went to an existing connection; success is
     * broadcast as ACTION_DATA_CHARACTERISTIC_WRITE.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        try {
            bluetoothGatt.writeCharacteristic(characteristic);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

}
