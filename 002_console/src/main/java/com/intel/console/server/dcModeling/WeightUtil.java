/*
 * Computes used weight and weight capacity for data-center entities, using values kept in each
 * entity's customized info. getStatistics is the entry point: it sums per-data-center results for
 * the aggregate ids, or fetches one entity's properties and the weight unit setting and delegates.
 * Used weight adds up descendant enclosure and node weights, the entity's own misc weight and, for
 * group types, the weight and misc weight of descendant racks. Capacity is taken from an explicit
 * value, from a rack default table indexed by rack height, or as the sum of child capacities down
 * the data center, room, row, rack chain. A value of -1.0 marks a missing value or a failed
 * capacity calculation, and callers drop values that are not positive before summing.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.ToDoubleFunction;

public class WeightUtil {

    /**
     * Field keys inside a customized info string; each WeightDataType constant maps to one of
     * these keys.
     */
    public static final String CI_WEIGHT = "weight";
    public static final String CI_MISC_WEIGHT = "miscweight";
    public static final String CI_WEIGHT_CAPACITY = "weightcap";

    /**
     * Default rack capacity indexed by rack height in U, from 0U to 48U; getWeightCapacity clamps
     * taller racks to the last entry.
     */
    private static final double[] DEFAULT_RACK_WEIGHT_CAPACITY_KG = new double[]{
            0.0/*0U*/, 100.0/*1U*/, 100.0/*2U*/, 100.0/*3U*/, 100.0/*4U*/, 100.0/*5U*/, 100.0/*6U*/,
            100.0/*7U*/, 200.0/*8U*/, 200.0/*9U*/, 200.0/*10U*/, 300.0/*11U*/, 300.0/*12U*/, 300.0/*13U*/,
            400.0/*14U*/, 400.0/*15U*/, 400.0/*16U*/, 500.0/*17U*/, 500.0/*18U*/, 500.0/*19U*/, 500.0/*20U*/,
            600.0/*21U*/, 600.0/*22U*/, 600.0/*23U*/, 700.0/*24U*/, 700.0/*25U*/, 700.0/*26U*/, 800.0/*27U*/,
            800.0/*28U*/, 800.0/*29U*/, 900.0/*30U*/, 900.0/*31U*/, 900.0/*32U*/, 900.0/*33U*/, 1000.0/*34U*/,
            1000.0/*35U*/, 1000.0/*36U*/, 1100.0/*37U*/, 1100.0/*38U*/, 1100.0/*39U*/, 1200.0/*40U*/,
            1200.0/*41U*/, 1200.0/*42U*/, 1300.0/*43U*/, 1300.0/*44U*/, 1300.0/*45U*/, 1300.0/*46U*/,
            1400.0/*47U*/, 1400.0/*48U*/
    };

    /**
     * Chosen when the weight unit setting is "1"; the static block below divides every entry by
     * the conversion rate, so lookups return the pound figures converted to kilograms.
     */
    private static final double[] DEFAULT_RACK_WEIGHT_CAPACITY_LB = new double[]{
            0.0/*0U*/, 200.0/*1U*/, 200.0/*2U*/, 200.0/*3U*/, 200.0/*4U*/, 200.0/*5U*/, 200.0/*6U*/,
            300.0/*7U*/, 300.0/*8U*/, 400.0/*9U*/, 500.0/*10U*/, 500.0/*11U*/, 600.0/*12U*/, 700.0/*13U*/,
            700.0/*14U*/, 800.0/*15U*/, 900.0/*16U*/, 900.0/*17U*/, 1000.0/*18U*/, 1100.0/*19U*/, 1100.0/*20U*/,
            1200.0/*21U*/, 1300.0/*22U*/, 1400.0/*23U*/, 1400.0/*24U*/, 1500.0/*25U*/, 1600.0/*26U*/,
            1600.0/*27U*/, 1700.0/*28U*/, 1800.0/*29U*/, 1800.0/*30U*/, 1900.0/*31U*/, 2000.0/*32U*/,
            2000.0/*33U*/, 2100.0/*34U*/, 2200.0/*35U*/, 2200.0/*36U*/, 2300.0/*37U*/, 2400.0/*38U*/,
            2400.0/*39U*/, 2500.0/*40U*/, 2600.0/*41U*/, 2600.0/*42U*/, 2700.0/*43U*/, 2800.0/*44U*/,
            2800.0/*45U*/, 2900.0/*46U*/, 3000.0/*47U*/, 3000.0/*48U*/
    };

    static {
        // update the default rack weight capacity lb with conversion rate.
        for (int i = 0; i < DEFAULT_RACK_WEIGHT_CAPACITY_LB.length; ++i) {
            // Runs once at class load, so the array holds converted values before any lookup can
            // read it.
            DEFAULT_RACK_WEIGHT_CAPACITY_LB[i] /= 2.204622622;
        }
    }

    public enum WeightDataType {
        WEIGHT(CI_WEIGHT),
        MISC_WEIGHT(CI_MISC_WEIGHT),
        WEIGHT_CAPACITY(CI_WEIGHT_CAPACITY);

        /**
         * Customized info key that getters and setCustomInfo read and write for this kind of
         * weight.
         */
        final String customInfoField;

        WeightDataType(String customInfoField) {
            this.customInfoField = customInfoField;
        }
    }

    /**
     * Mutable pair of used weight and capacity returned by getStatistics; the aggregate path adds
     * only the positive values of each data center's pair.
     */
    public static class WeightStatistics {
        private double used;
        private double capacity;

        public WeightStatistics(double used, double capacity) {
            this.used = used;
            this.capacity = capacity;
        }

        public double getCapacity() {
            return capacity;
        }

        public void setCapacity(double capacity) {
            this.capacity = capacity;
        }

        public double getUsed() {
            return used;
        }

        public void setUsed(double used) {
            this.used = used;
        }

    }

    public static void setCustomInfo(CustomizedInfo ci, WeightDataType weightDataType, double value) {
        // Stores the value as Java's decimal text for a double, e.g. 12.5 becomes "12.5", which
        // Double.parseDouble in the getters reads back.
        ci.SetValue(weightDataType.customInfoField, "" + value);
    }

    public static double getWeightCapacity(EntityType entityType, CustomizedInfo ci, Property[] ps, String weightUnitConf) {
        String value = ci.GetValue(WeightDataType.WEIGHT_CAPACITY.customInfoField);

        // Stays -1.0 when no explicit capacity is stored; a non-rack entity then returns -1.0 from
        // the last line.
        double doubleValue = -1.0;
        if (!value.isEmpty()) {
            doubleValue = Double.parseDouble(value);
            // An explicit value, even a negative one, is final for non-rack entities; a rack goes
            // on to the default lookup only when its explicit value is negative.
            if (entityType != EntityType.RACK) {
                return doubleValue;
            }
        }

        // A rack with no explicit capacity or a negative one falls back to the defaults; a rack
        // with an explicit value of zero or more skips this block and returns it.
        if ((doubleValue < 0.0) && (entityType == EntityType.RACK)) {
            String rackType = ci.GetValue("rackType");
            if ("1".equals(rackType)) {
                // no weight capacity limit for this rack type
                return -1.0;
            }
            // A rack added with no space has no dimension property and counts as 0U. This throws
            // NumberFormatException if the dimension property is not an integer.
            String space = DcModel.getPropertyValue(EntityProperty.DIMENSION, ps);
            // A rack with no dimension property counts as 0U; a non-integer value throws
            // NumberFormatException out of this method.
            int dimension = space.isEmpty() ? 0 : Integer.parseInt(space);
            double[] defaultWeightList = ("1".equals(weightUnitConf) ?
                    DEFAULT_RACK_WEIGHT_CAPACITY_LB :
                    DEFAULT_RACK_WEIGHT_CAPACITY_KG);
            // Example with the kilogram table: 42U gives 1200.0, and 60U is clamped to index 48
            // and gives 1400.0.
            if (dimension >= 0) {
                // check index out of boundary
                return defaultWeightList[Math.min(defaultWeightList.length - 1, dimension)];
            } else {
                // A negative height reads the 0U entry, which is 0.0.
                return defaultWeightList[0];
            }
        }

        return doubleValue;
    }

    public static double getWeight(CustomizedInfo ci) {
        String value = ci.GetValue(WeightDataType.WEIGHT.customInfoField);
        // Returns -1.0 when no weight is stored; non-numeric text throws NumberFormatException.
        return value.isEmpty() ? -1.0 : Double.parseDouble(value);
    }

    public static double getMiscWeight(CustomizedInfo ci) {
        String value = ci.GetValue(WeightDataType.MISC_WEIGHT.customInfoField);
        // Same -1.0 for a missing value as getWeight, so callers add the misc weight only when it
        // is positive.
        return value.isEmpty() ? -1.0 : Double.parseDouble(value);
    }

    public static WeightStatistics getStatistics(int entityId, EntityType entityType) throws ConsoleStubException {

        // Ids 0 and -1 are treated as the whole set; each enumerated id is computed on its own and
        // the totals are summed.
        if (entityId == 0 || entityId == -1) {
            // sum up all DC's calc result if entityId is "ALL DCs"
            double used = 0.00;
            double capacity = 0.00;
            for (int dcId : DcmStub.enumerateEntities(entityId, entityType)) {
                WeightStatistics dcStatistics = getStatistics(dcId, entityType);
                // Non-positive results are clamped to zero, so a -1.0 capacity from a failed or
                // unlimited data center does not lower the total.
                used += dcStatistics.getUsed() > 0 ? dcStatistics.getUsed() : 0;
                capacity += dcStatistics.getCapacity() > 0 ? dcStatistics.getCapacity() : 0;
            }
            return new WeightStatistics(used, capacity);
        } else {
            // calc for single entity
            Property[] ps = DcmStub.getEntityProperties(entityId);
            String weightUnitConf = DataAccessUtil.getWeightUnitConf();
            // The overload below takes the properties and unit setting as arguments, so a caller
            // that already holds them skips these two lookups.
            return getStatistics(entityId, entityType, ps, weightUnitConf);
        }
    }

    public static WeightStatistics getStatistics(int entityId, EntityType entityType, Property[] entityProperty, String weightUnitConf) throws ConsoleStubException {

        // Nodes and enclosures always report zero used weight and zero capacity.
        if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
            return new WeightStatistics(0, 0);
        }

        double used = calculateUsedWeight(entityId, entityType, entityProperty);

        // capacity
        double capacity = calculateWeightCapacity(entityId, entityType, weightUnitConf);
        return new WeightStatistics(used, capacity);
    }

    private static double calculateUsedWeight(int entityId, EntityType entityType, Property[] entityProperty) throws ConsoleStubException {
        //used include
        //1. child enclosure weight
        //2. child node weight
        //3. self misc weight
        //4. if entityTyp is dc, room or row, then add all child entity's weight together(all inline items)

        double used = 0.0;
        // Recursive lookup, so enclosures at any depth below the entity count, not just direct
        // children.
        EntityDetailedInfo[] entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.ENCLOSURE, EntityProperty.CUSTOMIZED_INFO);
        used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.ENCLOSURE, WeightDataType.WEIGHT)).sum();

        entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.NODE, EntityProperty.CUSTOMIZED_INFO);
        used += Arrays.stream((entityInfo)).mapToDouble(entityDetailInfo2WeightMapper(EntityType.NODE, WeightDataType.WEIGHT)).sum();

        // The entity's own misc weight is read from the passed properties; a missing or
        // non-positive value adds nothing.
        CustomizedInfo ci = new CustomizedInfo(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityProperty));
        double miscWeight = getMiscWeight(ci);
        if (miscWeight > 0) {
            used += miscWeight;
        }

        // For a rack, only its enclosures, nodes and misc weight count; for these group types,
        // each descendant rack's own weight and misc weight are added as well.
        if (entityType == EntityType.DATACENTER || entityType == EntityType.ROOM || entityType == EntityType.ROW) {
            // add all child entity's weight together(all inline items)
            entityInfo = DcmStub.getEntityPropertyRecursively(entityId, EntityType.RACK, EntityProperty.CUSTOMIZED_INFO);
            used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.RACK, WeightDataType.WEIGHT)).sum();
            // The same rack list is mapped twice, once per field, so each rack adds both its
            // weight and its misc weight.
            used += Arrays.stream(entityInfo).mapToDouble(entityDetailInfo2WeightMapper(EntityType.RACK, WeightDataType.MISC_WEIGHT)).sum();
        }

        return used;
    }

    private static ToDoubleFunction<EntityDetailedInfo> entityDetailInfo2WeightMapper(EntityType entityType, WeightDataType weightDataType) {

        // Maps one entity's customized info to one weight value; a missing field gives 0.0 and a
        // negative number is clamped to 0.0, so neither lowers a sum.
        return (EntityDetailedInfo entityDetailedInfo) -> {
            String customInfoString = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityDetailedInfo.getEntityProperty());

            // enclosure/node cis use "⣿" and "⠀" as separators
            CustomizedInfo customInfo;
            // Enclosure and node customized info is parsed with its own pair of separators; other
            // types use the CustomizedInfo default.
            if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                customInfo = (new CustomizedInfo(customInfoString, "⣿", "⠀"));
            } else {
                customInfo = (new CustomizedInfo(customInfoString));
            }

            String weightString = customInfo.GetValue(weightDataType.customInfoField);

            if (weightString == null || weightString.isEmpty()) {
                return 0.0;
            } else {
                // Non-numeric text throws NumberFormatException out of the stream and the calling
                // method.
                double weight = Double.parseDouble(weightString);
                return Math.max(0, weight);
            }
        };
    }

    private static double calculateWeightCapacity(int entityId, EntityType entityType, String weightUnitConf) {

        try {
            Property[] ps = DcmStub.getEntityProperties(entityId);
            CustomizedInfo ci = new CustomizedInfo(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
            double weightCap = getWeightCapacity(entityType, ci, ps, weightUnitConf);
            // A rack returns its value even when it is -1.0; other types return an explicit
            // non-negative capacity and build a sum only when none is set.
            if (entityType == EntityType.RACK || weightCap >= 0) {
                return weightCap;
            } else {
                // capacity of a group = sum of capacity of member items

                double capacity = 0;
                LinkedList<EntityType> subEntityTypes = new LinkedList<>();
                // Each group type sums one child level, which recursion carries down: data center
                // to rooms, rooms to rows, rows to racks; any other type gives 0.0.
                switch (entityType) {
                    case DATACENTER:
                        subEntityTypes.add(EntityType.ROOM);
                        break;
                    case ROOM:
                        subEntityTypes.add(EntityType.ROW);
                        break;
                    case ROW:
                        subEntityTypes.add(EntityType.RACK);
                        break;
                    default:
                        return 0.0;
                }

                for (EntityType subGroupType : subEntityTypes) {
                    for (int subGroupId : DcmStub.enumerateEntities(entityId, subGroupType)) {
                        double subGroupCapacity = calculateWeightCapacity(subGroupId, subGroupType, weightUnitConf);
                        // Children with a -1.0 result (no limit, no value or an error) or zero add
                        // nothing to the group's capacity.
                        if (subGroupCapacity > 0) {
                            capacity += subGroupCapacity;
                        }
                    }
                }
                return capacity;
            }
        } catch (Exception e) {
            AppLogger.error("Error in calculating entity weight capacity", e);
            return -1.0;
        }


    }
}
