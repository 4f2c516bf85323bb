/*
 * Compares two records by reading one accessor's value from each through CriteriaObjHandler,
 * ranking the two values in compareValues, then flipping the sign when the order is descending.
 */
package com.intel.console.server.infrastructure.datamanagement;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders records by the value one accessor returns: strings ignoring case, other comparable
 * values naturally, and records without a value first.
 */
public class RecordComparator implements Comparator<Object> {

    private final Method accessor;
    private final boolean ascending;

    public RecordComparator(Method accessor, boolean ascending) {
        this.accessor = accessor;
        this.ascending = ascending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = compareValues(CriteriaObjHandler.getValue(accessor, o1), CriteriaObjHandler.getValue(accessor, o2));
        // Negating the result also moves records without a value to the end in descending order.
        return ascending ? result : -result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            // Both null gives 0, only v1 null gives -1, and only v2 null gives 1.
            return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
        }
        if (v1 instanceof String && v2 instanceof String) {
            return ((String) v1).compareToIgnoreCase((String) v2);
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
        }
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
            return ((Comparable) v1).compareTo(v2);
        }
        // Values of unrelated types, such as a Date and a Boolean, are compared by their text
        // forms.
        return String.valueOf(v1).compareToIgnoreCase(String.valueOf(v2));
    }
}
