package com.intel.console.server.configuration.validator;

/**
 * Who may see a configuration property: a write-only property (a password) is masked when the
 * configuration is dumped.
 */
public class PropertyValidator {

    public enum AccessRight {
        READ_WRITE, WRITE_ONLY
    }

    private final AccessRight accessRight;

    public PropertyValidator(AccessRight accessRight) {
        this.accessRight = accessRight;
    }

    public AccessRight getAccessRight() {
        return accessRight;
    }
}
