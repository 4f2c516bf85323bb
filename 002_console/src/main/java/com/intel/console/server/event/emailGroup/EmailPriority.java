package com.intel.console.server.event.emailGroup;

/**
 * The priority of a mail: HIGH when it reports a faulty component.
 */
public enum EmailPriority {
    HIGH, NORMAL
}
