/*
 * Exports time-series measurements for a list of entities as one CSV. A first pass fetches each
 * entity's properties once and derives per-entity flags for the data it can supply, ORing some of
 * them into file-wide flags for the optional columns. Those flags are pushed into CSVEntry before
 * the header is printed, because CSVEntry uses them for the header and for every row. A second
 * pass streams each entity's rows from a QueryHandler, reusing the names and flags stored by index
 * in the parallel arrays.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.PrintWriter;
import java.util.Date;

public class ExportMeasurementData {
    private int[] entityIds;
    private Date startTime;
    private Date endTime;
    private PrintWriter writer;

    public ExportMeasurementData(PrintWriter writer, int[] entityIds, Date startTime, Date endTime) {
        this.entityIds = entityIds;
        this.startTime = startTime;
        this.endTime = endTime;
        this.writer = writer;
    }

    public void export() throws ConsoleStubException {
        boolean withCPUData = false;
        boolean withOutletData = false;
        boolean withAirflowData = false;
        boolean withHumidityData = false;
        String[] names = new String[entityIds.length];
        boolean[] powerDataStatus = new boolean[entityIds.length];
        boolean[] nodeCUPSMonitor = new boolean[entityIds.length];
        boolean[] cpuDataStatus = new boolean[entityIds.length];
        boolean[] outletStatus = new boolean[entityIds.length];
        boolean[] airflowStatus = new boolean[entityIds.length];
        boolean[] pduPowerStatus = new boolean[entityIds.length];
        boolean[] pduHumidity = new boolean[entityIds.length];
        // The columns are the union over all entities. One entity with outlet, airflow, CPU or
        // humidity data adds that column for the whole file, and entities without that data get
        // empty cells in it.
        for (int i = 0; i < entityIds.length; i++) {
            Property[] ps = DcmStub.getEntityProperties(entityIds[i]);
            names[i] = DcModel.getPropertyValue(EntityProperty.NAME, ps);
            powerDataStatus[i] = hasPowerMonitoring(ps);
            nodeCUPSMonitor[i] = hasCUPSMonitoring(ps);
            // A CUPS-monitored node counts as having no CPU utilization data and does not switch
            // on the CPU columns.
            if (nodeCUPSMonitor[i]) {
                cpuDataStatus[i] = false;
            } else {
                cpuDataStatus[i] = hasCPUUtilMonitoring(ps);
                if (cpuDataStatus[i] && !withCPUData) {
                    withCPUData = true;
                }
            }
            outletStatus[i] = hasOutletMonitoring(ps);
            if (outletStatus[i] && !withOutletData) {
                withOutletData = true;
            }
            airflowStatus[i] = hasAirflowMonitoring(ps);
            if (airflowStatus[i] && !withAirflowData) {
                withAirflowData = true;
            }
            // PDU power has no file-wide flag because its column is always present.
            pduPowerStatus[i] = hasPdu(ps);
            pduHumidity[i] = hasPduHumidity(ps);
            if (pduHumidity[i] && !withHumidityData) {
                withHumidityData = true;
            }
        }
        CSVEntry.setHeaderStatus(withCPUData, withOutletData, withAirflowData, withHumidityData);
        writer.println(CSVEntry.getHeader());
        int lineCount = 0;
        for (int i = 0; i < entityIds.length; i++) {
            QueryHandler entityQueryHandler = new QueryHandler(
                    entityIds[i], names[i],
                    this.startTime, this.endTime, powerDataStatus[i],
                    nodeCUPSMonitor[i], cpuDataStatus[i],
                    outletStatus[i], airflowStatus[i], pduPowerStatus[i], pduHumidity[i]);
            // getEntry returns rows until it returns null. Each entity's rows are written in full
            // before the next entity starts.
            CSVEntry csvEntry = entityQueryHandler.getEntry();
            while (csvEntry != null) {
                writer.print(csvEntry.toString());
                lineCount++;
                // Output is flushed every 100 rows during long exports, and the final flush covers
                // any remainder.
                if (lineCount == 100) {
                    lineCount = 0;
                    writer.flush();
                }
                csvEntry = entityQueryHandler.getEntry();
            }
        }

        this.writer.flush();
    }

    /**
     * Only NODE entities are checked against their capability list; every other entity type
     * returns false.
     */
    private boolean hasCapability(Property[] ps, String capability) {
        String type = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
        if (type.equals(EntityType.NODE.name())) {
            String allCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, ps);

            if (DcModel.hasCapability(allCapability, capability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any non-node entity counts as having PDU data; a node counts only if its device type is PDU.
     */
    private boolean hasPdu(Property[] ps) {
        String entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
        if (!entityType.equals(EntityType.NODE.name())) {
            return true;
        } else {
            String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            return deviceType.equals(DeviceType.PDU.name());
        }
    }

    /**
     * Rooms always get humidity and other non-node types never do. A node needs both the PDU
     * device type and the "Humidity monitoring" capability.
     */
    private boolean hasPduHumidity(Property[] ps) {
        String entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
        if (!entityType.equals(EntityType.NODE.name())) {
            if (entityType.equals(EntityType.ROOM.name())) {
                return true;
            } else {
                return false;
            }
        } else {
            String deviceType = DcModel.getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            return deviceType.equals(DeviceType.PDU.name()) && hasCapability(ps, "Humidity monitoring");
        }
    }

    /**
     * Uses the same node-only rule as hasCapability, but leaves the capability test to
     * DcModel.hasPwrMonCapability.
     */
    private boolean hasPowerMonitoring(Property[] ps) {
        String type = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, ps);
        if (type.equals(EntityType.NODE.name())) {
            String allCapability = DcModel.getPropertyValue(EntityProperty.CAPABILITIES, ps);

            if (DcModel.hasPwrMonCapability(allCapability)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCUPSMonitoring(Property[] ps) {
        return hasCapability(ps, "cups monitoring");
    }

    private boolean hasCPUUtilMonitoring(Property[] ps) {
        return hasCapability(ps, "cpu utilization monitoring");
    }

    private boolean hasOutletMonitoring(Property[] ps) {
        return hasCapability(ps, "outlet temperature monitoring");
    }

    private boolean hasAirflowMonitoring(Property[] ps) {
        return hasCapability(ps, "airflow monitoring");
    }
}
