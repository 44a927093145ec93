// Stand-in for a Nix colour sensor (a device that can't be had here), for Robolectric runs.
// Registered with @Config(shadows = {NixSensorStandIn.class, NixSensorStandIn.Adapter.class})
// plus register(application): an LE scan hears one sensor at -45 dBm (the system property
// nix.standin.devices sets how many strong sensors answer); a connection serves the GATT services
// NixDevice reads, enables and writes, in its byte formats. Readings are computed from the sample
// colour nix.standin.color (sRGB hex, default #808080, mid grey) through calibration tables in the
// layout ColorConverter.toXyz reads, so NixDevice -> ColorSensor -> ColorConverter gives it back.
// With the LEDs off it reports nix.standin.ambient counts (default 0) as ambient light.
package standin.nix;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.zenvetra.dalsatra_lib.BluetoothLeService;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class NixSensorStandIn extends ShadowBluetoothGatt {
    public static final String SERIAL = "4E495800AB12";
    public static final String NAME = "Nix Pro 2";
    public static final int BATTERY_RAW = 85;
    /** Counts per percent of the white's tristimulus value. */
    private static final float GAIN = 500f;

    private static final String BASE = "-c4ba-e4a6-4422-dbb176d3a537";
    private static final String SIG = "-0000-1000-8000-00805f9b34fb";

    @RealObject
    private BluetoothGatt gatt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCallback callback;
    private int leds;

    /** Serves the stand-in's GATT connections to the app's own BluetoothLeService. */
    public static void register(Application application) {
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(null));
    }

    private static UUID nix(String id) {
        return UUID.fromString("bebc" + id + BASE);
    }

    private static UUID sig(String id) {
        return UUID.fromString("0000" + id + SIG);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(sig("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** One calibration table: offset 0 and GAIN counts per percent on the table's own channel. */
    private static byte[] table(int channel) {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(0f);
        for (int i = 0; i < 3; i++) buffer.putFloat(i == channel ? 1f / GAIN : 0f);
        return buffer.array();
    }

    /** A colour notification: a skipped value, then the channels in X, Z, Y order. */
    private static byte[] triplet(int[] counts) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 0).putShort((short) counts[0]).putShort((short) counts[2]).putShort((short) counts[1]);
        return buffer.array();
    }

    /** Counts for the sample colour: its XYZ relative to the D50 white, in percent, times GAIN. */
    static int[] sampleCounts() {
        int color = Color.parseColor(System.getProperty("nix.standin.color", "#808080"));
        double[] xyz = ColorConverter.rgbToXyz(new short[] {(short) Color.red(color), (short) Color.green(color), (short) Color.blue(color)}, ColorSpace.DEFAULT);
        double[] white = ColorSpace.getReference(4);
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) counts[i] = Math.round((float) (xyz[i] / white[i] * 100) * GAIN);
        return counts;
    }

    private void buildServices() {
        services.clear();
        BluetoothGattService access = new BluetoothGattService(sig("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(access, sig("2a00"), text(NAME));
        BluetoothGattService battery = new BluetoothGattService(sig("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(battery, sig("2a19"), new byte[] {(byte) BATTERY_RAW});
        BluetoothGattService info = new BluetoothGattService(sig("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, sig("2a27"), text("H2.1.0"));
        characteristic(info, sig("2a26"), text("1.4.2"));
        characteristic(info, sig("2a28"), text("1.0.0"));
        characteristic(info, sig("2a29"), text("Nix Sensor Ltd."));
        BluetoothGattService nix = new BluetoothGattService(nix("4000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(nix, nix("4001"), new byte[] {0});
        characteristic(nix, nix("4002"), new byte[8]);
        characteristic(nix, nix("4003"), new byte[] {0});
        characteristic(nix, nix("4004"), new byte[] {0});
        characteristic(nix, nix("4005"), new byte[] {(byte) 0xFF});
        characteristic(nix, nix("400b"), table(0));
        characteristic(nix, nix("400c"), table(1));
        characteristic(nix, nix("400d"), table(2));
        characteristic(nix, nix("400e"), new java.math.BigInteger(SERIAL, 16).toByteArray());
        characteristic(nix, nix("401a"), text("STANDIN-KEY\0\0\0"));
        services.add(access);
        services.add(battery);
        services.add(info);
        services.add(nix);
    }

    @Override
    public void setGattCallback(BluetoothGattCallback gattCallback) {
        super.setGattCallback(gattCallback);
        callback = gattCallback;
        buildServices();
        // Every callback set here is told at once, on the main looper, that it is connected with
        // GATT_SUCCESS, and no error status is ever reported; on Android the callback hears only
        // once the link is made, and it can get a failure status.
        handler.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        handler.post(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return services;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Always accepted and answered with the characteristic's stored value; Android's
        // BluetoothGatt returns false while another GATT operation is still waiting for its
        // callback.
        handler.post(() -> callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Nothing is recorded, so the colour notification in writeCharacteristic arrives whether
        // or not it was enabled; on Android, onCharacteristicChanged is delivered only for
        // characteristics enabled here.
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        handler.post(() -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** LED writes set the light; a scan command answers with a colour (LEDs on) or ambient reading. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(nix("4003"))) leds = characteristic.getValue()[0] & 0xFF;
        handler.post(() -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        if (uuid.equals(nix("4001"))) {
            int ambient = Integer.getInteger("nix.standin.ambient", 0);
            BluetoothGattCharacteristic data = getService(nix("4000")).getCharacteristic(nix("4002"));
            data.setValue(triplet(leds == 0 ? new int[] {ambient, ambient, ambient} : sampleCounts()));
            handler.post(() -> callback.onCharacteristicChanged(gatt, data));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int priority) {
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (callback != null) {
            handler.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The adapter side: Bluetooth is on and an LE scan hears the stand-in sensors. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adapter;

        @Implementation
        @Override
        protected boolean isEnabled() {
            // Always on, whatever state the adapter shadow was given; on Android this follows the
            // radio's real state.
            return true;
        }

        @Implementation
        @Override
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback scanCallback) {
            super.startLeScan(scanCallback);
            int count = Integer.getInteger("nix.standin.devices", 1);
            for (int i = 1; i <= count; i++) {
                BluetoothDevice device = adapter.getRemoteDevice(String.format("4E:49:58:00:00:%02X", i));
                // Each device is reported with an empty scan record and a fixed RSSI of -45, where
                // Android passes the bytes of the received advertisement and its measured signal
                // strength.
                new Handler(Looper.getMainLooper()).post(() -> scanCallback.onLeScan(device, -45, new byte[0]));
            }
            return true;
        }
    }
}
