package com.intel.console.server.dcModeling;

/**
 * The path of an entity from its root down: the ids, the names, the names joined into one
 * string, and the name of the nearest rack on it.
 */
public class EntityFullPath {
    public String pathString;
    public Integer[] entityPath;
    public String[] entityNamePath;
    public String rackName;
}
