package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cooling anomaly model of each server ("T_Cooling_Anomaly"): the range of its inlet
 * temperature and of its temperature rise (outlet less inlet) over the week before the model was
 * built. A server whose current inlet temperature or rise lies above its model's range has a
 * cooling anomaly. A model is valid for a week; acknowledging a server's anomaly drops its model.
 */
public class CoolingAnomalyManager {

    /** How far back a model looks, and how long it stays valid, in milliseconds. */
    static final int MODEL_PERIOD = 7 * 24 * 3600 * 1000;

    /** Builds the model of every server under the entity (-1: every server) from its history. */
    public static void rebuildCoolingAnomalyModel(int entityId) throws ConsoleStubException, ConsoleDbException {
        int granularity = DataAccess.getCurrentGranularity(false);
        if (granularity <= 0) {
            return;
        }
        Date end = new Date();
        Date begin = new Date(end.getTime() - MODEL_PERIOD);
        Map<Integer, Map<Long, Long>> inlet = read(entityId, QueryType.AVG_INLET_TEMP, begin, end, granularity);
        Map<Integer, Map<Long, Long>> outlet = read(entityId, QueryType.AVG_OUTLET_TEMP, begin, end, granularity);
        DatabaseAccess.getInstance().delExpiredCoolingAnomalyData(MODEL_PERIOD);
        for (Map.Entry<Integer, Map<Long, Long>> server : inlet.entrySet()) {
            List<Long> temps = new ArrayList<Long>(server.getValue().values());
            List<Long> rises = new ArrayList<Long>();
            Map<Long, Long> out = outlet.get(server.getKey());
            for (Map.Entry<Long, Long> in : server.getValue().entrySet()) {
                if (out != null && out.containsKey(in.getKey())) {
                    rises.add(out.get(in.getKey()) - in.getValue());
                }
            }
            CoolingAnomalyStatusData model = new CoolingAnomalyStatusData();
            model.setEntityId(server.getKey());
            model.setDate(end);
            model.setTmax(max(temps));
            model.setTmin(min(temps));
            model.setTavg(avg(temps));
            model.setDtmax(max(rises));
            model.setDtmin(min(rises));
            model.setDtavg(avg(rises));
            DatabaseAccess.getInstance().addCoolingAnomalyData(model);
        }
    }

    /** The valid models of the servers under the selected entity (-1: all), one page of them. */
    public static CoolingAnomalyStatusData[] GetCoolingAnomalyModelStatus(CriteriaDescriptor crDes,
            int selectedEntityId) throws ConsoleDbException, ConsoleStubException {
        List<CoolingAnomalyStatusData> models = new ArrayList<CoolingAnomalyStatusData>();
        for (CoolingAnomalyStatusData model : DatabaseAccess.getInstance().getCoolingAnomalyData(MODEL_PERIOD)) {
            if (selectedEntityId == -1
                    || Arrays.asList(DcModel.getFullPath(model.getEntityId()).entityPath).contains(selectedEntityId)) {
                models.add(model);
            }
        }
        return page(models, crDes).toArray(new CoolingAnomalyStatusData[0]);
    }

