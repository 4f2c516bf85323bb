package com.intel.console.server.dcModeling;

/**
 * The kinds of general tasks; value is the kind in GeneralTaskInfo.taskType and in requests.
 */
public enum GeneralTaskType {
    Discovery_Task(0),
    Import_Task(1);

    public int value;

    GeneralTaskType(int v) {
        value = v;
    }

    /**
     * @return the kind with the given value, or null for any other value
     */
    public static GeneralTaskType getType(int value) {
        for (GeneralTaskType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
