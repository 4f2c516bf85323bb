/*
 * Reads the stored weight unit setting and rewrites group weight figures to match it, returning
 * the unit label to print.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;

public class DataAccessUtil {
    /**
     * Mutates every element in place. With setting "1", weights are multiplied by 2.204622622 and
     * rounded, so 10 becomes 22.046 and then 22. Any other value, null included, only rounds and
     * keeps kg. In pound mode, a second call on the same array converts the weights again.
     */
    public static String convertGroupWeightData(GroupData[] groupDatas) {
        String weightUnit = "kg";
        String weightUnitConf = getWeightUnitConf();
        if ("1".equals(weightUnitConf)) {
            weightUnit = "lb";
            for (GroupData groupData : groupDatas) {
                groupData.setWeightAvailable(Math.round(2.204622622 * groupData.getWeightAvailable()));
                groupData.setWeightCapacity(Math.round(2.204622622 * groupData.getWeightCapacity()));
                groupData.setWeightUsed(Math.round(2.204622622 * groupData.getWeightUsed()));
            }
        } else {
            for (GroupData groupData : groupDatas) {
                groupData.setWeightAvailable(Math.round(groupData.getWeightAvailable()));
                groupData.setWeightCapacity(Math.round(groupData.getWeightCapacity()));
                groupData.setWeightUsed(Math.round(groupData.getWeightUsed()));
            }
        }
        return weightUnit;
    }

    /**
     * Any of the three lookup exceptions is logged, and the default "0" is returned, so a failed
     * lookup falls back to kilograms.
     */
    public static String getWeightUnitConf() {
        String weightUnitConf = "0";
        try {
            weightUnitConf = DatabaseAccess.getInstance().getConfiguration(0, "weight_unit");
        } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
            AppLogger.error("Error in getting weight_unit", e);
        }
        return weightUnitConf;
    }
}
