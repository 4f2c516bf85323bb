package com.intel.console.server.infrastructure.datamanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * How a bean class is stored in a table: the table, its unique column, and the bean members
 * stored in the columns of the same index.
 */
public class ClassTableMapping {

    /** unique column of the table; rows of equal sort values keep this column's order */
    public String uid;

    /** table name, unquoted */
    public String tName;

    public List<String> tableColumns = new ArrayList<String>();

    public List<String> classMembers = new ArrayList<String>();

    String getColumn(String classMember) {
        int index = classMembers.indexOf(classMember);
        return index < 0 ? null : tableColumns.get(index);
    }
}
