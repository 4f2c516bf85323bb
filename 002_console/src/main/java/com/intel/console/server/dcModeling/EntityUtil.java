package com.intel.console.server.dcModeling;

import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

/**
 * Helpers over the property arrays the management server returns for an entity.
 */
public class EntityUtil {

    /**
     * The property's value, "" when the array has none (as DcModel.getPropertyValue).
     */
    public static String getEntityProperty(Property[] props, EntityProperty name) {
        return DcModel.getPropertyValue(name, props);
    }
}
