package com.intel.console.server.global;

/**
 * The console's device types, each with the name the console shows and reads (e.g. "Unmanaged
 * chassis").
 */
public enum DeviceType {
    Server("Server"),
    Blade("Blade"),
    Chassis("Chassis"),
    Enclosure("Enclosure"),
    PDU("PDU"),
    UPS("UPS"),
    Network_device("Network device"),
    Storage_device("Storage device"),
    Unmanaged_server("Unmanaged server"),
    Unmanaged_chassis("Unmanaged chassis"),
    Unmanaged_network_device("Unmanaged network device"),
    Unmanaged_storage_device("Unmanaged storage device"),
    Unsupported("Unsupported"),
    Unknown("Unknown");

    private final String strVal;

    DeviceType(String strVal) {
        this.strVal = strVal;
    }

    public String getStrVal() {
        return strVal;
    }

    /**
     * The type whose shown name or constant name equals the text, case ignored; Unknown for any
     * other text or null.
     */
    public static DeviceType getEnumType(String type) {
        if (type != null) {
            for (DeviceType t : values()) {
                if (t.strVal.equalsIgnoreCase(type.trim()) || t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return Unknown;
    }

    public static String getLocalString(DeviceType type) {
        return type.getStrVal();
    }

    public static String getLocalString(String type) {
        return getLocalString(getEnumType(type));
    }
}
