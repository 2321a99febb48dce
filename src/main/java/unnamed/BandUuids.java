package unnamed;

import java.util.UUID;

public class BandUuids {
    // Различные UUID 
    static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID mainServiceUuid = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static UUID alarmServiceUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static UUID batteryServiceUuid = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static UUID authCharacteristicUuid = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb");
    static UUID chunkedTransferUuid = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
    public static UUID firmwareUuid = UUID.fromString("0000ff0c-0000-1000-8000-00805f9b34fb");
    static UUID userInfoUuid = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    public static UUID controlPointUuid = UUID.fromString("00000003-0000-3512-2118-0009af100700");
    static UUID heartRateUuid = UUID.fromString("00000004-0000-3512-2118-0009af100700");
    static UUID pairingUuid = UUID.fromString("00000005-0000-3512-2118-0009af100700");
    public static UUID notifyUuid = UUID.fromString("00000006-0000-3512-2118-0009af100700");
    public static UUID statusUuid = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
    public static UUID vibrationUuid = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
}
