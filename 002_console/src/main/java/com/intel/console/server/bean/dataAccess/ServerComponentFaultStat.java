/*
 * Pairs a component name with a count and orders instances by that name, so arrays or lists of
 * them sort by component name.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class ServerComponentFaultStat extends BaseBean implements Comparable<ServerComponentFaultStat> {

    private static final long serialVersionUID = -748425662952578681L;

    private int number;
    private String componentName;

    public ServerComponentFaultStat(String componentName, int number) {
        this.componentName = componentName;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Only the count can change after construction; the name used for ordering stays fixed.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Orders the statistics by component name.
     */
    @Override
    public int compareTo(ServerComponentFaultStat other) {
        // String.compareTo is case-sensitive and compares character codes, so "Fan" sorts before
        // "fan". The count plays no part, and a null name on either side throws
        // NullPointerException.
        return componentName.compareTo(other.componentName);
    }
}