    /**
     * The servers under the selected entity (-1: all) whose current inlet temperature or rise lies
     * above their model's range, with their current inlet temperature; one page of them.
     */
    public static ServerPtData[] GetCoolingAnomalyStatus(CriteriaDescriptor crDes, int selectedEntityId)
            throws ConsoleDbException, ConsoleStubException {
        Map<Integer, CoolingAnomalyStatusData> models = new HashMap<Integer, CoolingAnomalyStatusData>();
        for (CoolingAnomalyStatusData model : DatabaseAccess.getInstance().getCoolingAnomalyData(MODEL_PERIOD)) {
            models.put(model.getEntityId(), model);
        }
        Map<Integer, Long> outlet = new HashMap<Integer, Long>();
        for (PtData pt : DataAccess.getCurrentData(selectedEntityId, QueryType.AVG_OUTLET_TEMP, null, false,
                AggregationLevel.NODE)) {
            outlet.put(pt.getEntityId(), pt.getValue64());
        }
        List<ServerPtData> anomalies = new ArrayList<ServerPtData>();
        for (PtData pt : DataAccess.getCurrentData(selectedEntityId, QueryType.AVG_INLET_TEMP, null, false,
                AggregationLevel.NODE)) {
            CoolingAnomalyStatusData model = models.get(pt.getEntityId());
            if (model == null) {
                continue;
            }
            Long out = outlet.get(pt.getEntityId());
            boolean hot = model.getTmax() != null && pt.getValue64() > model.getTmax();
            boolean rise = out != null && model.getDtmax() != null && out - pt.getValue64() > model.getDtmax();
            if (hot || rise) {
                ServerPtData data = new ServerPtData();
                data.setEntityId(pt.getEntityId());
                String name = DcmStub.getEntityProperty(pt.getEntityId(), EntityProperty.NAME);
                EntityFullPath fullPath = DcModel.getFullPath(pt.getEntityId());
                data.setEntityPath(fullPath.entityPath);
                data.setPath(fullPath.pathString + name);
                data.setName(name);
                data.setValue(pt.getValue64());
                data.setTime(pt.getTime());
                anomalies.add(data);
            }
        }
        return page(anomalies, crDes).toArray(new ServerPtData[0]);
    }

    /** The server's anomaly is known: its model is dropped until the model is built again. */
    public static void acknowledgeCoolingAnomaly(int entityId) throws ConsoleDbException {
        DatabaseAccess.getInstance().delCoolingAnomalyData(entityId);
    }

    /** Samples of every server under the entity (-1: all): server id to time to value. */
    public static Map<Integer, Map<Long, Long>> read(int entityId, QueryType type, Date begin, Date end,
            int granularity) throws ConsoleStubException {
        Map<Integer, Map<Long, Long>> ret = new HashMap<Integer, Map<Long, Long>>();
        EnumerationData data = DcmStub.getQueryData(entityId, type, AggregationLevel.NODE, begin, end, granularity);
        while (data != null && data.getQueryData() != null) {
            for (PtData pt : data.getQueryData()) {
                if (pt.getValue64() < 0) {
                    continue;
                }
                if (!ret.containsKey(pt.getEntityId())) {
                    ret.put(pt.getEntityId(), new HashMap<Long, Long>());
                }
                ret.get(pt.getEntityId()).put(pt.getTime().getTime(), pt.getValue64());
            }
            data = data.getEnumerationHandle() > 0 ? DcmStub.getNextData(data.getEnumerationHandle()) : null;
        }
        return ret;
    }

    private static Integer max(List<Long> values) {
        return values.isEmpty() ? null : (int) (long) Collections.max(values);
    }

    private static Integer min(List<Long> values) {
        return values.isEmpty() ? null : (int) (long) Collections.min(values);
    }

    private static Double avg(List<Long> values) {
        if (values.isEmpty()) {
            return null;
        }
        double sum = 0;
        for (long v : values) {
            sum += v;
        }
        return sum / values.size();
    }

    /** The page the criteria ask for (all without pagination); sets the total count. */
    static <T> List<T> page(List<T> items, CriteriaDescriptor crDes) {
        PaginationDescriptor pagination = crDes == null ? null : crDes.getPaginationObj();
        if (pagination == null) {
            return items;
        }
        int maxPage = Math.max(0, (items.size() - 1) / pagination.getRowCountPerPage());
        if (pagination.getCurrentPage() > maxPage) {
            pagination.setCurrentPage(maxPage);
        }
        pagination.setTotalItemsCount(items.size());
        int from = pagination.getCurrentPage() * pagination.getRowCountPerPage();
        return items.subList(from, Math.min(items.size(), from + pagination.getRowCountPerPage()));
    }
}
