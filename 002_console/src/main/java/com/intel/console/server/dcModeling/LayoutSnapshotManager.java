/*
 * Builds a RoomSnapshot from the live floor plan and readings and serializes it into the data
 * column with ObjectOutputStream. It then deletes the room's rows beyond the KEEP highest snapshot
 * ids. Each reading method calls load, which opens its own connection and deserializes the whole
 * snapshot, so repeated calls on one snapshot read it repeatedly. The singleton's only state is
 * the timer: init starts it once with an immediate first run, close cancels it, and init may start
 * a fresh one afterwards.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRowData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Saved layouts of the rooms ("T_Layout_Snapshot"): once a day every room's floor plan, rack
 * positions, shadows, rows and rack data are saved as they are, and the layout calls read a saved
 * one by its id. Snapshot id 0 is the live layout, which the callers read elsewhere (except
 * getRowReverse, which reads it here). A room keeps its latest KEEP snapshots.
 */
public class LayoutSnapshotManager {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which is one day between saveAll runs.
     */
    static final long PERIOD = 24 * 3600 * 1000L;
    /**
     * With 30, the save that adds a room's 31st row deletes the row with that room's lowest
     * snapshot_id.
     */
    static final int KEEP = 30;

    /** The room rack data a snapshot keeps, by the data names getRoomRackData is asked for. */
    static final String[] DATA_NAMES = { "POWER_CAPACITY", "SPACE_CAPACITY", "PEAK_POWER_CAPACITY",
            "DERATED_POWER_CAPACITY", "WEIGHT_CAPACITY", "COMPONENT_HEALTH", "AVG_INLET_TEMP", "MAX_INLET_TEMP",
            "AVG_OUTLET_TEMP" };

    /** A saved snapshot as getAllSnapshots lists it. */
    public static class SnapshotInfo extends BaseBean {
        private static final long serialVersionUID = 6339219946384015562L;
        /**
         * Both fields are set once in the constructor; getAllSnapshots builds the Date from the
         * row's timestamp.
         */
        private final int snapshotId;
        private final Date timestamp;

        SnapshotInfo(int snapshotId, Date timestamp) {
            this.snapshotId = snapshotId;
            this.timestamp = timestamp;
        }

        public int getSnapshotId() {
            return snapshotId;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }

    /** What is saved of a room. */
    static class RoomSnapshot implements Serializable {
        /**
         * load deserializes stored rows into this class, so a changed serialVersionUID or an
         * incompatible field change makes older snapshots fail to read. Every object reachable
         * from these fields must be Serializable, or writeObject in save throws.
         */
        private static final long serialVersionUID = -2405377836113745813L;
        RoomBackgroundData background;
        RoomPositionData position;
        Shadow[] shadows;
        /**
         * roomRackData is keyed by data name, rowRackData and rowReverse by row id, and the two
         * rack maps by rack id.
         */
        HashMap<String, RackData[]> roomRackData = new HashMap<String, RackData[]>();
        HashMap<Integer, RackData[]> rowRackData = new HashMap<Integer, RackData[]>();
        HashMap<Integer, Boolean> rowReverse = new HashMap<Integer, Boolean>();
        HashMap<Integer, GetVisualRackInfoResponse> rackLocation = new HashMap<Integer, GetVisualRackInfoResponse>();
        HashMap<Integer, RackDeviceMeasurementData> rackMeasurement = new HashMap<Integer, RackDeviceMeasurementData>();
    }

    private static final LayoutSnapshotManager instance = new LayoutSnapshotManager();

    /**
     * Null while no schedule runs; only the synchronized init and close touch it.
     */
    private Timer timer;

    public static LayoutSnapshotManager getInstance() {
        return instance;
    }

