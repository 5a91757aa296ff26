/*
 * Stand-in for the wearable BLE motion sensor, a device that is not rebuilt here. Through
 * Robolectric's Bluetooth shadows it advertises, answers a GATT connection and speaks the sensor's
 * protocol (../shared/PROJECT.md): services 1800 and ff30, the state in ff35, RAW packets on ff38
 * and ACTIVITY packets on ff39, little-endian. Test code only.
 */
package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class WearableSensor {
    private static final UUID CCCD = uuid("2902");

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic state, raw, activity;
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private int operation, batteryRaw, memoryStatus, memoryFree, samplesToDownload;

    public WearableSensor(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Hands the running LE scans an advertisement; button 1 is pressed. */
    public void advertise(int button) {
        byte[] record = new byte[20];
        record[0] = 2; // flags
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 16; // manufacturer data, bytes 4 to 19
        record[4] = (byte) 0xff;
        record[5] = (byte) 191;
        record[6] = 34;
        record[18] = (byte) button;
        // Every advertisement reports a fixed signal strength of -60 dBm, whereas the strength a
        // real device shows at the scanner varies with distance and surroundings.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService access = new BluetoothGattService(uuid("1800"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a00"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService sensor = new BluetoothGattService(uuid("ff30"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        state = characteristic(sensor, "ff35",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        raw = characteristic(sensor, "ff38", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        activity = characteristic(sensor, "ff39", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(access);
        shadow.addDiscoverableService(sensor);
        shadow.allowCharacteristicNotification(raw);
        shadow.allowCharacteristicNotification(activity);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), shadow));
        refreshState();
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String shortUuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The operation last written to ff35. */
    public int getOperation() {
        return operation;
    }

    /** What a read of ff35 reports besides the operation. */
    public void setState(int batteryRaw, int memoryStatus, int memoryFree, int samplesToDownload) {
        this.batteryRaw = batteryRaw;
        this.memoryStatus = memoryStatus;
        this.memoryFree = memoryFree;
        this.samplesToDownload = samplesToDownload;
        refreshState();
    }

    private void refreshState() {
        if (state != null) {
            state.setValue(packet(8).put((byte) operation).putShort((short) batteryRaw).put((byte) memoryStatus)
                    .putShort((short) memoryFree).putShort((short) samplesToDownload).array());
        }
    }

    private static ByteBuffer packet(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void sendActivity(int sample, float ai) {
        notify(activity, packet(6).putShort((short) sample).putFloat(ai).array());
    }

    /** Axes in m/s². */
    public void sendRaw(int sample, float x, float y, float z) {
        notify(raw, packet(14).putShort((short) sample).putFloat(x).putFloat(y).putFloat(z).array());
    }

    /* Sends only on a connection whose client wrote the characteristic's 2902 descriptor to enable notifications. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected() || !notifying.contains(characteristic)) {
            return;
        }
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The sensor drops the connection. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /* Between the shadow and the client's callback: takes what the client writes to ff35. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback client;
        private final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback client, ShadowBluetoothGatt shadow) {
            this.client = client;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow keeps its services in a set: offer them in the sensor's order, 1800 first.
            List<BluetoothGattService> services = ReflectionHelpers.getField(shadow, "services");
            services.sort(Comparator.comparing(BluetoothGattService::getUuid));
            client.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == state) {
                operation = c.getValue()[0] & 0xff;
                refreshState();
            }
            client.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            client.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic());
            } else {
                notifying.remove(d.getCharacteristic());
            }
            client.onDescriptorWrite(g, d, status);
        }
    }
}
