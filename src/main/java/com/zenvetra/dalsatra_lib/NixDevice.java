/*
 * Manages the Bluetooth LE connection to one color sensor and turns its GATT traffic into listener
 * callbacks and ColorSensor samples. BLE events arrive as local broadcasts in gattUpdateReceiver,
 * which hands them to handleDataUpdate, handleCharacteristicWrite or the read and notification
 * stacks, while each outgoing BLE request is posted to a main-looper Handler so requests are
 * issued in order. Initialization runs every queued characteristic read first, then every queued
 * descriptor write, and only then marks the device ready, checks its calibration status and
 * flashes the LEDs. A scan sets the LEDs, polls a ready characteristic until it reports FF, writes
 * a start command and receives a color triplet notification, repeating once per requested slot
 * before samples are built. A static weak reference lets a newly constructed instance disconnect
 * the previous one.
 */
package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

/**
 * Communicates with a single Nix sensor
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public class NixDevice {

    // Gates creation of the shared analytics tracker in initialize and the connected and scanned
    // events sent from flashLeds and advanceScan. The calibration lookups in loadCalibration and
    // runCalibrationCheck run whatever its value.
    private static boolean analyticsEnabled = true;

    /**
     * A {@link Tracker} instance used to log analytics events.
     */
    private static Tracker tracker;

    /**
     * The states of the Nix device
     */
    private enum DeviceState {
        /**
         * The initial value is replaced by connecting in initialize, then by ready once
         * enableNextNotification drains the notification stack. Scans move through scanningAmbient
         * and scanningColor and back to ready, and disconnect sets disconnected. startScan refuses
         * to run unless the state is ready.
         */
        disconnected,
        connecting,
        ready,
        scanningAmbient,
        scanningColor
    }

    // Chosen by setModelFromName from the device name. It decides slot availability,
    // temperature-compensation support, the slot 2 LED level and whether channel gains are applied
    // to a sample.
    private enum NixModel {
        mini,
        mini2,
        pro,
        pro2,
        qc,
        other
    }

    /**
     * Unit channel gain, used for every model other than Q/C
     */
    public static final double[] unitGain = new double[] {1, 1, 1};

    /**
     * The current state of the sensor
     */
    private DeviceState state = DeviceState.disconnected;
    /**
     * Context of the application using this device - used for creating
     * BLE services and BroadcastReceiver
     */
    private Context context;
    /**
     * Callback location in application using this device, as to notify the
     * parent that the state of the device has changed (for example, when
     * fetching battery level or sample data has become available)
     */
    private IDevice listener;
    /**
     * Bluetooth MAC address of the device - saved in this object, as to maintain
     * the current device information in case the bleService has to close and reopen
     * the Bluetooth connection
     */
    private String address;
    /**
     * Handles all transactions with a single Bluetooth Low Energy instance,
     * which corresponds to a single device
     */
    private BluetoothLeService bleService;
    /**
     * Handler which references the main thread: ensures that BLE calls and
     * user feedback happen in order
     */
    private Handler handler;
    /**
     * Stores recent battery level readings - the reported level is their average
     */
    private BoundedQueue<Integer> batteryLevels;
    /**
     * Command queue, which allows controlling the order in which
     * commands are sent to the Nix sensor through the BLE connection - without
     * this, a second notification may be enabled, for example, without the
     * confirmation of the previous bleService.writeDescriptor() command
     */
    private Stack<BluetoothGattCharacteristic> notifyQueue = new Stack<BluetoothGattCharacteristic>();

    /**
     * Similar to notifyQueue, except it keeps track of read calls
     */
    private Stack<BluetoothGattCharacteristic> readQueue = new Stack<BluetoothGattCharacteristic>();

    /**
     * Whether all notifications have been enabled and initialization is done
     */
    private boolean notificationsEnabled = false;

    // One three-value reading per completed sub-scan, appended by handleDataUpdate when a color
    // notification arrives. Its size doubles as the index of the next slot to scan in
    // startColorScan and advanceScan.
    private ArrayList<int[]> scanData;
    // Requested slot numbers from 1 to 4, in scan order. A scan is complete once scanData holds as
    // many entries as this list.
    private ArrayList<Integer> scanSlots;
    // Runs parallel to scanData: each entry is the currentTemp value held when the matching
    // reading arrived. buildSample uses it for temperature compensation.
    private ArrayList<Integer> scanTemps;
    // Calibration coefficients of each slot
    private byte[] slot1CoeffX;
    private byte[] slot1CoeffY;
    private byte[] slot1CoeffZ;
    // The slot 2 to 4 arrays stay null unless their characteristics were found and read during
    // registration. isSlotAvailable tests the X array to decide whether a mini2 offers the slot.
    private byte[] slot2CoeffX;
    private byte[] slot2CoeffY;
    private byte[] slot2CoeffZ;
    private byte[] slot3CoeffX;
    private byte[] slot3CoeffY;
    private byte[] slot3CoeffZ;
    private byte[] slot4CoeffX;
    private byte[] slot4CoeffY;
    private byte[] slot4CoeffZ;
    // Channel gain of each slot, used for Q/C models.
    // Index 0: slot1, index 1: slot2
    private ArrayList<double[]> channelGains;
    // Indexed by slot minus one, so slot 3 uses index 2. Slots 3 and 4 start at 65535, which is
    // 2^16 - 1, and are overwritten when their integration-time characteristics are read.
    private int[] integrationTimes = new int[] {4, 9, (int) Math.pow(2, 16) - 1, (int) Math.pow(2, 16) - 1};
    // An ambient reading fails when any channel exceeds this value. With 50, a maximum of 50
    // passes and 51 reports ambient light.
    private int ambientThreshold = 50;
    // Device info
    private String deviceName;
    // Set from the device-data read with NUL characters removed; that read also starts
    // loadCalibration with this key.
    private String deviceKey;
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private String manufacturer;
    // Stays other until the name characteristic has been read.
    private NixModel model = NixModel.other;
    // True only when updateCompensation was asked for it and the model supports compensation.
    // buildSample copies it into each sample when a reference temperature exists.
    private boolean compensationEnabled = false;
    // Set only by handleDataUpdate from the ready characteristic and cleared at the start of each
    // checkReadyState, so startColorInit acts on the most recent poll.
    private boolean scanReady;
    // Stays 0 when the reference-temperature characteristic is absent or unread, and buildSample
    // then disables correction on every sample.
    private int referenceTemp;
    // Latest value pushed by the temperature notification; each color reading records whatever
    // value is held here when it arrives.
    private int currentTemp;
    private String serialNumber;
    // True while flashLeds holds the LEDs on. It stops the LED-write confirmation from starting a
    // ready-state poll, so the connect flash does not look like the start of a scan.
    private boolean ledFlashing = false;
    // Written from a background thread by loadCalibration. verifyThenFlash reads it once; if it is
    // still false at that moment, the slower runCalibrationCheck path decides instead.
    private boolean hasCalibration = false;

    /**
     * Callback when the BLE service is bound
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Service is bound - connect to the device
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // The connection is started on the main handler using the address saved by initialize,
            // and the listener hears onConnecting only after connect has been requested.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bleService.connect(address);
                    listener.onConnecting();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Callback when GATT events are received
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action, characteristicUuid;

            action = intent.getAction();
            // Only data actions carry this extra; for connection actions it is null and is not
            // read.
            characteristicUuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");
            // Without an action there is nothing to dispatch to, so the broadcast is logged and
            // dropped.
            if (action == null) {
                Log.e("NixDevice", "Error getting action in mGattUpdateReceiver");
                return;
            }
            switch (action) {
                // High priority speeds up the long series of reads and descriptor writes during
                // initialization; enableNextNotification returns the link to balanced once they
                // are done.
                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    try {
                        setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        Log.e("NixDevice", "Error setting high connection priority");
                    }
                    break;
                // Priority is reset before disconnect tears down the receiver and the service
                // binding, so the request is issued while bleService is still set.
                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    try {
                        setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    } catch (Exception e) {
                        Log.e("NixDevice", "Error resetting connection priority");
                    }
                    disconnect();
                    break;
                // Both steps run on the same main handler, so the close posted first runs before
                // the reconnect delayed by 100 ms. Failures in either step are only logged,
                // leaving the instance registered for later broadcasts.
                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    Log.d("NixDevice", "Reconnecting...");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bleService.close();
                                listener.onError(0, "Connection failed, retrying...");
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error closing GATT before attempting to reconnect");
                            }
                        }
                    });
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bleService.connect(address);
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error while attempting to reconnect");
                            }
                        }
                    }, 100);
                    break;
                // Discovery results are processed on the main handler; any exception while walking
                // the services is reported to the listener as error 13.
                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                registerCharacteristics(bleService.getServices());
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error while reading discovered services");
                                listener.onError(13, "Error while reading discovered services");
                            }
                        }
                    });
                    break;
                // Reads are answered one at a time. Each answered read stores its value and, while
                // initialization is still running, pops the next queued read. After notifications
                // are enabled, reads such as the ready-state poll do not advance the stack.
                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    handleDataUpdate(characteristicUuid, intent);
                    if (characteristicUuid.compareTo("bebc401a-c4ba-e4a6-4422-dbb176d3a537") == 0) {
                        loadCalibration();
                    }
                    // Keep reading queued characteristics until notifications are enabled
                    if (!notificationsEnabled) readNextCharacteristic();
                    break;
                // Notification values go through the same handler as reads but never advance the
                // initialization stacks.
                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    handleDataUpdate(characteristicUuid, intent);
                    break;
                // Each confirmed descriptor write enables the next queued notification, so only
                // one descriptor write is in progress at a time.
                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    enableNextNotification();
                    break;
                // Write confirmations drive the scan cycle: a confirmed LED write starts the
                // ready-state poll.
                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    handleCharacteristicWrite(characteristicUuid, intent);
                    break;
            }
        }
    };

    // Uses the device's BLE address and then behaves exactly like the address constructor.
    public NixDevice(Context context, BluetoothDevice device, IDevice listener) {
        initialize(context, device.getAddress(), listener);
    }

    // Starts binding and registers the broadcast receiver immediately; the listener must be ready
    // for callbacks from this point.
    public NixDevice(Context context, String address, IDevice listener) {
        initialize(context, address, listener);
    }

    // Only confirmations for the LED characteristic matter here; writes to any other
    // characteristic are ignored.
    private void handleCharacteristicWrite(String characteristicUuid, Intent intent) {
        switch (characteristicUuid) {
            case "bebc4003-c4ba-e4a6-4422-dbb176d3a537":
                // Skipped while flashLeds owns the LEDs, so the connect flash never triggers a
                // scan step.
                if (!ledFlashing) {
                    // Formatting 0x00FF and 0x00FE with %02X gives "FF" and "FE", the two LED
                    // levels startColorScan writes. A confirmed write whose hex contains either
                    // one means a scan step is waiting for the sensor to become ready.
                    String integrationTimeHex = String.format(Locale.CANADA, "%02X", (short) 0x00FF);
                    String scheduledScanHex = String.format(Locale.CANADA, "%02X", (short) 0x00FE);
                    if (intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(integrationTimeHex) ||
                            intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(scheduledScanHex)) {
                        // Check the ready state again after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkReadyState();
                            }
                        }, 10);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares current state against finished scan, and updates state
     * accordingly. If ambient scan is finished, checks for ambient light and
     * either starts the color scan or reports the ambient light, else stops
     * all scanning and posts new sample
     */
    private void advanceScan() {
        // Called after each color notification has been stored. Only the two scanning states act
        // on it; a reading that arrives in any other state is stored but changes nothing.
        switch (state) {
            case scanningAmbient:
                // Ambient light was detected - update state and warn
                int maxAmbient = 0;
                // Only the last reading counts, which is the ambient reading just appended.
                for (int value : scanData.get(scanData.size() - 1)) {
                    if (value > maxAmbient) maxAmbient = value;
                }
                // For example, a reading of {12, 60, 8} has a maximum of 60; with the default
                // threshold of 50 the scan stops, the device returns to ready and the listener
                // receives status 2.
                if (maxAmbient > ambientThreshold) {
                    state = DeviceState.ready;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanStatus(2, "Ambient light detected");
                        }
                    });
                } else {
                    // The ambient reading is discarded so scanData size is 0 again and
                    // startColorScan begins with the first requested slot; without this the
                    // ambient data would be counted as a slot.
                    scanData.clear();
                    scanTemps.clear();
                    startColorScan();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanStatus(1, "Ambient light OK");
                        }
                    });
                }
                break;
            // For example, with slots [1, 2], the first color reading leaves sizes 1 and 2, so
            // slot 2 is scanned next; the second reading makes both sizes 2 and the scan
            // completes.
            case scanningColor:
                // Increment scanData to next slot
                if (scanData.size() != scanSlots.size()) {
                    startColorScan();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanStatus(0, "Next scan…");
                        }
                    });
                } else {
                    // Scan has completed - send reading
                    setLeds((short) 0x0);
                    // The state returns to ready before samples are built and posted, so a new
                    // scan can be requested from within onScanComplete.
                    state = DeviceState.ready;
                    final ArrayList<ColorSensor> colors = new ArrayList<>();
                    // A slot number outside 1 to 4 makes buildSample return null; that null is
                    // still added to the list, and only non-null samples are reported to
                    // analytics.
                    for (int slot = 0; slot < scanData.size(); slot++) {
                        ColorSensor tempSample = buildSample(slot);
                        colors.add(tempSample);
                        if (analyticsEnabled && tempSample != null) {
                            AnalyticsHelper.sendColorScannedEvent(context, tracker, tempSample, this);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanComplete(colors);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flashes LEDs on Nix device as visual confirmation
     */
    private void flashLeds() {
        // The LEDs turn on at full level while ledFlashing stops handleCharacteristicWrite from
        // treating the write as a scan step.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ledFlashing = true;
                setLeds((short) 0xFF);
            }
        });
        // After 750 ms the LEDs go off, the flag clears and onDeviceReady fires, so the listener
        // learns that the device is ready only after the flash ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLeds((short) 0x0);
                ledFlashing = false;
                listener.onDeviceReady();
            }
        }, 750);
        // Sent on the calling thread as soon as the flash is scheduled, which can be before the
        // LEDs actually change.
        if (analyticsEnabled) AnalyticsHelper.sendDeviceConnectedEvent(context, tracker, this);
    }

    // Called once initialization finishes. A positive hasCalibration flashes immediately;
    // otherwise the serial-number check decides between flashing and disconnecting with
    // onDeviceNotVerified.
    private void verifyThenFlash() {
        if (hasCalibration) {
            flashLeds();
        } else {
            // The callback runs on the background thread started by runCalibrationCheck; flashLeds
            // posts its work to the main handler, and disconnectAsync starts its own thread.
            runCalibrationCheck(new BooleanListener() {
                @Override
                public void onValueChanged(boolean trackingEnabled) {
                    if (trackingEnabled) {
                        flashLeds();
                    } else {
                        disconnectAsync();
                    }
                }
            });
        }
    }

    // disconnect runs on a new thread, and onDeviceNotVerified is posted afterwards, so the
    // listener gets onDisconnected before this callback.
    private void disconnectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceNotVerified(serialNumber);
                    }
                });
            }
        }).start();
    }

    // Pops and reads one characteristic per call; the next call comes from the ACTION_DATA_READ
    // broadcast. Once the stack is empty, control passes to the notification stage.
    private void readNextCharacteristic() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The empty stack is the hand-off between the read phase and the descriptor-write
                // phase of initialization.
                if (readQueue.isEmpty()) {
                    enableNextNotification();
                } else {
                    // A Stack returns the most recently added characteristic, so reads happen in
                    // the reverse of the order registerCharacteristics pushed them.
                    BluetoothGattCharacteristic result = readQueue.pop();
                    if (!bleService.readCharacteristic(result)) {
                        listener.onError(255, "Generic GATT error in BluetoothLeService.readCharacteristic()");
                        disconnect();
                    }
                }
            }
        });
    }

    // Masks the sign extension of Java bytes; for example, byte 0xF0 is -16 as a byte and 240
    // after masking.
    private int toUnsigned(byte b) {
        return b & 0xFF;
    }

    // b1 is the low byte and b2 the high byte; for example, 0x34 and 0x12 give 0x1234, which is
    // 4660, so the result always lies between 0 and 65535.
    private int toUnsignedShort(byte b1, byte b2) {
        return toUnsigned(b1) + (toUnsigned(b2) << 8);
    }

    // Registers with the app-local broadcast manager using the eight actions from
    // createGattFilter; disconnect unregisters the same receiver.
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, createGattFilter());
    }

    // Goes straight to the ready-state poll without writing the LEDs first, so the ambient reading
    // is taken with whatever LED level is current.
    private void startAmbientScan() {
        state = DeviceState.scanningAmbient;
        checkReadyState();
    }

    /**
     * Builds a single color sample from the scan data
     *
     * @param slot position in the scan data
     * @return a single color sample
     */
    private ColorSensor buildSample(int slot) {
        // The slot index points into the scan results, while colorChannel is the calibration slot
        // number from 1 to 4 that picks the coefficients and integration time.
        int[] rawValues = scanData.get(slot);
        int colorChannel = scanSlots.get(slot);
        // A slot number outside 1 to 4 throws ArrayIndexOutOfBoundsException here before the
        // switch is reached.
        int integrationTime = integrationTimes[colorChannel - 1];
        ColorSensor newSample = null;

        // Build sample based on slot
        switch (colorChannel) {
            case 1:
                newSample = new ColorSensor(rawValues, slot1CoeffX, slot1CoeffY, slot1CoeffZ,
                        integrationTime, getSerialNumber(), getModelName(), getHardwareRevision());
                break;
            case 2:
                newSample = new ColorSensor(rawValues, slot2CoeffX, slot2CoeffY, slot2CoeffZ,
                        integrationTime, getSerialNumber(), getModelName(), getHardwareRevision());
                break;
            case 3:
                newSample = new ColorSensor(rawValues, slot3CoeffX, slot3CoeffY, slot3CoeffZ,
                        integrationTime, getSerialNumber(), getModelName(), getHardwareRevision());
                break;
            case 4:
                newSample = new ColorSensor(rawValues, slot4CoeffX, slot4CoeffY, slot4CoeffZ,
                        integrationTime, getSerialNumber(), getModelName(), getHardwareRevision());
                break;
        }
        // No sample can be built when the switch matched no case.
        if (newSample == null) return null;
        // Use temperature compensation
        if (referenceTemp > 0) {
            // Compensation is applied only when a positive reference temperature was read from the
            // device.
            int sensorTemp = scanTemps.get(slot);
            newSample.setReadings(sensorTemp, referenceTemp);
            newSample.setCorrectionEnabled(compensationEnabled);
            // For example, a sensor value of 2650 against a reference of 2500 gives a delta of
            // 150, which is above 100 and raises status 5; the scan still completes.
            int deviceDeltaT = Math.abs(sensorTemp - referenceTemp);
            if (deviceDeltaT > 100) {
                listener.onScanStatus(5, "Device dT warning: temperature out of calibration range");
            }
        } else {
            newSample.setCorrectionEnabled(false);
        }

        // Set channel gain if Q/C model
        if (model.equals(NixModel.qc)) {
            // Q/C samples take the slot's stored channel gain; every other model gets unit gain
            // {1, 1, 1}.
            newSample.setReferenceValues(getRawChannelGain(colorChannel));
        } else {
            newSample.setReferenceValues(unitGain);
        }
        return newSample;
    }

    // Requests a read of the ready characteristic; the answer reaches handleDataUpdate, which
    // records scanReady and calls startColorInit.
    private void checkReadyState() {
        // Cleared before the read is issued, so no earlier true value can start a scan before the
        // new answer arrives.
        scanReady = false;
        final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        final UUID charUuid = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing service makes getGattService return null and the chained call
                    // throw; that case is reported as error 15 and the device disconnects.
                    BluetoothGattCharacteristic characteristic = bleService.getGattService(serviceUuid).getCharacteristic(charUuid);
                    if (!bleService.readCharacteristic(characteristic)) {
                        listener.onError(255, "Generic GATT error in BluetoothLeService.readCharacteristic() for ready state");
                        disconnect();
                    }
                } catch (Exception e) {
                    Log.e("NixDevice", "Error in checkReadyCharacteristic()");
                    listener.onError(15, "Error checking ready state");
                    disconnect();
                }
            }
        });
    }

    // Enables notifications locally at once, but the descriptor write that the device needs is
    // deferred through notifyQueue until the read phase is over.
    private void enableNotification(final BluetoothGattCharacteristic characteristic) {
        // The push happens immediately while the local enable is posted, so the stack is complete
        // before readNextCharacteristic runs.
        notifyQueue.add(characteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!bleService.setCharacteristicNotification(characteristic, true)) {
                    listener.onError(255, "Generic GATT error in BluetoothLeService.setCharacteristicNotification()");
                    disconnect();
                }
            }
        });
    }

    // Starts the measurement only when the last poll said ready; otherwise it polls again, and the
    // two methods keep alternating through the broadcasts until the sensor reports FF.
    private void startColorInit() {
        if (scanReady) {
            final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
            final UUID charUuid = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService cSvc = bleService.getGattService(serviceUuid);
                    if (cSvc == null) {
                        listener.onError(255, "Error getting colorInfo BluetoothGattService");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic tempCharacteristic = cSvc.getCharacteristic(charUuid);
                    // Writing the single byte 0xFF starts the measurement; the result returns as a
                    // color notification handled by handleDataUpdate.
                    tempCharacteristic.setValue(
                            0xFF,                                       // Value 255 (FF)
                            BluetoothGattCharacteristic.FORMAT_UINT8,  // Field size 1 byte (8 bits)
                            0);                                        // Offset 0
                    tempCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (!bleService.writeCharacteristic(tempCharacteristic)) {
                        listener.onError(255, "Generic GATT error in BluetoothLeService.writeCharacteristic for init scan");
                        disconnect();
                    }
                }
            });
        } else {
            // Each poll costs one BLE round trip, and no count limits the polling.
            checkReadyState();
        }
    }

    /**
     * Has Android bind to the Bluetooth LE service as to enable a connection to
     * the Nix sensor
     *
     * @param context application context from which the Nix sensor is initiating
     *                the connection.
     */
    private void bindBleService(Context context) {
        // Binding is asynchronous: serviceConnection receives the service later and only then
        // starts the connection.
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        if (!context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // bindService returns false when the service cannot be found or bound, so the error is
            // raised immediately in the constructor.
            throw new RuntimeException(
                    "Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you forget to declare it in manifest?");
        }
    }

    /**
     * Start the color scan process. The Nix sensor needs LED values in order
     * to perform a scan. Set appropriate LEDs, then update scan state
     */
    private void startColorScan() {
        // Full intensity by default; the value is written as one unsigned byte.
        short ledA = 0xFF;
        state = DeviceState.scanningColor;
        // The size of scanData is the index of the next slot to scan
        if (scanSlots.get(scanData.size()) == 2) {
            // For example, a scan of slot 2 on a pro2 or qc writes FE instead of FF;
            // handleCharacteristicWrite accepts both levels as the start of a scan step.
            switch (model) {
                case pro2:
                case qc:
                    // Use an exposure of FE for slot 2 on Pro 2 and Q/C
                    ledA = (short) 0x00FE;
                    break;
            }
        }
        setLeds(ledA);
    }

    // Runs the whole setup from a constructor: tracker, fields, main handler, single-instance
    // hand-over, service binding and broadcast registration, in that order.
    private void initialize(Context appContext, String deviceAddress, IDevice appListener) {
        if (analyticsEnabled) {
            try {
                // The tracker is static, so each new instance replaces the one shared by all
                // instances.
                tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.nix_sdk_tracker);
            } catch (NoClassDefFoundError e) {
                throw new RuntimeException("Unable to resolve Google Analytics dependency. " +
                        "Make sure to declare dependency in app level build.gradle");
            }
        }
        // Set before binding so handleDataUpdate suppresses the USB-state callback during the
        // initialization reads.
        state = DeviceState.connecting;
        // References
        context = appContext;
        address = deviceAddress;
        listener = appListener;
        // Initialize main thread handler for BLE calls etc.
        handler = new Handler(context.getMainLooper());
        // Initialize simple data types
        batteryLevels = new BoundedQueue<>(10);
        // Enable only the current sensor's Bluetooth connectivity
        if (currentInstance != null && currentInstance.get() != null) {
            // Disconnects the previous instance before this one binds, so at most one device keeps
            // the service and receiver.
            currentInstance.get().disconnect();
        }
        currentInstance = new WeakReference<>(this);
        // Binding comes before registerReceiver; the first broadcasts depend on a connect call
        // that only follows onServiceConnected.
        bindBleService(appContext);
        registerReceiver();
    }

    // Started when the device-data read completes, so deviceKey has already been set. The lookup
    // runs off the main thread and stores its result in hasCalibration.
    private void loadCalibration() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                hasCalibration = AnalyticsHelper.isReportingEnabled(context, deviceKey);
            }
        }).start();
    }

    // Each call handles one descriptor: it pops one and writes its notification-enable value, and
    // the confirming broadcast calls back in. An empty stack finishes initialization.
    private void enableNextNotification() {
        if (notifyQueue.isEmpty()) {
            notificationsEnabled = true;
            // notificationsEnabled stops later reads from advancing the read stack, and ready
            // allows startScan to run.
            state = DeviceState.ready;

            // Wrap up initialization
            verifyThenFlash();
            // Returns the link to balanced priority once initialization traffic is over.
            setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } else {
            BluetoothGattCharacteristic characteristic = notifyQueue.pop();
            // The descriptor value is set here and written on the main handler; a failed write
            // reports error 255 and disconnects.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!bleService.writeDescriptor(descriptor)) {
                        listener.onError(255, "Generic GATT error in BluetoothLeService.writeDescriptor()");
                        disconnect();
                    }
                }
            });
        }
    }

    // Looks up the serial number on a background thread and passes the result to the callback on
    // that same thread; a null callback skips the lookup entirely.
    private void runCalibrationCheck(final BooleanListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    final boolean result = AnalyticsHelper.isTrackingEnabled(context, serialNumber);
                    callback.onValueChanged(result);
                }
            }
        }).start();
    }

    // Matching ignores case; for example, "Nix Pro 2" and "NIX PRO 2" both select pro2, and any
    // unmatched name selects other.
    private void setModelFromName(String modelName) {
        switch (modelName.toLowerCase()) {
            case "nix qc":
                Log.d("NixDevice", "Nix QC connected!");
                model = NixModel.qc;
                break;
            case "nix pro 2":
                Log.d("NixDevice", "Nix Pro 2 connected!");
                model = NixModel.pro2;
                break;
            case "nix pro":
                Log.d("NixDevice", "Nix Pro connected!");
                model = NixModel.pro;
                break;
            case "nix mini":
                // Reads hardwareRevision, so that read must have completed before the name read; a
                // revision containing H1 is treated as mini, and any other as mini2.
                if (hardwareRevision.contains("H1")) {
                    Log.d("NixDevice", "Nix Mini connected!");
                    model = NixModel.mini;
                } else {
                    Log.d("NixDevice", "Nix Mini 2 connected!");
                    model = NixModel.mini2;
                }
                break;
            case "nix mini 2":
                Log.d("NixDevice", "Nix Mini 2 connected!");
                model = NixModel.mini2;
                break;
            default:
                Log.d("NixDevice", "UNKNOWN device connected!");
                model = NixModel.other;
                break;
        }
        // Compensation is turned on for each model that supports it; for the others
        // updateCompensation leaves it off.
        updateCompensation(true);
        // Both gain entries are set to unit gain, so getRawChannelGain accepts slots 1 and 2
        // afterwards.
        channelGains = new ArrayList<>();
        channelGains.add(unitGain);
        channelGains.add(unitGain);
    }

    // Dispatches on the characteristic UUID; values for unknown UUIDs are ignored.
    private void handleDataUpdate(String characteristicUuid, Intent intent) {
        switch (characteristicUuid) {
            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
                String hexScanMode = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                // Only the exact text FF counts as ready; any other value sends startColorInit
                // back to polling.
                if (hexScanMode.compareTo("FF") == 0) {
                    scanReady = true;
                } else {
                    scanReady = false;
                }
                // Every answer to the ready read continues the scan cycle, whether or not the
                // device was ready.
                startColorInit();
                break;
            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
                // Store the scan result and the current temperature, then advance the scan
                if (scanData == null) scanData = new ArrayList<>();
                // The triplet is stored before advanceScan runs, which depends on the new size.
                scanData.add(parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY")));
                if (scanTemps == null) scanTemps = new ArrayList<>();
                // Records the last temperature notification held at the moment the reading
                // arrives.
                scanTemps.add(currentTemp);
                advanceScan();
                break;
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The hex text is parsed as base 16; for example, "5A" gives 90, and anything
                // above 100 is clamped to 100 before it is stored.
                int batteryPercent = Integer.parseInt(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
                if (batteryPercent > 100) {
                    batteryPercent = 100;
                }
                batteryLevels.add(batteryPercent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBatteryLevelChanged();
                    }
                });
                break;
            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                slot1CoeffX = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                slot1CoeffY = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                slot1CoeffZ = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
                slot2CoeffX = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
                slot2CoeffY = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
                slot2CoeffZ = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
                slot3CoeffX = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
                slot3CoeffY = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
                slot3CoeffZ = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
                slot4CoeffX = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
                slot4CoeffY = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
                slot4CoeffZ = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
                // Slots 3 and 4 take their integration times from the device, replacing the 65535
                // defaults.
                integrationTimes[2] = parseShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
                integrationTimes[3] = parseShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF");
                // The USB-state callback is suppressed during initialization, when the initial
                // read of this characteristic also arrives here.
                if (state != DeviceState.connecting) {
                    // Fire callback
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUsbStateChanged();
                        }
                    });
                }
                break;
            case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
                // Any value above 0 turns on compensation in buildSample.
                referenceTemp = parseShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
                // Updated by notification so each color reading can record the temperature at the
                // time it was measured.
                currentTemp = parseShort(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
                parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
                parseTriplet(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "00002a00-0000-1000-8000-00805f9b34fb":
                deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                // The model is picked from the name as soon as it is read.
                setModelFromName(deviceName);
                break;
            case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
                // Removes NUL padding so the key can be used as plain text.
                deviceKey = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA").replace("\0", "");
                break;
            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a28-0000-1000-8000-00805f9b34fb":
                softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
            case "00002a29-0000-1000-8000-00805f9b34fb":
                manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;
        }
    }

    // Reads the first two bytes as little-endian unsigned; extra bytes are ignored and fewer than
    // two throw BufferUnderflowException.
    private int parseShort(byte[] byteArray) {
        ByteBuffer coeffBuffer = ByteBuffer.wrap(byteArray);
        // Low byte always arrives first in little endian format
        return toUnsignedShort(coeffBuffer.get(), coeffBuffer.get());
    }

    // Needs at least 8 bytes, and fewer throw BufferUnderflowException. For example, bytes 00 00
    // 10 00 20 00 30 00 give scan = {16, 48, 32}: the second pair fills index 0, the third index 2
    // and the fourth index 1.
    private int[] parseTriplet(byte[] byteArray) {
        ByteBuffer channelBuffer = ByteBuffer.wrap(byteArray);
        int[] scan = new int[3];
        // The first value is skipped; the rest arrive in X, Z, Y order
        toUnsignedShort(channelBuffer.get(), channelBuffer.get());
        // Each value comes from two consecutive bytes in the buffer, low byte first.
        scan[0] = toUnsignedShort(channelBuffer.get(), channelBuffer.get());
        scan[2] = toUnsignedShort(channelBuffer.get(), channelBuffer.get());
        scan[1] = toUnsignedShort(channelBuffer.get(), channelBuffer.get());
        return scan;
    }

    /**
     * @return Initialized intent filter including all GATT communication actions.
     */
    private static IntentFilter createGattFilter() {
        // These actions are exactly the ones the switch in gattUpdateReceiver handles; an action
        // added to one place must also be added to the other.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        return intentFilter;
    }

    private void setConnectionPriority(final int connectionPriority) {
        // Before the service is bound there is no connection to adjust, so the request is dropped.
        if (bleService == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleService.requestConnectionPriority(connectionPriority);
            }
        });
    }

    /**
     * Determines if the current Nix sensor can use compensation - Nix Mini 2,
     * Pro 2 or Q/C only
     *
     * @return True if sensor can use compensation, false otherwise
     */
    public boolean supportsTemperatureCompensation() {
        // Mini, Pro and other models return false, and updateCompensation then leaves compensation
        // off.
        switch (model) {
            case mini2:
            case pro2:
            case qc:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks that the calibration information for a color slot is present.
     * Slot 1 is always available; slots 2 to 4 are available on Pro 2 and Q/C,
     * and on Mini 2 when their coefficients were read
     *
     * @param slot color channel to check
     * @return true if the slot is available, false otherwise
     */
    public Boolean isSlotAvailable(int slot) {
        // For example, slot 3 on a mini2 is available only if its X coefficients were read; on a
        // pro it is never available, and slots outside 1 to 4 always return false.
        switch (slot) {
            case 1:
                return true;
            case 2:
                switch (model) {
                    case mini2:
                        return slot2CoeffX != null;
                    case pro2:
                    case qc:
                        return true;
                    default:
                        return false;
                }
            case 3:
                switch (model) {
                    case mini2:
                        return slot3CoeffX != null;
                    case pro2:
                    case qc:
                        return true;
                    default:
                        return false;
                }
            case 4:
                switch (model) {
                    case mini2:
                        return slot4CoeffX != null;
                    case pro2:
                    case qc:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Disconnect from the device
     */
    public void disconnect() {
        // Each teardown step has its own try block, so a failure in one step, such as an unbound
        // service, does not stop the later ones; this allows disconnect to be called more than
        // once from different error paths.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver);
        } catch (Exception e) {
        }
        try {
            bleService.close();
        } catch (Exception e) {
        }
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
        }
        try {
            state = DeviceState.disconnected;
        } catch (Exception e) {
        }

        try {
            currentInstance = null;
        } catch (Exception e) {
        }
        // onDisconnected is posted on every call, even when the earlier steps failed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected();
            }
        });
    }

    /**
     * Address of the Nix device
     *
     * @return Bluetooth Low Energy address of the Nix device
     */
    public String getAddress() {
        return address;
    }

    /**
     * Fetch the battery level of device in percentage
     *
     * @return integer
     */
    public int getBatteryPercent() {
        double batteryLevel;
        int sum = 0;

        // Returns 0 before any battery value has been read, which avoids dividing by zero.
        if (batteryLevels.size() == 0) return 0;
        // Average of the stored readings (integer division), mapped from 40..100 to 0..100
        for (Integer mLevel : batteryLevels) {
            sum += mLevel;
        }
        // Integer division drops the fraction; for example, readings 70, 71 and 72 sum to 213, and
        // 213 / 3 = 71.
        batteryLevel = (sum / batteryLevels.size());
        // Maps a raw average of 40 to 0 and 100 to 100; for example, (71 - 40) / 0.6 = 51.67.
        batteryLevel = (batteryLevel - 40.0) / 0.6;
        if (batteryLevel < 0) batteryLevel = 0;
        else if (batteryLevel > 100) batteryLevel = 100;
        // Adds 0.5 before truncating, so 51.67 is reported as 52.
        return (int) (batteryLevel + 0.5);
    }

    /**
     * Fetch the model of the device.
     *
     * @return string
     */
    public String getModelName() {
        // Returns null until initialization has finished; buildSample passes this value into every
        // sample.
        if (state == DeviceState.disconnected || state == DeviceState.connecting) return null;
        switch (model) {
            case mini:
                return "mini";
            case mini2:
                return "mini2";
            case pro:
                return "pro";
            case pro2:
                return "pro2";
            case qc:
                return "qc";
            default:
                return "other";
        }
    }

    /**
     * Return firmware version when the Nix device connected
     *
     * @return Firmware version
     */
    public String getFirmwareVersion() {
        return firmwareRevision;
    }

    /**
     * Return hardware version when the Nix device connected
     *
     * @return Hardware revision
     */
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    /**
     * Return manufacturer name when the Nix device connected
     *
     * @return Manufacturer name
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Return device name when the Nix device connected
     *
     * @return BLE name (ex: Nix Pro)
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Return device key when the Nix device connected
     */
    public String getDeviceKey() {
        // Returns an empty string instead of null before the key has been read.
        return deviceKey == null ? "" : deviceKey;
    }

    /**
     * Returns the channel gain of a slot for this device. Channel gains
     * normalize lighting and photodiode combinations between samples
     *
     * @return the channel gain of the slot, or null if the slot is invalid
     */
    public double[] getRawChannelGain(int slot) {
        // Before setModelFromName runs, the list is empty, so every slot gets null.
        if (channelGains == null) channelGains = new ArrayList<>();
        // Valid slots run from 1 to the list size; with the two entries set by setModelFromName,
        // that is slots 1 and 2.
        if (slot < 1 || slot > channelGains.size()) {
            Log.e("NixDevice", "getRawChannelGain(): invalid slot!");
            return null;
        }
        return channelGains.get(slot - 1);
    }

    /**
     * Fetch the serial number of the device
     *
     * @return string
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Return software version when the Nix device connected
     *
     * @return string
     */
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    /**
     * Scans a single calibration slot
     *
     * @param slot      as an int with valid values between 1 and 4 depending on which
     *                  model of Nix is connected - valid slots will be checked at
     *                  runtime
     * @param needsCopy whether to check for ambient light before the color scan
     */
    public void scanSingleSlot(int slot, final Boolean needsCopy) {
        // Wraps the single slot in a list, because startScan works with an ordered list of slots.
        final ArrayList<Integer> slots = new ArrayList<>();
        slots.add(slot);
        // startScan runs later on the main thread, so its not-ready exception is thrown there and
        // not back to the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startScan(slots, needsCopy);
            }
        });
    }

    /**
     * Sets the highest ambient reading that still counts as no ambient light
     *
     * @param value threshold for the ambient readings
     */
    public void setAmbientThreshold(int value) {
        // Takes effect at the next ambient check; values are compared with a strict greater-than.
        ambientThreshold = value;
    }

    // A request is ignored for models without compensation support; the setting applies to samples
    // built afterwards.
    public void updateCompensation(boolean needsCompensation) {
        compensationEnabled = needsCompensation && supportsTemperatureCompensation();
    }

    // Validates all slots before any BLE traffic; the first invalid or unavailable slot posts a
    // status and returns with the state unchanged.
    private void startScan(ArrayList<Integer> slots, Boolean scanAmbient) {
        // Scans are allowed only from the ready state, so one scan cannot overlap another or
        // initialization.
        if (state != DeviceState.ready) {
            throw new RuntimeException("Device not ready. Wait for IDevice.onDeviceReady() callback");
        }
        // Initialize scan components
        scanData = new ArrayList<>();
        // Fresh lists for each scan, so results from an earlier scan never mix with new ones.
        scanSlots = new ArrayList<>();
        scanTemps = new ArrayList<>();

        // Check to make sure all slots are available - inform calling event if the slot
        // is unavailable
        for (int slot : slots) {
            // Numbers outside 1 to 4 post status 4 and stop the scan before any slot is checked
            // for availability.
            if (slot < 1 || slot > 4) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanStatus(4, "Invalid calibration slot");
                    }
                });
                return;
            }
            // Slots the model or device cannot supply post status 3 with the slot number.
            if (!isSlotAvailable(slot)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanStatus(3, String.format(Locale.CANADA, "Calibration slot %d unavailable", slot));
                    }
                });
                return;
            }
            scanSlots.add(slot);
        }
        // The flag is a boxed Boolean, so null throws NullPointerException when it is unboxed
        // here.
        if (scanAmbient) {
            startAmbientScan();
        } else {
            startColorScan();
        }
    }

    // Queues the reads and notifications that initialization needs and then starts the read chain.
    // A missing required characteristic reports a numbered error, disconnects and returns before
    // the chain starts.
    private void registerCharacteristics(List<BluetoothGattService> gattServices) {
        // Without services nothing is queued and the read chain never starts.
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            switch (gattService.getUuid().toString()) {
                case "00001800-0000-1000-8000-00805f9b34fb":    // GENERIC ACCESS
                    // Read generic access service
                    BluetoothGattCharacteristic tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    // Required characteristics disconnect right away when missing, so a partially
                    // registered device never reaches ready.
                    if (tempCharacteristic == null) {
                        listener.onError(1, "Name characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    break;
                case "0000180f-0000-1000-8000-00805f9b34fb":    // BATTERY
                    // Check battery
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (tempCharacteristic == null) {
                        listener.onError(2, "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                    // The battery level is both subscribed to and read once, so a value is
                    // available before the first notification.
                    enableNotification(tempCharacteristic);
                    readQueue.add(tempCharacteristic);
                    break;
                case "0000180a-0000-1000-8000-00805f9b34fb":    // DEVICE INFO
                    // Read device information
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (tempCharacteristic == null) {
                        listener.onError(3, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (tempCharacteristic == null) {
                        listener.onError(4, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (tempCharacteristic == null) {
                        listener.onError(5, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (tempCharacteristic == null) {
                        listener.onError(6, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    break;
                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":    // NIX SERVICE
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(7, "Error registering USB notification");
                        disconnect();
                        return;
                    }
                    // USB state is subscribed to and read once during initialization.
                    enableNotification(tempCharacteristic);
                    readQueue.add(tempCharacteristic);

                    // Color data notification
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(8, "Error registering color data notification");
                        disconnect();
                        return;
                    }
                    // Color data is only subscribed to and never read; it arrives after each start
                    // command.
                    enableNotification(tempCharacteristic);

                    // Slot 1 calibration constants
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(9, "X coefficients characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(10, "Y coefficients characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(11, "Z coefficients characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);

                    // Serial number
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic == null) {
                        listener.onError(12, "Serial characteristic not found");
                        disconnect();
                        return;
                    }
                    readQueue.add(tempCharacteristic);

                    // Slot 2
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
                    // Optional groups check only the first characteristic; when it exists, its
                    // siblings are queued without a check.
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                    }

                    // Slot 3
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                    }

                    // Slot 4
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                    }

                    // Integration times
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                    }

                    // Reference temperature
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        // The current-temperature subscription is tied to the
                        // reference-temperature characteristic being present.
                        enableNotification(gattService.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537")));
                    }

                    // Channel gain
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                        tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(tempCharacteristic);
                    }

                    // Device data
                    tempCharacteristic = gattService.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
                    if (tempCharacteristic != null) {
                        readQueue.add(tempCharacteristic);
                    }
                    break;
                default:
                    Log.e("NixDevice", "Unknown service " + gattService.getUuid().toString());
                    break;
            }
        }
        // Starts the chain once all services have been walked; each later read is driven by the
        // previous read's broadcast.
        readNextCharacteristic();
    }

    /**
     * Sets Led values for color scan
     *
     * @param ledA An 8 bit intensity value for the LED, 255 being fully on
     *             and 0 being off.
     */
    private void setLeds(final short ledA) {
        // Writes a single unsigned byte to the LED characteristic; the confirming broadcast
        // reaches handleCharacteristicWrite, which starts the ready poll for levels FF and FE.
        final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        final UUID charUuid = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothGattCharacteristic cLed = bleService.getGattService(serviceUuid).getCharacteristic(charUuid);
                    cLed.setValue(
                            ledA,                                      // LED A intensity
                            BluetoothGattCharacteristic.FORMAT_UINT8,  // Field size 1 byte (8 bits)
                            0);                                        // Offset 0
                    cLed.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // A refused write is turned into an exception so it takes the same error path
                    // as a missing service or characteristic.
                    if (!bleService.writeCharacteristic(cLed)) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    // Any failure is reported as error 14 and ends the connection.
                    Log.e("NixDevice", "Error setting device LEDs");
                    listener.onError(14, "Error setting device LEDs");
                    disconnect();
                }
            }
        });
    }

    /**
     * Current instance of Nix device. Only one device is kept connected: a new
     * instance disconnects the previous one
     */
    private static WeakReference<NixDevice> currentInstance;
}
