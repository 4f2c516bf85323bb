package com.intel.console.server.bean.event;

import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

/**
 * The severity of an event; value is the number stored with the event.
 */
public enum EventSeverity {
    Custom(0),
    Critical(1),
    Error(2),
    Warning(3),
    Informative(4);

    private final int value;

    EventSeverity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static EventSeverity valueOf(int value) throws ConsoleIllegalArgumentException {
        for (EventSeverity s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        throw new ConsoleIllegalArgumentException("Unknown event severity " + value, -1);
    }

    /**
     * The severity of a management-server severity level of the same name; Informative for any
     * other level.
     */
    public static EventSeverity covertFromSDK(SeverityLevel level) {
        for (EventSeverity s : values()) {
            if (s.name().equalsIgnoreCase(level.name())) {
                return s;
            }
        }
        return Informative;
    }
}
