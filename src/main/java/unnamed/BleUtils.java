/*
 * Static helpers used by the band code: they open and close GATT connections, enable
 * notifications, encode and write alert and time payloads, toggle manifest components, schedule
 * and cancel alarm broadcasts, and show toasts. Many helpers log each step twice, to logcat under
 * one tag and through logToFile to a text file on external storage, one timestamped line per call.
 * GATT writes here are only queued, and their outcome arrives later in the caller's
 * BluetoothGattCallback, which is how MiBandAlarmWriter chains its steps.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BleUtils {

    /**
     * Toast most recently shown by showToast; it is kept so the next call can cancel it instead of
     * queuing behind it.
     */
    static Toast lastToast;
    static String logPrefix = "";

    // Подключение к устройству Bluetooth 
    public static BluetoothGatt connectGatt(String tag, BluetoothDevice device, Context ctx, BluetoothGattCallback callback) {
        // autoConnect is false, so this is a single direct connection attempt; all later events go
        // to callback, and a null result is logged and returned to the caller unchanged.
        BluetoothGatt result = device.connectGatt(ctx, false, callback);
        if (result != null) {
            Log.d("XSmartLog", "[" + tag + "] Connect gatt: " + result.toString());
            logToFile("[" + tag + "] Connect gatt: " + result.toString());
        } else {
            Log.d("XSmartLog", "[" + tag + "] Error! Gatt: is null");
            logToFile("[" + tag + "] Error! Gatt: is null");
        }
        return result;
    }

    /**
     * Each byte becomes exactly two lowercase hex digits; masking with 0xff turns a signed byte
     * such as -6 into 250, printed as "fa" rather than as a sign-extended value. An empty array
     * yields an empty string.
     */
    public static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    // Включение уведомлений для указанной характеристики GATT
    static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("XSmartLog", "[Util] EnableNotification");
        logToFile("[Util] EnableNotification");
        // Local registration comes first, because Android only delivers notifications to the
        // callback once it is set; on failure the descriptor is not written at all.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.d("XSmartLog", "[Util] setCharacteristicNotification failed!");
            logToFile("[Util] setCharacteristicNotification failed!");
            return;
        }
        Log.d("XSmartLog", "[Util] setCharacteristicNotification ok!");
        logToFile("[Util] setCharacteristicNotification ok!");
        // The descriptor write is what asks the remote side to start sending; its completion is
        // reported later through onDescriptorWrite, which MiBandAlarmWriter uses to continue its
        // handshake.
        BluetoothGattDescriptor desc = characteristic.getDescriptor(BandUuids.descriptorUuid);
        if (desc == null) {
            Log.d("XSmartLog", "[Util] getDescriptor failed!");
            logToFile("[Util] getDescriptor failed!");
        } else {
            // Indication wins when the characteristic supports both; if it supports neither, the
            // descriptor is written with whatever value it already held.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(desc)) {
                Log.d("XSmartLog", "[Util] writeDescriptor failed!");
                logToFile("[Util] writeDescriptor failed!");
            }
        }
    }

    /**
     * Three-byte payload: the fixed bytes -6 (0xfa) and 1, then icon cut to its low 8 bits, so an
     * icon of 260 is sent as 4.
     */
    public static void sendIconAlert(BluetoothGatt gatt, BluetoothGattCharacteristic alertCharacteristic, int icon) {
        Log.d("XSmartLog", "[Util] Icon alert: icon=" + icon);
        logToFile("[Util] Icon alert: icon=" + icon);
        alertCharacteristic.setValue(new byte[]{-6, 1, (byte) icon});
        gatt.writeCharacteristic(alertCharacteristic);
    }

    /**
     * Six-byte payload: a leading -1 (0xff), then time and offsetTime each as 16-bit
     * little-endian, then num cut to one byte; for example time 300 (0x012c) becomes 0x2c, 0x01,
     * and values above 65535 lose their upper bits.
     */
    public static void sendCustomAlert(BluetoothGatt gatt, BluetoothGattCharacteristic alertCharacteristic, int time, int offsetTime, int num) {
        Log.d("XSmartLog", "[Util] CustomAlert: time=" + time + " offsetTime=" + offsetTime + " num=" + num);
        logToFile("[Util] CustomAlert: time=" + time + " offsetTime=" + offsetTime + " num=" + num);
        alertCharacteristic.setValue(new byte[]{-1, (byte) (time & 0xff), (byte) ((time >> 8) & 0xff), (byte) (offsetTime & 0xff), (byte) ((offsetTime >> 8) & 0xff), (byte) num});
        gatt.writeCharacteristic(alertCharacteristic);
    }

    /**
     * Resolves the string resource and goes through showToast, so it also replaces any toast still
     * on screen.
     */
    public static void showResToast(Context ctx, int res, int duration) {
        showToast(ctx, ctx.getResources().getString(res), duration);
    }

    // Включение компонента Android 
    public static void enableComponent(Context ctx, Class<?> cls) {
        Log.d("XSmartLog", "[Util] EnableComponent");
        logToFile("[Util] EnableComponent");
        ComponentName componentName = new ComponentName(ctx, cls);
        PackageManager pm = ctx.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes;
        // disableComponent reverses the setting.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Schedules one wakeup broadcast to cls at time, given in epoch milliseconds; the formatted
     * timestamp only feeds the log line, and a formatting failure just leaves it empty.
     */
    public static void enableRepeating(Context ctx, Class<?> cls, long time) {
        String ts = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            ts = sdf.format(new Date(time));
        } catch (Exception ex) {
        }
        Log.d("XSmartLog", "[Util] EnableRepeating (" + ts + ")");
        logToFile("[Util] EnableRepeating (" + ts + ")");
        // Request code 0 and flags 0, with an Intent naming only the class, give the same
        // PendingIntent identity that disableRepeating rebuilds, so a later cancel matches it and
        // a new call for the same class replaces the earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, cls), 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The call is chosen by API level: from M, setExactAndAllowWhileIdle fires at the exact
        // time even in Doze; from KitKat, setExact keeps it exact; older systems use set, which is
        // exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    /**
     * Cancelling the previous toast first means rapid calls show only the newest text instead of
     * queuing one after another; lastToast is static, so this spans all callers.
     */
    public static void showToast(Context ctx, String text, int duration) {
        if (lastToast != null) lastToast.cancel();
        lastToast = Toast.makeText(ctx, text, duration);
        lastToast.show();
    }

    /**
     * Opens the file in append mode, writes one line prefixed with the current time as dd.MM.yyyy
     * HH:mm:ss, and closes it again on every call; I/O errors are only printed, never thrown to
     * the caller.
     */
    public static void logToFile(String text) {
        File logFile = new File(Environment.getExternalStorageDirectory() + "/xsmart.txt");
        // A failed createNewFile is not fatal, because the FileWriter below then tries to create
        // the file itself.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(sdf.format(Calendar.getInstance().getTime()) + ": " + text);
                buf.newLine();
            } finally {
                // Closing in finally releases the file even if append throws, and the close also
                // flushes the buffered line.
                buf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Закрытие подключения GATT и очистка ресурсов 
    public static void closeGatt(String tag, BluetoothGatt gatt) {
        // A null gatt is ignored, so callers can pass a field that was never connected or was
        // already cleared.
        if (gatt != null) {
            Log.d("XSmartLog", "[" + tag + "] Close gatt: " + gatt.toString());
            logToFile("[" + tag + "] Close gatt: " + gatt.toString());
            gatt.close();
        }
    }

    /**
     * Queues a zero-length write to characteristic; its result comes back through the caller's
     * GATT callback.
     */
    static void writeEmptyValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(new byte[]{});
        gatt.writeCharacteristic(characteristic);
    }

    // Отключение компонента Android 
    static void disableComponent(Context ctx, Class<?> cls) {
        Log.d("XSmartLog", "[Util] DisableComponent");
        logToFile("[Util] DisableComponent");
        ComponentName componentName = new ComponentName(ctx, cls);
        PackageManager pm = ctx.getPackageManager();
        // Mirror of enableComponent: it marks the component disabled without killing the app.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // Синхронизация времени на Mi Band
    static void syncTime(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Calendar now = Calendar.getInstance();
        // The clock is set back one minute (60000 ms) before encoding, so the band receives a time
        // one minute behind the phone.
        now.setTimeInMillis(now.getTimeInMillis() - 60000);
        short year = (short) now.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1 to send 1 to 12.
        byte month = (byte) (now.get(Calendar.MONTH) + 1);
        byte day = (byte) now.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) now.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) now.get(Calendar.MINUTE);
        byte second = (byte) now.get(Calendar.SECOND);
        // getRawOffset leaves out daylight saving time, so only the standard zone offset is sent.
        int offsetMins = now.getTimeZone().getRawOffset() / 1000 / 60;
        int sign = offsetMins < 0 ? -1 : 1;
        offsetMins = Math.abs(offsetMins);
        // The zone byte counts quarter hours, with the sign applied afterwards: +3:00 is 180
        // minutes, giving 3*4+0 = 12; -5:30 is 330 minutes, giving 5*4+2 = 22, then negated to
        // -22. Minutes that do not fall on a quarter hour are truncated.
        byte zone = (byte) ((offsetMins / 60 * 4) + ((offsetMins % 60) / 15));
        zone *= sign;
        // Ten-byte payload: two leading 1 bytes, the year as 16-bit little-endian, then month,
        // day, hour, minute, second and the zone byte.
        characteristic.setValue(new byte[]{1, 1, (byte) (year & 0xff), (byte) ((year >> 8) & 0xff), month, day, hour, minute, second, zone});
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Rebuilds the PendingIntent exactly as enableRepeating does, so AlarmManager.cancel removes
     * the alarm that was scheduled there for the same class.
     */
    static void disableRepeating(Context ctx, Class<?> cls) {
        Log.d("XSmartLog", "[Util] DisableRepeating");
        logToFile("[Util] DisableRepeating");
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, cls), 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

}
