package unnamed;

import java.util.UUID;

public class BandUuids {
    // Различные UUID 
    static UUID descriptorUuid = UUID.fromString("");
    public static UUID mainServiceUuid = UUID.fromString("");
    public static UUID alarmServiceUuid = UUID.fromString("");
    public static UUID batteryServiceUuid = UUID.fromString("");
    public static UUID authCharacteristicUuid = UUID.fromString("");
    static UUID chunkedTransferUuid = UUID.fromString("");
    public static UUID firmwareUuid = UUID.fromString("");
    static UUID userInfoUuid = UUID.fromString("");
    public static UUID controlPointUuid = UUID.fromString("");
    static UUID heartRateUuid = UUID.fromString("");
    static UUID pairingUuid = UUID.fromString("");
    public static UUID notifyUuid = UUID.fromString("");
    public static UUID statusUuid = UUID.fromString("");
    public static UUID vibrationUuid = UUID.fromString("");
}