    /** Saves every room's layout now and then once a day. */
    public synchronized void init() {
        // Repeated init calls schedule saveAll only once.
        if (timer == null) {
            // true makes the timer thread a daemon, so it does not keep the JVM running.
            timer = new Timer("Layout Snapshot", true);
            // A delay of 0 runs saveAll at once on the timer thread. Later runs come PERIOD after
            // the previous run's actual start, because Timer.schedule repeats with a fixed delay.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    saveAll();
                }
            }, 0, PERIOD);
        }
    }

    public synchronized void close() {
        if (timer != null) {
            // A run already under way finishes, later runs are dropped, and clearing the field
            // lets init start a new timer.
            timer.cancel();
            timer = null;
        }
    }

    void saveAll() {
        try {
            for (int roomId : DcmStub.enumerateEntities(-1, EntityType.ROOM)) {
                try {
                    save(roomId);
                } catch (Exception e) {
                    // one room's bad data must not end the daily timer for every room
                    AppLogger.error("Failed to save the layout of room " + roomId + ": " + e.getMessage());
                }
            }
        } catch (ConsoleException e) {
            // Reached only when listing the rooms fails. No room is saved this round, but the
            // timer keeps its schedule because nothing propagates.
            AppLogger.error("Failed to save the room layouts: " + e.getMessage());
        }
    }

    /** Saves the room's layout as it is now; returns the snapshot id. */
    int save(int roomId) throws ConsoleException, IOException {
        RoomSnapshot s = new RoomSnapshot();
        s.background = DcModel.getRoomBackground(roomId, true);
        s.shadows = DatabaseAccess.getInstance().getRoomShadow(roomId);
        // The row loop below reads its rows from position, so position must be set before that
        // loop.
        s.position = livePosition(roomId);
        for (String name : DATA_NAMES) {
            try {
                s.roomRackData.put(name, DataAccess.getRoomRackData(roomId, name));
            } catch (Exception e) {
                // a room without such readings keeps the other data
                AppLogger.warn("No " + name + " rack data for the layout of room " + roomId + ": " + e);
            }
        }
        // Unlike the rack data above, row data has no per-item catch. A failure here leaves save
        // before anything is written, and saveAll logs it.
        for (RoomRowData row : s.position.getRows()) {
            s.rowRackData.put(row.getId(), DataAccess.getRowRackData(row.getId()));
            // Snapshot id 0 makes getRowReverse read the row's current orientation, so the flag
            // saved is the live odd/even result.
            s.rowReverse.put(row.getId(), getRowReverse(0, row.getId()));
        }
        // Racks anywhere under the room are listed again here for the location and measurement
        // maps, each keyed by the response's own id.
        int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        for (GetVisualRackInfoResponse rack : DataAccess.getRacksDeviceLocationData(rackIds)) {
            s.rackLocation.put(rack.getId(), rack);
        }
        for (RackDeviceMeasurementData rack : DataAccess.getRacksDeviceMeasurementData(rackIds)) {
            s.rackMeasurement.put(rack.getRackId(), rack);
        }
        // The whole snapshot is serialized in memory before a connection is taken, so a
        // serialization IOException leaves the table untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(s);
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The returning clause hands back the new snapshot_id as a result set, which is why
            // executeQuery runs an insert.
            st = conn.prepareStatement("insert into \"T_Layout_Snapshot\" (\"room_id\", \"timestamp\", \"data\") "
                    + "values (?, ?, ?) returning \"snapshot_id\"");
            st.setInt(1, roomId);
            st.setTimestamp(2, new Timestamp(new Date().getTime()));
            st.setBytes(3, bytes.toByteArray());
            rs = st.executeQuery();
            rs.next();
            int id = rs.getInt(1);
            // Closes the insert statement before the variable is reused; the finally block closes
            // only the delete statement along with the connection.
            st.close();
            // Deletes the room's rows outside its KEEP highest ids. For example, with ids 1 to 31
            // and KEEP of 30, the subquery keeps ids 31 down to 2, so id 1 is deleted.
            st = conn.prepareStatement("delete from \"T_Layout_Snapshot\" where \"room_id\" = ? and \"snapshot_id\" "
                    + "not in (select \"snapshot_id\" from \"T_Layout_Snapshot\" where \"room_id\" = ? "
                    + "order by \"snapshot_id\" desc limit ?)");
            st.setInt(1, roomId);
            st.setInt(2, roomId);
            st.setInt(3, KEEP);
            st.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new ConsoleDbException("Failed to save the layout of room " + roomId + "; sqlException: "
                    + e.getMessage(), e, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, rs);
        }
    }

    /** The room's racks and rows as the floor plan shows them now. */
    private static RoomPositionData livePosition(int roomId) throws ConsoleException, IOException {
        // Positions come from the database for every rack under the room. Name, size, path, row id
        // and PDU flag are then filled in per rack from the entity properties.
        int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
        RoomPositionData data = DatabaseAccess.getInstance().getRoomRackPosition(rackIds);
        Map<Integer, HashSet<Integer>> connections = new HashMap<Integer, HashSet<Integer>>();
        for (RackPositionData rack : data.getRacks()) {
            Property[] props = DcmStub.getEntityProperties(rack.getId());
            rack.setName(DcModel.getPropertyValue(EntityProperty.NAME, props));
            String size = DcModel.getPropertyValue(EntityProperty.DIMENSION, props);
            // An empty DIMENSION leaves the size as getRoomRackPosition set it. A non-numeric one
            // throws NumberFormatException, which ends this room's save.
            if (!size.isEmpty()) {
                rack.setSize(Integer.parseInt(size));
            }
            String path = DataAccess.getFullPath(rack.getId()).pathString;
            // Drops the first and last character of pathString, so a 10-character path keeps its
            // characters 1 to 8. A path of fewer than 2 characters throws.
            rack.setPath(path.substring(1, path.length() - 1));
            rack.setRowId(DcmStub.getPhysicalParent(rack.getId()));
            rack.setCabinetPDU(DcModel.isCabinetPDU(props));
            // Every rack gets an entry, an empty set unless the rack is a cabinet PDU, so the
            // later lookup for setConnections never finds null.
            connections.put(rack.getId(), new HashSet<Integer>(rack.isCabinetPDU()
                    ? DatabaseAccess.getInstance().getRacksFromCabinetPDU(rack.getId()) : new ArrayList<Integer>()));
        }
        // a rack connected to a cabinet PDU is connected to it too
        for (Map.Entry<Integer, HashSet<Integer>> pdu : connections.entrySet()) {
            // Makes the links two-way. If PDU rack 7 lists racks 3 and 9 and only rack 3 is in
            // this room, rack 3's set gains 7, while rack 9 appears only in rack 7's set.
            for (int rackId : pdu.getValue()) {
                if (connections.containsKey(rackId)) {
                    connections.get(rackId).add(pdu.getKey());
                }
            }
        }
        for (RackPositionData rack : data.getRacks()) {
            rack.setConnections(connections.get(rack.getId()).toArray(new Integer[0]));
        }
        int[] rowIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.ROW);
        RoomRowData[] rows = new RoomRowData[rowIds.length];
        for (int i = 0; i < rowIds.length; i++) {
            rows[i] = new RoomRowData();
            rows[i].setId(rowIds[i]);
            rows[i].setOrientation(orientation(rowIds[i]));
        }
        data.setRows(rows);
        data.setRoomId(roomId);
        return data;
    }

    private static int orientation(int rowId) throws ConsoleException {
        String value = new CustomizedInfo(DcmStub.getEntityProperty(rowId, EntityProperty.CUSTOMIZED_INFO))
                .GetValue("ORIENTATION");
        // A null or empty ORIENTATION counts as 0; any other value must parse as an int, or
        // NumberFormatException is thrown.
        return value != null && value.length() != 0 ? Integer.parseInt(value) : 0;
    }

    /**
     * Finds the row by snapshot_id alone, so the roomId that the reading methods take has no
     * effect on which snapshot is returned.
     */
    private RoomSnapshot load(int snapshotId) throws ConsoleException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement("select \"data\" from \"T_Layout_Snapshot\" where \"snapshot_id\" = ?");
            st.setInt(1, snapshotId);
            rs = st.executeQuery();
            if (!rs.next()) {
                throw new ConsoleDbException("No layout snapshot " + snapshotId, -1912078078);
            }
            // Each call deserializes fresh objects, so callers may change what they get without
            // touching the stored row.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
                return (RoomSnapshot) in.readObject();
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            // SQL, stream and class-loading failures all surface as one ConsoleDbException that
            // carries the message text.
            throw new ConsoleDbException("Failed to read layout snapshot " + snapshotId + ": " + e.getMessage(),
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, rs);
        }
    }

    /** The room's saved snapshots, the latest first. */
    public SnapshotInfo[] getAllSnapshots(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement("select \"snapshot_id\", \"timestamp\" from \"T_Layout_Snapshot\" "
                    + "where \"room_id\" = ? order by \"snapshot_id\" desc");
            st.setInt(1, roomId);
            rs = st.executeQuery();
            List<SnapshotInfo> ret = new ArrayList<SnapshotInfo>();
            // No rows yields an empty array. Each SQL Timestamp is copied into a plain Date by its
            // milliseconds.
            while (rs.next()) {
                ret.add(new SnapshotInfo(rs.getInt(1), new Date(rs.getTimestamp(2).getTime())));
            }
            return ret.toArray(new SnapshotInfo[0]);
        } catch (SQLException e) {
            throw new ConsoleDbException("Failed to list the layout snapshots of room " + roomId
                    + "; sqlException: " + e.getMessage(), e, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, rs);
        }
    }

    /** The data of a name the snapshot kept; none for another name. */
    public RackData[] getRoomRackData(int snapshotId, int roomId, String dataName) throws ConsoleException {
        // The name is upper-cased to match DATA_NAMES, so "power_capacity" finds POWER_CAPACITY.
        // dataName must not be null. A name whose reading failed at save time also gives an empty
        // array.
        RackData[] data = load(snapshotId).roomRackData.get(dataName.toUpperCase());
        return data == null ? new RackData[0] : data;
    }

    public RackData[] getRowRackData(int snapshotId, int rowId) throws ConsoleException {
        // A row that is not in the snapshot gives an empty array rather than null.
        RackData[] data = load(snapshotId).rowRackData.get(rowId);
        return data == null ? new RackData[0] : data;
    }

    public GetVisualRackInfoResponse[] getRacksDeviceLocationData(int snapshotId, int[] rackIds)
            throws ConsoleException {
        RoomSnapshot s = load(snapshotId);
        List<GetVisualRackInfoResponse> ret = new ArrayList<GetVisualRackInfoResponse>();
        // Keeps the order of rackIds and skips ids the snapshot lacks. For example, {4, 4, 8} with
        // only rack 4 saved returns rack 4 twice.
        for (int id : rackIds) {
            if (s.rackLocation.containsKey(id)) {
                ret.add(s.rackLocation.get(id));
            }
        }
        return ret.toArray(new GetVisualRackInfoResponse[0]);
    }

    public RackDeviceMeasurementData[] getRacksDeviceMeasurementData(int snapshotId, int[] rackIds)
            throws ConsoleException {
        RoomSnapshot s = load(snapshotId);
        List<RackDeviceMeasurementData> ret = new ArrayList<RackDeviceMeasurementData>();
        for (int id : rackIds) {
            if (s.rackMeasurement.containsKey(id)) {
                ret.add(s.rackMeasurement.get(id));
            }
        }
        return ret.toArray(new RackDeviceMeasurementData[0]);
    }

    public RoomBackgroundData getRoomBackground(int snapshotId, int roomId) throws ConsoleException {
        // The three room getters return the saved object whole, and roomId is not used.
        return load(snapshotId).background;
    }

    public RoomPositionData getRoomPosition(int snapshotId, int roomId) throws ConsoleException {
        return load(snapshotId).position;
    }

    public Shadow[] getRoomShadow(int snapshotId, int roomId) throws ConsoleException {
        return load(snapshotId).shadows;
    }

    /**
     * Whether the row's racks are shown in reverse order: a row whose orientation is odd faces the
     * other way. Snapshot 0 reads the row as it is now.
     */
    public boolean getRowReverse(int snapshotId, int rowId) throws ConsoleException {
        if (snapshotId == 0) {
            // Snapshot 0 loads nothing. Orientation 3 gives 3 % 2 = 1, which means reversed; 0
            // gives false; and -1 gives -1, which also means reversed.
            return orientation(rowId) % 2 != 0;
        }
        Boolean reverse = load(snapshotId).rowReverse.get(rowId);
        // A row missing from the snapshot counts as not reversed.
        return reverse != null && reverse;
    }
}
