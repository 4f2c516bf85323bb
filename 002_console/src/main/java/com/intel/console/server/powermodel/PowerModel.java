/*
 * Fits a line through paired per-minute readings of one server and stores its slope and intercept,
 * then answers predictions from the stored rows. addPowerModel fetches both series through points,
 * which follows the paging handle to the last page, and pairs them by exact timestamp through
 * readings. query serves both the listing and predictPower, and removePowerModel deletes by id.
 */
package com.intel.console.server.powermodel;

import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.ModelInfo;
import com.intel.dcm.api.helpers.PtData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Power models of servers: a least-squares line of the server's average power over its CPU
 * utilization, fitted on the minutes of the last week in which the management server has both
 * readings; kept in T_Power_Model.
 */
public class PowerModel {

    /**
     * One week: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    static final long WINDOW_MS = 7L * 24 * 3600 * 1000;
    /**
     * Per-minute samples, so a reading of each series can share a timestamp with one of the other.
     */
    static final int GRANULARITY_S = 60;

    private PowerModel() {
    }

    /**
     * Fits and stores a model of the server; it needs readings at two utilization levels at
     * least.
     */
    public static void addPowerModel(String description, int serverId) throws ConsoleException {
        Date end = new Date();
        Date begin = new Date(end.getTime() - WINDOW_MS);
        Map<Long, Long> utilization = readings(serverId, QueryType.CPU_UTIL, begin, end);
        SimpleRegression regression = new SimpleRegression();
        for (PtData power : points(serverId, QueryType.AVG_PWR, begin, end)) {
            // Pairing is by exact millisecond; a power reading with no utilization reading at the
            // same instant is left out.
            Long util = utilization.get(power.getTime().getTime());
            if (util != null) {
                regression.addData(util, power.getValue64());
            }
        }
        double slope = regression.getSlope();
        // SimpleRegression gives a NaN slope with fewer than two pairs or when all pairs share one
        // utilization value; e.g. pairs (20, 150) and (60, 230) give slope 2 and intercept 110.
        if (Double.isNaN(slope)) {
            throw new ConsoleIllegalArgumentException("server " + serverId
                    + " has no power and utilization readings at two utilization levels", -1895890944);
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement("insert into \"T_Power_Model\" (server_id, description, slope, "
                    + "intercept, sample_count, create_date) values (?,?,?,?,?,?)");
            statement.setInt(1, serverId);
            statement.setString(2, description);
            statement.setDouble(3, slope);
            statement.setDouble(4, regression.getIntercept());
            // getN is a long and is stored as an int count of the pairs used.
            statement.setInt(5, (int) regression.getN());
            statement.setTimestamp(6, new Timestamp(end.getTime()));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ConsoleDbException("Error while trying to add power model; sqlException: " + e.getMessage(), e,
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    private static List<PtData> points(int serverId, QueryType type, Date begin, Date end)
            throws ConsoleStubException {
        List<PtData> points = new ArrayList<PtData>();
        EnumerationData data = DcmStub.getQueryData(serverId, type, AggregationLevel.SELF, begin, end, GRANULARITY_S);
        while (true) {
            if (data.getQueryData() != null) {
                for (PtData p : data.getQueryData()) {
                    points.add(p);
                }
            }
            // A handle of 0 marks the last page; any other value fetches the next one, and a page
            // with no data adds nothing.
            if (data.getEnumerationHandle() == 0) {
                return points;
            }
            data = DcmStub.getNextData(data.getEnumerationHandle());
        }
    }

    private static Map<Long, Long> readings(int serverId, QueryType type, Date begin, Date end)
            throws ConsoleStubException {
        Map<Long, Long> byTime = new HashMap<Long, Long>();
        for (PtData p : points(serverId, type, begin, end)) {
            // Two readings at the same instant keep only the later one in the list.
            byTime.put(p.getTime().getTime(), p.getValue64());
        }
        return byTime;
    }

    public static ModelInfo[] enumeratePowerModels() throws ConsoleDbException {
        return query(null);
    }

    private static ModelInfo[] query(Integer modelId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            String sql = "select model_id, server_id, description, slope, intercept, sample_count, create_date "
                    + "from \"T_Power_Model\"";
            // Without an id every model is returned in id order; with one only the rows of that
            // id.
            statement = conn.prepareStatement(modelId == null ? sql + " order by model_id" : sql + " where model_id = ?");
            if (modelId != null) {
                statement.setInt(1, modelId);
            }
            res = statement.executeQuery();
            List<ModelInfo> models = new ArrayList<ModelInfo>();
            while (res.next()) {
                ModelInfo model = new ModelInfo();
                model.setModelId(res.getInt("model_id"));
                model.setServerId(res.getInt("server_id"));
                model.setDescription(res.getString("description"));
                model.setSlope(res.getDouble("slope"));
                model.setIntercept(res.getDouble("intercept"));
                model.setSampleCount(res.getInt("sample_count"));
                model.setCreateDate(new Date(res.getTimestamp("create_date").getTime()));
                models.add(model);
            }
            return models.toArray(new ModelInfo[models.size()]);
        } catch (SQLException e) {
            throw new ConsoleDbException("Error while trying to query power models; sqlException: " + e.getMessage(),
                    e, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    public static void removePowerModel(int[] ids) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement("delete from \"T_Power_Model\" where model_id = ?");
            // One statement is reused for each id; an unknown id deletes nothing, and an
            // SQLException stops the loop at that id.
            for (int id : ids) {
                statement.setInt(1, id);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new ConsoleDbException("Error while trying to remove power models; sqlException: " + e.getMessage(),
                    e, -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * The power (W) that the model gives at the CPU utilization (%).
     */
    public static double predictPower(int modelId, double utilization) throws ConsoleException {
        ModelInfo[] model = query(modelId);
        if (model.length == 0) {
            throw new ConsoleIllegalArgumentException("unknown power model " + modelId, -1895890944);
        }
        // With slope 2 and intercept 110, a utilization of 50 gives 110 + 2 × 50 = 210.
        return model[0].getIntercept() + model[0].getSlope() * utilization;
    }
}
