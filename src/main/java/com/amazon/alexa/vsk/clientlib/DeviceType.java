package com.amazon.alexa.vsk.clientlib;

/**
 * Fire TV devices by their device code (Build.DEVICE), each with the device type name sent to the
 * Alexa service.
 */
enum DeviceType {
    SLOANE("sloane", "Fire TV (2nd Gen)"),
    TANK("tank", "Fire TV Stick (2nd Gen)"),
    MANTIS("mantis", "Fire TV Stick 4K"),
    RAVEN("raven", "Fire TV Cube (2nd Gen)"),
    SHELDON("sheldon", "Fire TV Stick (3rd Gen)"),
    KARA("kara", "Fire TV Stick 4K Max"),
    GAZELLE("gazelle", "Fire TV Cube (3rd Gen)");

    private final String deviceCode;
    private final String deviceTypeName;

    DeviceType(String deviceCode, String deviceTypeName) {
        this.deviceCode = deviceCode;
        this.deviceTypeName = deviceTypeName;
    }

    String getDeviceTypeName() {
        return deviceTypeName;
    }

    /**
     * Returns null for a device code no entry has.
     */
    static DeviceType fromString(String deviceCode) {
        for (DeviceType deviceType : values()) {
            if (deviceType.deviceCode.equals(deviceCode)) {
                return deviceType;
            }
        }
        return null;
    }
}
