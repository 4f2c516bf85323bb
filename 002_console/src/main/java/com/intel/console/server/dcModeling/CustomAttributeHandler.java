/*
 * Keeps a class-level cache of all custom attribute definitions, built-in ones included, fetched
 * from DcmStub, and guards changes to them. Every public method is synchronized on the class, and
 * each add, update or remove that reaches DcmStub reloads the whole cache so later reads see the
 * change. Before a change is sent, names are checked case-insensitively against existing
 * attributes and a lazily built set of reserved names, and updates and removals are limited to
 * user-defined attributes.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class CustomAttributeHandler {

    /**
     * Null until the first enumerate call; afterwards replaced only by a fresh full list after a
     * change.
     */
    private static CustomAttributeDef[] allCustomAttributeCache = null;
    private static Set<String> reservedNames = null;

    /**
     * With includeBuildIn true the cached array itself is returned; otherwise a new array holding
     * only user-defined attributes.
     */
    public synchronized static CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuildIn) throws ConsoleStubException {
        if (allCustomAttributeCache == null) {
            allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
        }

        if (includeBuildIn) {
            return allCustomAttributeCache;
        } else {
            return Arrays.stream(allCustomAttributeCache).filter(attr -> !attr.isBuildIn()).toArray(CustomAttributeDef[]::new);
        }
    }

    public synchronized static void addCustomAttribute(String name,
                                                       CustomAttributeType type) throws ConsoleStubException, ConsoleIllegalArgumentException {
        // -1 is passed as the id to skip, so the new name is compared with every existing
        // attribute whose id is not -1.
        checkDuplicateCustomAttribute(-1, name);
        DcmStub.addCustomAttribute(name, type);
        allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
    }

    public synchronized static void updateCustomAttribute(int id, String name) throws ConsoleStubException, ConsoleIllegalArgumentException {
        // The id must belong to a user-defined attribute, so built-in ones cannot be renamed; the
        // duplicate check then skips this id, which lets an attribute keep its name or change only
        // its case, such as Rack to RACK.
        checkCustomAttributeIdForUpdate(id);
        checkDuplicateCustomAttribute(id, name);
        DcmStub.updateCustomAttribute(id, name);
        allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
    }

    /**
     * Unknown ids and ids of built-in attributes are dropped; if none remain, DcmStub is not
     * called and the cache is not reloaded.
     */
    public synchronized static void removeCustomAttribute(int[] ids) throws ConsoleStubException {
        int[] idsToRemove = getExistedCustomAttributeIdsForRemove(ids);
        if (idsToRemove.length > 0) {
            DcmStub.removeCustomAttribute(idsToRemove);
            allCustomAttributeCache = DcmStub.enumerateCustomAttributes(true);
        }
    }

    private static void checkDuplicateCustomAttribute(int id,
                                                      String name) throws ConsoleStubException, ConsoleIllegalArgumentException {
        // This nested call to a synchronized method works because the class monitor is reentrant.
        CustomAttributeDef[] allAttributes = CustomAttributeHandler.enumerateCustomAttributes(true);
        CustomAttributeDef duplicate = Arrays
            .stream(allAttributes)
            .filter(attr -> attr.getId() != id)
            .filter(attr -> attr.getName().equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);
        if (duplicate != null) {
            throw new ConsoleIllegalArgumentException(
                String.format(
                    ConsoleResource.getMessage(duplicate.isBuildIn() ? "CUSTOM_ATTR_ERROR_1" : "CUSTOM_ATTR_ERROR_2"),
                    duplicate.getName()),
                ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }

        // Built once from the constant names of EntityProperty and ExcelImporter.TABLE_HEADER,
        // lowercased with Locale.US so the result does not depend on the server's default locale.
        if (reservedNames == null) {
            reservedNames = Arrays.stream(EntityProperty.values())
                    .map(Enum::name)
                    .map((p) -> p.toLowerCase(Locale.US))
                    .collect(Collectors.toSet());
            reservedNames.addAll(
                Arrays.stream(ExcelImporter.TABLE_HEADER.values())
                    .map(Enum::name)
                    .map((p) -> p.toLowerCase(Locale.US))
                    .collect(Collectors.toSet()));
        }

        // Runs after the duplicate test, so a name clashing with an existing attribute reports
        // that clash first.
        if (reservedNames.contains(name.toLowerCase(Locale.US))) {
            throw new ConsoleIllegalArgumentException(
                String.format(
                    ConsoleResource.getMessage("CUSTOM_ATTR_ERROR_4"),
                    name),
                ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }
    }

    private static void checkCustomAttributeIdForUpdate(int id) throws ConsoleIllegalArgumentException, ConsoleStubException {
        CustomAttributeDef[] userAttributes = CustomAttributeHandler.enumerateCustomAttributes(false);
        boolean found = Arrays.stream(userAttributes)
            .anyMatch(attr -> attr.getId() == id);
        if (found == false) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("CUSTOM_ATTR_ERROR_3"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }
    }

    /**
     * Keeps requested ids that match user-defined attributes, in their original order and with
     * repeats; ids {3, 7, 99} with user attributes 3 and 7 give {3, 7}.
     */
    private static int[] getExistedCustomAttributeIdsForRemove(int[] ids) throws ConsoleStubException {
        CustomAttributeDef[] userAttributes = CustomAttributeHandler.enumerateCustomAttributes(false);
        Set<Integer> userAttributeSet = Arrays.stream(userAttributes).map(CustomAttributeDef::getId).collect(Collectors.toSet());
        return Arrays.stream(ids).filter(id -> userAttributeSet.contains(id)).toArray();
    }
}
