/*
 * Holds the fallback for every alarm and XSmart setting, so a slot or option that was never stored
 * still has a defined value; the start screen shows an unconfigured slot as 07:00, Normal.
 */
package unnamed;

// Значения по умолчанию для настроек "Settings"
public class AlarmDefaults {
    // Будильники
    public static final boolean DEFAULT_ENABLED = false;
    public static final boolean DEFAULT_SMART = false;
    public static final boolean DEFAULT_XSMART = false;
    /**
     * Applies to each weekday flag, so a day that was never stored counts as on.
     */
    public static final boolean DEFAULT_DAY = true;
    public static final int DEFAULT_HOUR = 7;
    public static final int DEFAULT_MINUTE = 0;
    // Valid for BluetoothAdapter.checkBluetoothAddress, but no band's
    public static final String DEFAULT_ADDRESS = "00:00:00:00:00:00";

    // XSmart
    public static final int DEFAULT_SMART_TIME = 30;
    public static final int DEFAULT_ACTIVITY_LEVEL = 10;
    /**
     * Together with the pause and count below, a band told to vibrate with no stored pattern gets
     * 500, 300 and 10, as XSmartTest expects.
     */
    public static final int DEFAULT_VIBRATION_DURATION = 500;
    public static final int DEFAULT_VIBRATION_PAUSE = 300;
    public static final int DEFAULT_VIBRATION_TIMES = 10;
    public static final int DEFAULT_VIBRATION_ICON = 0;
    public static final boolean DEFAULT_USE_ALARM_SOUND = true;
    public static final boolean DEFAULT_SHOW_NOTIFICATION = true;
    public static final boolean DEFAULT_DISABLE_BT_WAKEUP = false;
    // Pro is stored as twice this value
    public static final int DEFAULT_VIBRATION_FREQUENCY = 1;
    // No alarm time: no real alarm has it
    public static final long DEFAULT_ALARM_TIME = -1;
    public static final boolean DEFAULT_XSMART_NEED_TO_START = false;
}
