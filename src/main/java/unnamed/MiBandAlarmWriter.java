/*
 * Writes one alarm to the band over Bluetooth LE and saves it to shared preferences once the band
 * confirms. The constructor copies the alarm into static fields shared by all instances; connect
 * then drops earlier connections and opens a new one under a 10-second timeout. The callbacks
 * advance in order: service discovery picks one of two control points, and an authentication step
 * follows, either a 20-byte user-info read or a control-point notification after enabling
 * notifications and an empty write. Then writeAlarm runs, and its confirmed write triggers
 * saveSettings or an error toast and closes the connection.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import selnelix.xsmartalarm.MainActivity;
import selnelix.xsmartalarm.R;

public class MiBandAlarmWriter {

    static BluetoothDevice device;
    static BluetoothGatt gatt;
    static Context appContext;
    static BluetoothGattService service;
    static BluetoothGattCharacteristic userInfoCharacteristic;
    static BluetoothGattCharacteristic controlPointCharacteristic;
    /**
     * Timeout plumbing reused across connect calls: the runnable is created once, and the handler
     * is replaced on each call.
     */
    static Handler timeoutHandler;
    static Runnable timeoutRunnable;
    /**
     * Set once a control point is found; the timeout uses it to tell a failed connection apart
     * from a band that connected but never finished authentication.
     */
    static boolean servicesReady;
    /**
     * True once the band has passed authentication; it makes the next control-point write count as
     * the alarm write and stops later notifications and descriptor callbacks from restarting the
     * handshake.
     */
    static boolean authDone;
    /**
     * Selects both the authentication path and the payload layout used in writeAlarm.
     */
    static boolean useAltControlPoint;
    /**
     * Set by saveSettings; while it is true, every callback except onCharacteristicRead returns
     * early and the timeout does nothing. connect clears it again.
     */
    static boolean cancelled;

    // Параметры будильника
    static int alarmIndex;
    static boolean enabled;
    static boolean smart;
    static boolean xsmart;
    static String alarmName;
    static byte hour;
    static byte minute;
    /**
     * Raw day mask as passed to the constructor; it is written to the band unchanged, while the
     * seven day flags below are decoded from it for storage.
     */
    static byte repeatMask;
    static boolean monday;
    static boolean tuesday;
    static boolean wednesday;
    static boolean thursday;
    static boolean friday;
    static boolean saturday;
    static boolean sunday;

    /**
     * Overwrites the static alarm fields, so a new writer replaces the alarm of any earlier one.
     * Bits 0 to 6 of repeat map Monday to Sunday: 0x1F sets Monday to Friday and 0x60 sets
     * Saturday and Sunday; bit 7 sets no day flag but stays in repeatMask.
     */
    public MiBandAlarmWriter(Context context, int index, boolean enabled, boolean smart, boolean xsmart, byte hour, byte minute, byte repeat, String name) {
        appContext = context;
        // Распределяем настройки дней недели из маски repeat по битам
        monday = (repeat & 0x01) > 0;
        tuesday = (repeat & 0x02) > 0;
        wednesday = (repeat & 0x04) > 0;
        thursday = (repeat & 0x08) > 0;
        friday = (repeat & 0x10) > 0;
        saturday = (repeat & 0x20) > 0;
        sunday = (repeat & 0x40) > 0;

        // Переносим в поля класа данные нового будильника
        alarmIndex = index;
        MiBandAlarmWriter.enabled = enabled;
        MiBandAlarmWriter.smart = smart;
        MiBandAlarmWriter.xsmart = xsmart;
        MiBandAlarmWriter.hour = hour;
        MiBandAlarmWriter.minute = minute;
        repeatMask = repeat;
        alarmName = name;
    }

    /**
     * cancelled is raised first so that later callbacks and the pending timeout are ignored. Keys
     * carry alarmIndex as a suffix, for example hour_2, and commit writes synchronously before the
     * follow-up is posted.
     */
    static void saveSettings() {
        cancelled = true;
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putBoolean("enabled_" + alarmIndex, enabled);
        editor.putBoolean("xsmart_" + alarmIndex, xsmart);
        editor.putBoolean("smart_" + alarmIndex, smart);
        editor.putBoolean("monday_" + alarmIndex, monday);
        editor.putBoolean("tuesday_" + alarmIndex, tuesday);
        editor.putBoolean("wednesday_" + alarmIndex, wednesday);
        editor.putBoolean("thursday_" + alarmIndex, thursday);
        editor.putBoolean("friday_" + alarmIndex, friday);
        editor.putBoolean("saturday_" + alarmIndex, saturday);
        editor.putBoolean("sunday_" + alarmIndex, sunday);
        editor.putInt("hour_" + alarmIndex, hour);
        editor.putInt("minute_" + alarmIndex, minute);
        editor.putString("name_" + alarmIndex, alarmName);
        editor.commit();
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                MiBandAlarmSync.alarmTime = 0;
                MiBandAlarmSync.updateAlarms(appContext, alarmIndex + 1);
            }
        });
    }

    // Обработчик подключений GATT
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Подключение/отключение
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (cancelled) return;
            super.onConnectionStateChange(gatt, status, newState);
            // Only a successful connect moves on; disconnects and failed connects are left for the
            // timeout to report.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("XSmartLog", "[WriteAlarm] Connected");
                BleUtils.logToFile("[WriteAlarm] Connected");
                gatt.discoverServices();
            }
        }

        // Сервисы найдены
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (cancelled) return;
            super.onServicesDiscovered(gatt, status);
            Log.d("XSmartLog", "[WriteAlarm] onServicesDiscovered");
            BleUtils.logToFile("[WriteAlarm] onServicesDiscovered");
            // A failed discovery stops the sequence here, and the timeout later reports it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("XSmartLog", "[WriteAlarm] onServicesDiscovered failed with status: " + status);
                BleUtils.logToFile("[WriteAlarm] onServicesDiscovered failed with status: " + status);
                return;
            }

            // Поиск и задание характеристик
            service = gatt.getService(BandUuids.mainServiceUuid);
            // The first control point leads to the user-info read path; if it is missing, the
            // second UUID is tried and the notification path is used instead. With neither one,
            // nothing further happens until the timeout.
            controlPointCharacteristic = service.getCharacteristic(BandUuids.controlPointUuid);
            useAltControlPoint = false;
            if (controlPointCharacteristic == null) {
                controlPointCharacteristic = service.getCharacteristic(BandUuids.controlPoint2Uuid);
                if (controlPointCharacteristic == null) {
                    Log.d("XSmartLog", "[WriteAlarm] mCharControlPoint == null");
                    BleUtils.logToFile("[WriteAlarm] mCharControlPoint == null");
                    return;
                } else {
                    useAltControlPoint = true;
                }
            }
            // servicesReady now tells the timeout that the band was reachable, and authDone is
            // reset for this session.
            servicesReady = true;
            authDone = false;
            // On the second path, enabling notifications ends in onDescriptorWrite; on the first
            // path, the user-info read ends in onCharacteristicRead.
            if (useAltControlPoint)
                BleUtils.enableNotification(gatt, controlPointCharacteristic);
            else {
                userInfoCharacteristic = service.getCharacteristic(BandUuids.userInfoUuid);
                if (userInfoCharacteristic == null) {
                    Log.d("XSmartLog", "[WriteAlarm] mCharUserInfo == null");
                    BleUtils.logToFile("[WriteAlarm] mCharUserInfo == null");
                    return;
                }
                gatt.readCharacteristic(userInfoCharacteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // After authentication, or once cancelled, further descriptor writes are ignored.
            if (authDone || cancelled) return;
            Log.d("XSmartLog", "[WriteAlarm] Wrote descriptor");
            BleUtils.logToFile("[WriteAlarm] Wrote descriptor");
            // notify() may only be called while holding the object's monitor, hence the
            // synchronized block around it.
            synchronized (descriptor) {
                // Only the notification descriptor continues the handshake, with an empty
                // control-point write.
                if (descriptor.getUuid().equals(BandUuids.descriptorUuid)) {
                    requestStats(gatt);
                }
                descriptor.notify();
            }
        }

        // Запись в characteristic
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (cancelled) return;
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (characteristic) {
                // The empty write from requestStats also lands here but is skipped, because
                // authDone is still false at that point; only the alarm write, sent after
                // authentication, ends the session.
                if (characteristic.getUuid().equals(controlPointCharacteristic.getUuid()) && authDone) {

                    Log.d("XSmartLog", "[WriteAlarm] mCharControlPoint wrote with status " + status);
                    BleUtils.logToFile("[WriteAlarm] mCharControlPoint wrote with status " + status);
                    // Success saves the alarm and moves on; any other status only shows the
                    // sync-failed text with the status code. Either way the connection is closed
                    // and gatt cleared, which also makes the pending timeout do nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        saveSettings();
                    else
                        BleUtils.showToast(appContext, appContext.getResources().getString(R.string.sync_failed) + " " + status, Toast.LENGTH_LONG);
                    BleUtils.closeGatt("WriteAlarm", MiBandAlarmWriter.gatt);
                    MiBandAlarmWriter.gatt = null;
                }
                characteristic.notify();
            }
        }

        // Чтение из characteristic
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (characteristic) {
                // Only a 20-byte user-info value counts as authenticated; any other value leaves
                // authDone false, and the session waits for the timeout.
                if (characteristic.getUuid().equals(userInfoCharacteristic.getUuid()) && characteristic.getValue() != null && characteristic.getValue().length == 20) {
                    Log.d("XSmartLog", "[WriteAlarm] Mi Band 1 Auth Checked");
                    BleUtils.logToFile("[WriteAlarm] Mi Band 1 Auth Checked");
                    authDone = true;
                    writeAlarm(gatt);
                }
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Изменение characteristic
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The authDone guard lets only the first control-point notification start writeAlarm;
            // notifications after that are dropped.
            if (authDone || cancelled) return;
            synchronized (characteristic) {
                // Any notification from the control point is accepted as authentication; its value
                // is not inspected.
                if (characteristic.getUuid().equals(controlPointCharacteristic.getUuid())) {
                    Log.d("XSmartLog", "[WriteAlarm] Mi Band 2 Auth Checked");
                    BleUtils.logToFile("[WriteAlarm] Mi Band 2 Auth Checked");
                    authDone = true;
                    writeAlarm(gatt);
                }
            }
        }
    };

    // Подключение
    public void connect() {
        // Подключаемся к Mi Band
        device = MainActivity.bluetoothAdapter.getRemoteDevice(MainActivity.address);
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            // Runs on the main thread: it closes the previous writer connection, ends
            // MiBandAlarmSync's session, and clears cancelled and servicesReady before opening the
            // new connection, so callbacks of this connection are processed.
            @Override
            public void run() {
                BleUtils.showResToast(appContext, R.string.connecting, Toast.LENGTH_LONG);
                BleUtils.closeGatt("WriteAlarm", gatt);
                MiBandAlarmSync.endSync(MiBandAlarmSync.gatt);
                cancelled = false;
                servicesReady = false;
                gatt = BleUtils.connectGatt("WriteAlarm", device, appContext, gattCallback);
            }
        });
        // The timeout runnable is built once and reused; it reads the static gatt and flags at the
        // moment it fires.
        if (timeoutRunnable == null)
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Does nothing if the session has already ended, because saveSettings sets
                    // cancelled and a failed alarm write clears gatt.
                    if (gatt != null && !cancelled) {
                        Log.d("XSmartLog", "[WriteAlarm] ConnectTimeout");
                        BleUtils.logToFile("[WriteAlarm] ConnectTimeout");
                        BleUtils.closeGatt("WriteAlarm", gatt);
                        gatt = null;
                        // If services were found, the band was reachable but never completed
                        // authentication, so the launch intent of the package named in the code is
                        // tried; otherwise only the plain timeout message is shown.
                        if (servicesReady) {
                            // Запускаем Mi Fit
                            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health");
                            if (launchIntent != null) {
                                BleUtils.showResToast(appContext, R.string.connect_timeout2, Toast.LENGTH_LONG);
                                Log.d("XSmartLog", "[WriteAlarm] Run Mi Fit");
                                BleUtils.logToFile("[WriteAlarm] Run Mi Fit");
                                appContext.startActivity(launchIntent);
                            } else {
                                BleUtils.showResToast(appContext, R.string.connect_timeout3, Toast.LENGTH_LONG);
                                Log.d("XSmartLog", "[WriteAlarm] Mi Fit not installed!");
                                BleUtils.logToFile("[WriteAlarm] Mi Fit not installed!");
                            }
                        }
                        else {
                            BleUtils.showResToast(appContext, R.string.connect_timeout, Toast.LENGTH_LONG);
                        }
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.refreshAlarmViews();
                            }
                        });
                    }
                }
            };
        // Removing the earlier callback leaves only one pending timeout; new Handler() binds to
        // the calling thread's Looper, so connect must run on a thread that has one.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler = new Handler();
        // Таймаут подключения 10 секунд
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    // Установка будильника
    void writeAlarm(BluetoothGatt gatt) {
        Log.d("XSmartLog", "[WriteAlarm] Update alarm " + alarmIndex + " Hour=" + hour + ", Minute=" + minute + ", Smart=" + smart + ", XSmart=" + xsmart + ", Repeat=" + repeatMask + ", Enabled=" + enabled);
        BleUtils.logToFile("[WriteAlarm] Update alarm " + alarmIndex + " Hour=" + hour + ", Minute=" + minute + ", Smart=" + smart + ", XSmart=" + xsmart + ", Repeat=" + repeatMask + ", Enabled=" + enabled);

        // Second control point: 5 bytes, made of opcode 2, then alarmIndex plus 0x80 when enabled
        // and plus 0x40 when smart, then hour, minute and repeatMask. For index 1, enabled and
        // smart, the second byte is 1+0x80+0x40 = 0xC1.
        if (useAltControlPoint)
            controlPointCharacteristic.setValue(new byte[]{2, (byte) (alarmIndex + (enabled ? 0x80 : 0) + (smart ? 0x40 : 0)), hour, minute, repeatMask});
        else {
            // First control point: 11 bytes, made of opcode 4, the index, 1 or 0 for enabled,
            // three zero bytes, hour, minute, a zero, 30 when smart or else 0, then repeatMask.
            // xsmart appears in neither payload; it is only logged and saved.
            controlPointCharacteristic.setValue(new byte[]{4, (byte) (alarmIndex), (byte) (enabled ? 1 : 0), 0, 0, 0, hour, minute, 0, (byte) (smart ? 30 : 0), repeatMask});
        }
        // Completion arrives in onCharacteristicWrite, which saves the alarm or reports the
        // failure.
        gatt.writeCharacteristic(controlPointCharacteristic);
    }


    /**
     * An empty write to the control point, sent right after notifications are enabled on the
     * second path; the next control-point notification, handled in onCharacteristicChanged, then
     * counts as authentication.
     */
    void requestStats(BluetoothGatt gatt) {
        Log.d("XSmartLog", "[WriteAlarm] GetStats");
        BleUtils.logToFile("[WriteAlarm] GetStats");
        controlPointCharacteristic.setValue(new byte[] {});
        gatt.writeCharacteristic(controlPointCharacteristic);
    }

}
