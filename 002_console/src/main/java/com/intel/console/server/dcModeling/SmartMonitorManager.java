/*
 * Runs collect on a daemon timer. Each round lists the servers, reads each one's real-time SMART
 * data from the stub, and writes a disk row plus its attributes, all under one time stamp. A disk
 * is inserted when its server id and serial number pair is new and updated otherwise. The read
 * methods use only the database: attributes by serial number, those attributes joined with the
 * disk rows and a health flag, and a life list derived from them.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the SMART data of every server's disks from the management server each interval and keeps
 * it in "T_Disk" and "T_Smart_Attribute"; the SSD lists and details are read back from there.
 */
public class SmartMonitorManager {

    /** Seconds between two reads; data older than 1.5 intervals counts as gone. */
    public static int interval = 3600;

    /** SMART ids whose normalized value is the share of an SSD's rated life that is left. */
    private static final int[] LIFE_LEFT_IDS = { 233, 231, 202 };
    private static final int POWER_ON_HOURS_ID = 9;

    private static final SmartMonitorManager instance = new SmartMonitorManager();

    private Timer timer;

    public static SmartMonitorManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        if (timer == null) {
            timer = new Timer("SMART Monitor", true);
            // interval is read once here and turned into milliseconds; the first round runs at
            // once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    collect();
                }
            }, 0, interval * 1000L);
        }
    }

    public synchronized void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * One round: every server's disks with one time stamp, so the round is the latest sample of
     * every disk it saw.
     */
    synchronized void collect() {
        // Taken before any read, so every disk and attribute row of this round shares this exact
        // time.
        Date now = new Date();
        try {
            // Existing disks are keyed as "entityId/serialNumber", for example "12/ABC"; the key
            // decides between insert and update below.
            HashMap<String, Disk> known = new HashMap<String, Disk>();
            for (Disk d : DatabaseAccess.getInstance().getAllDisk()) {
                known.put(d.getEntityId() + "/" + d.getSerialNumber(), d);
            }
            for (int nodeId : DcmStub.enumerateEntities(-1, EntityType.NODE)) {
                try {
                    // A stub failure for one server is logged and skips only that server; a
                    // database failure ends the whole round.
                    RealTimeSmartData[] disks = DcmStub.getRealTimeSmartData(nodeId);
                    for (RealTimeSmartData data : disks) {
                        // The disk row is written before its attributes.
                        storeDisk(nodeId, data, now, known.get(nodeId + "/" + data.getSerialNumber()));
                        DatabaseAccess.getInstance().storeSmartAttributes(nodeId, data, now);
                    }
                } catch (ConsoleStubException e) {
                    AppLogger.warn("Failed to read SMART data of entity " + nodeId + ": " + e.getMessage());
                }
            }
        } catch (ConsoleDbException | ConsoleStubException e) {
            AppLogger.error("SMART monitor round failed: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh Disk from the reading, dated now; known only chooses insert or update, and
     * none of its fields are copied.
     */
    private void storeDisk(int nodeId, RealTimeSmartData data, Date now, Disk known) throws ConsoleDbException {
        Disk d = new Disk();
        d.setEntityId(nodeId);
        d.setSerialNumber(data.getSerialNumber());
        d.setDeviceModel(data.getDeviceModel());
        d.setFirmwareVersion(data.getFirmwareVersion());
        d.setUserCapacity(data.getUserCapacity());
        d.setRotationRate(data.getRotationRate());
        d.setCapacityByte(data.getCapacityByte());
        d.setSectorSize(data.getSectorSize());
        d.setDate(now);
        if (known == null) {
            DatabaseAccess.getInstance().storeDisk(d);
        } else {
            // updateDisk takes an array; this passes the one disk.
            DatabaseAccess.getInstance().updateDisk(new Disk[] { d });
        }
    }

    public void deleteDisks(int[] ids) throws ConsoleDbException {
        DatabaseAccess.getInstance().deleteDisks(ids);
    }

    /** The attributes of the latest round that fell below their thresholds. */
    public UnhealthySSDData[] getLatestUnhealthySmartData() throws ConsoleDbException {
        return DatabaseAccess.getInstance().getLatestUnhealthySmartAttributesList();
    }

    /** The server's disks with their latest attributes by serial number; null when it has none. */
    public HashMap<String, ArrayList<SmartAttribute>> getLatestSmartData(int entityId) {
        try {
            HashMap<String, ArrayList<SmartAttribute>> data = DatabaseAccess.getInstance()
                    .getLatestSmartAttributes(entityId);
            // An empty map becomes null, so callers test for null only; a database error also
            // gives null after it is logged.
            return data.isEmpty() ? null : data;
        } catch (ConsoleDbException e) {
            AppLogger.warn("Failed to read SMART data of entity " + entityId + ": " + e.getMessage());
            return null;
        }
    }

    /** The server's disks that have current SMART data, with their attributes. */
    public SSDDetailData[] getLatestSSDData(int entityId) {
        ArrayList<SSDDetailData> ret = new ArrayList<SSDDetailData>();
        HashMap<String, ArrayList<SmartAttribute>> data = getLatestSmartData(entityId);
        // null covers both no data and a read error; either way the result is empty.
        if (data == null) {
            return new SSDDetailData[0];
        }
        try {
            // getAllDisk returns the disks of every server, so other servers' rows are skipped, as
            // is a disk with no latest attributes under its serial.
            for (Disk d : DatabaseAccess.getInstance().getAllDisk()) {
                ArrayList<SmartAttribute> attrs = data.get(d.getSerialNumber());
                if (d.getEntityId() != entityId || attrs == null) {
                    continue;
                }
                SSDDetailData detail = new SSDDetailData();
                detail.setDisk(d);
                detail.setAttributes(attrs.toArray(new SmartAttribute[0]));
                boolean healthy = true;
                // Healthy only when every attribute's value is at or above its threshold; an empty
                // attribute list counts as healthy.
                for (SmartAttribute a : attrs) {
                    healthy &= a.getValue() >= a.getThreshold();
                }
                detail.setHealthy(healthy);
                ret.add(detail);
            }
        } catch (ConsoleDbException e) {
            AppLogger.warn("Failed to read disks of entity " + entityId + ": " + e.getMessage());
        }
        return ret.toArray(new SSDDetailData[0]);
    }

    /**
     * Every SSD with a current life-left attribute: the life left, the hours it has run and, once
     * it has worn, the days left at the rate it wore so far.
     */
    public SSDLifeData[] getLatestSSDLifeList() throws ConsoleDbException {
        ArrayList<SSDLifeData> ret = new ArrayList<SSDLifeData>();
        // Caches one getLatestSmartAttributes call per server, so a server with many disks is read
        // once.
        Map<Integer, HashMap<String, ArrayList<SmartAttribute>>> byEntity = new HashMap<Integer, HashMap<String, ArrayList<SmartAttribute>>>();
        for (Disk d : DatabaseAccess.getInstance().getAllDisk()) {
            if (!byEntity.containsKey(d.getEntityId())) {
                byEntity.put(d.getEntityId(), DatabaseAccess.getInstance().getLatestSmartAttributes(d.getEntityId()));
            }
            // Attributes are looked up by serial within the disk's own server.
            ArrayList<SmartAttribute> attrs = byEntity.get(d.getEntityId()).get(d.getSerialNumber());
            if (attrs == null) {
                continue;
            }
            Long lifeLeft = null;
            long powerOnHours = -1;
            // The first attribute in list order whose id is in LIFE_LEFT_IDS wins, not the first
            // id in LIFE_LEFT_IDS; its value is capped at 100.
            for (SmartAttribute a : attrs) {
                for (int id : LIFE_LEFT_IDS) {
                    if (a.getId() == id && lifeLeft == null) {
                        lifeLeft = Math.min(100, a.getValue());
                    }
                }
                if (a.getId() == POWER_ON_HOURS_ID) {
                    // The raw count, not the normalized value; it stays -1 when the disk reports
                    // no such attribute.
                    powerOnHours = a.getRaw();
                }
            }
            // Disks with no life-left attribute are left out of the list.
            if (lifeLeft == null) {
                continue;
            }
            SSDLifeData life = new SSDLifeData();
            life.setEntityId(d.getEntityId());
            try {
                // A failed name read leaves the name unset but keeps the disk in the list.
                life.setName(DcmStub.getEntityProperty(d.getEntityId(), EntityProperty.NAME));
            } catch (ConsoleStubException e) {
                AppLogger.warn("Failed to read name of entity " + d.getEntityId() + ": " + e.getMessage());
            }
            life.setSerialNumber(d.getSerialNumber());
            life.setDeviceModel(d.getDeviceModel());
            life.setLifeLeft(lifeLeft.intValue());
            life.setPowerOnHours(powerOnHours);
            // Skipped at 100, where nothing has worn and the divisor would be 0, and when hours
            // are unknown or 0. Example: 90 left after 9000 hours means 10% wore in 9000 hours, so
            // 9000 × 90 / 10 = 81000 hours, and / 24 = 3375 days; long division truncates.
            if (lifeLeft < 100 && powerOnHours > 0) {
                life.setRemainingDays(powerOnHours * lifeLeft / (100 - lifeLeft) / 24);
            }
            ret.add(life);
        }
        return ret.toArray(new SSDLifeData[0]);
    }
}
