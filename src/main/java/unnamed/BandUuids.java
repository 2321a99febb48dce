/*
 * Holds the Bluetooth UUIDs the band code looks up: descriptorUuid is the descriptor
 * BleUtils.enableNotification writes to switch on notifications or indications, and
 * mainServiceUuid is the service that holds the control point and user-info characteristics.
 */
package unnamed;

import java.util.UUID;

public class BandUuids {
    // Различные UUID 
    static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit short values placed on the
     * standard Bluetooth base UUID.
     */
    public static UUID mainServiceUuid = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static UUID immediateAlertServiceUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static UUID alertLevelUuid = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static UUID controlPointUuid = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb");
    static UUID activityDataUuid = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
    public static UUID batteryUuid = UUID.fromString("0000ff0c-0000-1000-8000-00805f9b34fb");
    static UUID userInfoUuid = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    /**
     * This second control point sits under a different base UUID; MiBandAlarmWriter falls back to
     * it when controlPointUuid is absent, and then authenticates through notifications instead of
     * a user-info read.
     */
    public static UUID controlPoint2Uuid = UUID.fromString("00000003-0000-3512-2118-0009af100700");
    static UUID activityControlPoint2Uuid = UUID.fromString("00000004-0000-3512-2118-0009af100700");
    static UUID activityData2Uuid = UUID.fromString("00000005-0000-3512-2118-0009af100700");
    public static UUID battery2Uuid = UUID.fromString("00000006-0000-3512-2118-0009af100700");
    public static UUID newAlertUuid = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    public static UUID alertNotificationServiceUuid = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
}
