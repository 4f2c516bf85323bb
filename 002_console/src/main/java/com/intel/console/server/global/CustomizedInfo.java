package com.intel.console.server.global;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields an entity keeps in its CUSTOMIZED_INFO property (grid size, PUE, weight, tenant
 * owner, ...), stored as one string: name, field separator, value, then the couple separator
 * before the next name/value couple.
 */
public class CustomizedInfo {

    private static final String DEFAULT_COUPLE_SEPARATOR = "\u28FF";
    private static final String DEFAULT_FIELD_SEPARATOR = ":";

    private final String coupleSeparator;
    private final String fieldSeparator;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * Reads info written with the default separators; null or "" is no field.
     */
    public CustomizedInfo(String info) {
        this(info, DEFAULT_COUPLE_SEPARATOR, DEFAULT_FIELD_SEPARATOR);
    }

    public CustomizedInfo(String info, String coupleSeparator, String fieldSeparator) {
        this.coupleSeparator = coupleSeparator;
        this.fieldSeparator = fieldSeparator;
        if (info == null) {
            return;
        }
        int start = 0;
        while (start < info.length()) {
            int end = info.indexOf(coupleSeparator, start);
            if (end < 0) {
                end = info.length();
            }
            String couple = info.substring(start, end);
            int split = couple.indexOf(fieldSeparator);
            if (split > 0) {
                SetValue(couple.substring(0, split), couple.substring(split + fieldSeparator.length()));
            }
            start = end + coupleSeparator.length();
        }
    }

    /**
     * The value of field; "" (the literal) when the field is absent or empty.
     */
    public String GetValue(String field) {
        String value = fields.get(field);
        return value == null ? "" : value;
    }

    public void SetValue(String field, String value) {
        fields.put(field, value == null || value.isEmpty() ? "" : value);
    }

    /**
     * Sets every field of other over this info's; fields other has not are kept.
     */
    public void SetValue(CustomizedInfo other) {
        fields.putAll(other.fields);
    }

    public boolean hasField(String field) {
        return fields.containsKey(field);
    }

    public void removeField(String field) {
        fields.remove(field);
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (info.length() > 0) {
                info.append(coupleSeparator);
            }
            info.append(field.getKey()).append(fieldSeparator).append(field.getValue());
        }
        return info.toString();
    }
}
