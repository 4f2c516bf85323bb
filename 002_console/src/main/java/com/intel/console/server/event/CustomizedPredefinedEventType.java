/*
 * Custom event types, each carrying a numeric value and a flag for whether the event bubbles; the
 * constructors fill in -1 and false for whatever is left out.
 */
package com.intel.console.server.event;

public enum
        CustomizedPredefinedEventType {
    DEVICES_WITHOUT_PWR_MONITORING(101, true),
    ;

    private boolean bubbleEvent;
    private int _value;

    public boolean isBubbleEvent() {
        return bubbleEvent;
    }

    public int get_value() {
        return _value;
    }

    /**
     * Changes the shared enum constant for every user, so value() and get_value() return whatever
     * was last set.
     */
    public void set_value(int _value) {
        this._value = _value;
    }

    CustomizedPredefinedEventType() {
        this(-1, false);
    }

    CustomizedPredefinedEventType(int value) {
        this(value, false);
    }

    CustomizedPredefinedEventType(boolean bubbleEvent) {
        this(-1, bubbleEvent);
    }

    CustomizedPredefinedEventType(int value, boolean bubbleEvent) {
        _value = value;
        this.bubbleEvent = bubbleEvent;
    }

    public int value() {
        return _value;
    }
}
