// Stand-in for the Mi Band, a device: at its address it answers the app's GATT calls as a band of
// generation 1 or 2 would, computing each answer from what the app writes (alarm slots, vibration,
// activity requests). It rides on Robolectric's Bluetooth shadows and sees each new connection to
// its address first; an address with no stand-in behind it never answers.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class MiBandStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID MAIN = uuid("fee0"), IMMEDIATE_ALERT = uuid("1802"), ALERT_NOTIFICATION = uuid("1811");
    static final UUID ALERT_LEVEL = uuid("2a06"), NEW_ALERT = uuid("2a46"), CONFIG = uuid("2902");
    static final UUID CONTROL_1 = uuid("ff05"), USER_INFO_1 = uuid("ff04"), ACTIVITY_1 = uuid("ff07"), BATTERY_1 = uuid("ff0c");
    static final UUID CONTROL_2 = uuid2(3), FETCH_2 = uuid2(4), ACTIVITY_2 = uuid2(5), BATTERY_2 = uuid2(6);

    public final int generation;
    public int battery = 77;
    public boolean refuseWrites;
    /** Slots as written: {on, hour, minute, smart, days}, null until written. */
    public final int[][] alarms = new int[3][];
    /** "icon N" and "vibrate TIME PAUSE TIMES" in the order written. */
    public final List<String> vibrations = new ArrayList<>();
    private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

    private MiBandStandIn(int generation) {
        this.generation = generation;
    }

    /** Puts a band of the given generation at the address; it advertises a name starting "MI". */
    public static MiBandStandIn at(String address, int generation) {
        MiBandStandIn band = new MiBandStandIn(generation);
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setName(generation == 1 ? "MI" : "MI Band 2");
        device.setGattConnectionInterceptor(band);
        return band;
    }

    /** One minute of activity as the band stores it. */
    public void addSample(int steps, int intensity, int activity) {
        samples.write(steps);
        samples.write(intensity);
        samples.write(activity);
        samples.write(0);
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = new BluetoothGattService(MAIN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (generation == 1) {
            add(shadow, main, CONTROL_1, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            // Always twenty zero bytes; a real band returns the user info it holds.
            add(shadow, main, USER_INFO_1, BluetoothGattCharacteristic.PROPERTY_READ, new byte[20]);
            add(shadow, main, ACTIVITY_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            // The level is copied when the connection starts, so a later change to battery shows
            // only on the next connection; a real band reports its charge at each read.
            add(shadow, main, BATTERY_1, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) battery, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        } else {
            add(shadow, main, CONTROL_2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            add(shadow, main, FETCH_2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            add(shadow, main, ACTIVITY_2, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            add(shadow, main, BATTERY_2, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{15, (byte) battery, 0, 0, 0, 0, 0, 0, 0, 0});
            BluetoothGattService alertNotification = new BluetoothGattService(ALERT_NOTIFICATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(shadow, alertNotification, NEW_ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            shadow.addDiscoverableService(alertNotification);
        }
        BluetoothGattService immediateAlert = new BluetoothGattService(IMMEDIATE_ALERT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(shadow, immediateAlert, ALERT_LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(immediateAlert);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        // A real band answers the connection later, not inside connectGatt
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    private static void add(ShadowBluetoothGatt shadow, BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
    }

    /** Sits between the phone's GATT and the app's callback to see what the app writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // While set, every write is refused, including ones a real band accepts, and nothing
            // the app wrote is recorded.
            if (refuseWrites) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(ALERT_LEVEL) && value.length == 6 && value[0] == -1) {
                vibrations.add("vibrate " + word(value, 1) + " " + word(value, 3) + " " + (value[5] & 0xff));
            } else if (uuid.equals(NEW_ALERT) && value.length == 3 && value[0] == -6) {
                vibrations.add("icon " + value[2]);
            } else if (uuid.equals(CONTROL_1) && value.length == 11 && value[0] == 4) {
                alarms[value[1]] = new int[]{value[2], value[6], value[7], value[9] != 0 ? 1 : 0, value[10]};
            } else if (uuid.equals(CONTROL_2) && value.length == 5 && value[0] == 2) {
                alarms[value[1] & 0x0f] = new int[]{(value[1] & 0x80) != 0 ? 1 : 0, value[2], value[3], (value[1] & 0x40) != 0 ? 1 : 0, value[4]};
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (uuid.equals(CONTROL_2)) {
                notify(characteristic, new byte[]{16, value.length > 0 ? value[0] : 0, 1});
            } else if (uuid.equals(CONTROL_1) && value.length == 0) {
                sendActivity1();
            } else if (uuid.equals(FETCH_2) && value.length == 10 && value[0] == 1) {
                // Answers the fetch from the asked time with the number of samples
                int count = samples.size() / 4;
                notify(characteristic, new byte[]{16, 1, 1, (byte) count, (byte) (count >> 8), 0, 0,
                        value[2], value[3], value[4], value[5], value[6], value[7], value[8], value[9]});
            } else if (uuid.equals(FETCH_2) && value.length == 1 && value[0] == 2) {
                sendActivity2();
            }
        }

        void sendActivity1() {
            BluetoothGattCharacteristic data = gatt.getService(MAIN).getCharacteristic(ACTIVITY_1);
            Calendar now = Calendar.getInstance();
            int count = samples.size() / 4;
            notify(data, new byte[]{1, (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.MONTH), (byte) now.get(Calendar.DAY_OF_MONTH),
                    (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), 0, (byte) count, (byte) (count >> 8), (byte) count, (byte) (count >> 8)});
            byte[] all = samples.toByteArray();
            for (int i = 0; i < all.length; i += 20) {
                notify(data, Arrays.copyOfRange(all, i, Math.min(i + 20, all.length)));
            }
            notify(data, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }

        void sendActivity2() {
            BluetoothGattCharacteristic data = gatt.getService(MAIN).getCharacteristic(ACTIVITY_2);
            byte[] all = samples.toByteArray();
            for (int i = 0, counter = 0; i < all.length; i += 16, counter++) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(counter);
                packet.write(all, i, Math.min(16, all.length - i));
                notify(data, packet.toByteArray());
            }
        }

        /**
         * Delivers straight to the app's callback whether or not the app wrote the CONFIG
         * descriptor, where a real band notifies only once that descriptor enables it.
         */
        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) return;
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private static int word(byte[] value, int at) {
        return (value[at] & 0xff) | (value[at + 1] & 0xff) << 8;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID uuid2(int n) {
        return UUID.fromString(String.format("%08x-0000-3512-2118-0009af100700", n));
    }
}
