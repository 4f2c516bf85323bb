package com.intel.console.server.event.emailGroup;

/**
 * How events are grouped into one mail; EmailGroupConfig.groupBy holds the constant's name.
 */
public enum EmailGroupBy {
    All, Entity, Event_Type, Entity_Event_Type
}
