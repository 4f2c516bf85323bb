package com.intel.console.server.dcModeling;

/**
 * The path of an entity from its root down: the ids, the names and the names joined into one
 * string.
 */
public class EntityFullPath {
    public String pathString;
    public Integer[] entityPath;
    public String[] entityNamePath;
}
