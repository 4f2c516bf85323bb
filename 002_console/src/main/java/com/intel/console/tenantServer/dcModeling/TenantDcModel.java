package com.intel.console.tenantServer.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;

public class TenantDcModel {

    public static Device[] FilterTenantDevice (Device[] directDevicesInGroup, JobContext context) {
        Device[] deviceList = directDevicesInGroup;
        String ownerTag = "ownerid" + "\u2800" + String.format("%d", context.userId);
        // Devices with null customized info are dropped, and the result is a new array, so the
        // caller's array is left as it was.
        deviceList = Arrays.stream(deviceList).filter(s -> (s.getCustomizedInfo() != null) && hasOwnerTag(s.getCustomizedInfo(), ownerTag)).toArray(Device[]::new);
        return deviceList;
    }

    public static void checkOwnerId(int entityId, int userId) throws ConsoleStubException, ConsoleAuthCheckException {
        String customizedInfo = null;
        EntityType entityType= null;

        // Any failure, including a property fetch error or an entity type name that
        // EntityType.valueOf rejects, turns into the same privilege error, so every denial looks
        // alike to callers.
        try {
            Property[] entityProp = DcmStub.getEntityProperties(entityId);
            customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
            entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        }catch (Exception e) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
        }
        if (entityType == null) {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
        }
        // The separator must match the one used when the tag was written, or an owner of a node
        // would be refused.
        String fieldSeparator = (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) ? "\u2800" : ":";
        String ownerTag = "ownerid" + fieldSeparator + String.format("%d", userId);

        // The method returns normally only on a match, so callers treat its return as permission
        // granted.
        if (customizedInfo != null && hasOwnerTag(customizedInfo, ownerTag)) {
            return ;
        }else {
            throw new ConsoleAuthCheckException(ConsoleResource.getMessage("insufficient_privilege"), -1895890943);
        }
    }

    /**
     * Returns -1 when the info is missing, has no prefix, holds a non-numeric id, or when any step
     * throws.
     */
    public static int getOwnerId(int entityId) throws ConsoleStubException {
        String customizedInfo = null;
        EntityType entityType= null;

        try {
            Property[] entityProp = DcmStub.getEntityProperties(entityId);
            customizedInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProp);
            entityType = EntityType.valueOf(DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            if (entityType == null || customizedInfo == null) {
                return -1;
            }
            String fieldSeparator = (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) ?
                    "\u2800" : ":";
            String prefix = "ownerid" + fieldSeparator;
            // Only the first occurrence of the prefix is read, unlike hasOwnerTag, which scans all
            // of them.
            int indexStart = customizedInfo.indexOf(prefix);
            if (indexStart == -1) {
                return -1;
            }
            indexStart += prefix.length();
            String res = customizedInfo.substring(indexStart);
            // the owner id value ends at the next field terminator, if any
            int indexEnd = res.indexOf("\u28ff");
            if (indexEnd != -1) {
                res = res.substring(0, indexEnd);
            }
            return Integer.valueOf(res.trim());
        }catch(Exception e) {
            return -1;
        }
    }

    public static Entity[] FilterTenantGroup (Entity[] directDevicesInGroup, JobContext context) {
        Entity[] deviceList = directDevicesInGroup;
        final int userId = context.userId;
        // Group tags always use ":", whatever the entity type.
        String ownerTag = "ownerid" + ":" + String.format("%d", userId);
        deviceList = Arrays.stream(deviceList).filter(s -> (s.getCustomizedInfo() != null) && hasOwnerTag(s.getCustomizedInfo(), ownerTag)).toArray(Entity[]::new);
        return deviceList;
    }

    /** Whether the customized info holds the owner tag with exactly its id, not a longer one. */
    public static boolean hasOwnerTag(String info, String ownerTag) {
        for (int i = info.indexOf(ownerTag); i != -1; i = info.indexOf(ownerTag, i + 1)) {
            String rest = info.substring(i + ownerTag.length());
            // the owner id value ends at the next field terminator, if any
            int end = rest.indexOf("\u28ff");
            // Trimming lets blanks before the terminator still count as an exact id.
            if ((end != -1 ? rest.substring(0, end) : rest).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
