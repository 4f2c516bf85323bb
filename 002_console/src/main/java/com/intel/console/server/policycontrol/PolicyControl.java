package com.intel.console.server.policycontrol;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.SetStateRequest;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PolicyDataEx;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Power-capping policies (kept by the management server) and emergency power reduction (EPR).
 * Turning EPR on for a room applies to each of its servers the action chosen for it (the
 * user_action of T_EPR_Action): none, a power cap at the server's idle power, or power off; the
 * records of T_EPR_Record and the epr_action of T_EPR_Action remember what was done, so that
 * turning EPR off, or moving the server out of the room, undoes it.
 */
public class PolicyControl {

    public static final int EPR_NONE = 0;
    public static final int EPR_CAP = 1;
    public static final int EPR_POWER_OFF = 2;

    static final String EPR_POLICY_NAME = "EPR";

    private PolicyControl() {
    }

    public static void setPolicy(PolicyData policy) throws ConsoleException {
        checkLimit(policy);
        policy.setPolicyId(DcmStub.addPolicy(policy.getEntityId(), policy.getName(), policy.getPowerLimit(),
                policy.getState() == 1));
    }

    public static void updatePolicy(PolicyData policy) throws ConsoleException {
        checkLimit(policy);
        DcmStub.updatePolicy(policy.getPolicyId(), policy.getName(), policy.getPowerLimit());
    }

    private static void checkLimit(PolicyData policy) throws ConsoleIllegalArgumentException {
        if (policy.getPowerLimit() <= 0) {
            throw new ConsoleIllegalArgumentException("the power limit must be above 0 W", -1895890944);
        }
    }

    /**
     * The policies on the entity with the id.
     */
    public static PolicyData[] getPolicies(IdRequest req) throws ConsoleStubException {
        int[] ids = DcmStub.enumeratePolicies(req.getId());
        PolicyData[] policies = new PolicyData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            PolicyDataEx ex = DcmStub.getPolicyDataEx(ids[i]);
            policies[i] = new PolicyData();
            policies[i].setPolicyId(ids[i]);
            policies[i].setEntityId(ex.getEntityId());
            policies[i].setName(ex.getPolicyDescription());
            policies[i].setPowerLimit(ex.getPowerLimit());
            policies[i].setState(ex.isEnabled() ? 1 : 0);
        }
        return policies;
    }

    public static void removePolicies(IdArrayRequest req) throws ConsoleStubException {
        for (int id : req.getId()) {
            DcmStub.removePolicy(id);
        }
    }

    /**
     * State 1 enables the policy, any other disables it.
     */
    public static void setPolicyState(SetStateRequest req) throws ConsoleStubException {
        DcmStub.setPolicyState(req.getId(), req.getState() == 1);
    }

    /**
     * The entities right below the one with the id, each with its properties.
     */
    public static EntityDetailedInfo[] getDirectChildren(IdRequest req) throws ConsoleStubException {
        return DcmStub.enumerateEntitiesWithDetails(req.getId(), null);
    }

    public static void powerOnServer(IdRequest req) throws ConsoleStubException {
        DcmStub.powerOnServer(req.getId());
    }

    public static void powerOffServer(IdRequest req) throws ConsoleStubException {
        DcmStub.powerOffServer(req.getId(), PowerOffOption.SOFT_OFF);
    }

    /**
     * Turns EPR on for each room that does not have it yet.
     */
    public static void addEPRTasks(IdArrayRequest req) throws ConsoleException {
        DatabaseAccess db = DatabaseAccess.getInstance();
        Set<Integer> on = new HashSet<Integer>();
        for (EPRInfo room : db.getRoomLevelEPRTaskInfo(req.getId())) {
            on.add(room.getRoomId());
        }
        Date now = new Date();
        for (int room : req.getId()) {
            if (!on.add(room)) {
                continue;
            }
            db.addEPRTaskInfo(new EPRInfo(room, room, 0, now));
            for (int server : DcmStub.enumerateEntitiesRecursively(room, EntityType.NODE)) {
                applyEPR(server, room, now);
            }
        }
    }

    /**
     * Turns EPR off for the rooms and undoes what it did to their servers.
     */
    public static void removeEPRTasks(IdArrayRequest req) throws ConsoleDbException {
        if (req.getId() == null || req.getId().length == 0) {
            return;
        }
        DatabaseAccess db = DatabaseAccess.getInstance();
        for (EPRInfo record : db.getEPRTaskInfo(req.getId(), true)) {
            undoEPR(record);
        }
        db.deleteEPRTaskInfo(req.getId(), true);
    }

    /**
     * The rooms with EPR on, oldest first.
     */
    public static EPRInfo[] getEPRTaskInfo() throws ConsoleDbException {
        return DatabaseAccess.getInstance().getRoomLevelEPRTaskInfo(null);
    }

    /**
     * The EPR actions of the servers in the room.
     */
    public static EPRActionInfo[] getEPRActionData(int roomId) throws ConsoleDbException {
        return DatabaseAccess.getInstance().getRoomLevelEPRActionInfo(roomId);
    }

    /**
     * Drops the EPR records and policies of entities (or, byRoom, of rooms) that are being deleted.
     */
    public static void deleteEPRPolicies(int[] ids, boolean byRoom) throws ConsoleDbException, ConsoleStubException {
        if (ids == null || ids.length == 0) {
            return;
        }
        DatabaseAccess db = DatabaseAccess.getInstance();
        for (EPRInfo record : db.getEPRTaskInfo(ids, byRoom)) {
            removeEPRPolicy(record);
        }
        db.deleteEPRTaskInfo(ids, byRoom);
    }

    /**
     * Servers moved from oldRoom to newRoom (0 or less: none) leave the EPR of the old room and
     * take that of the new one.
     */
    public static void processEPRRoomChange(int[] servers, int oldRoom, int newRoom)
            throws ConsoleDbException, ConsoleStubException {
        if (servers == null || servers.length == 0 || oldRoom == newRoom) {
            return;
        }
        DatabaseAccess db = DatabaseAccess.getInstance();
        boolean oldOn = oldRoom > 0 && db.getRoomLevelEPRTaskInfo(new int[] {oldRoom}).length > 0;
        boolean newOn = newRoom > 0 && db.getRoomLevelEPRTaskInfo(new int[] {newRoom}).length > 0;
        if (oldOn && newOn) {
            db.editEPRTaskInfo(servers, newRoom);
            for (int server : servers) {
                EPRActionInfo action = db.getEPRActionInfo(server);
                if (action != null) {
                    action.setEpr_room(newRoom);
                    db.updateEPRActionInfo(action);
                }
            }
        } else if (oldOn) {
            for (EPRInfo record : db.getEPRTaskInfo(servers, false)) {
                undoEPR(record);
            }
            db.deleteEPRTaskInfo(servers, false);
        } else if (newOn) {
            Date now = new Date();
            for (int server : servers) {
                applyEPR(server, newRoom, now);
            }
        }
    }

    private static void applyEPR(int server, int room, Date now) throws ConsoleDbException {
        DatabaseAccess db = DatabaseAccess.getInstance();
        EPRActionInfo action = db.getEPRActionInfo(server);
        int wanted = action == null ? EPR_NONE : action.getUser_action();
        int done = EPR_NONE;
        int policy = 0;
        try {
            if (wanted == EPR_CAP) {
                int idle = DcmStub.getAllActiveIdlePowerEstimation(new int[] {server})[0];
                policy = DcmStub.addPolicy(server, EPR_POLICY_NAME, idle, true);
                done = EPR_CAP;
            } else if (wanted == EPR_POWER_OFF) {
                DcmStub.powerOffServer(server, PowerOffOption.SOFT_OFF);
                done = EPR_POWER_OFF;
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("EPR action " + wanted + " failed on server " + server + ": " + e.getMessage());
        }
        db.addEPRTaskInfo(new EPRInfo(room, server, policy, now));
        if (action != null) {
            db.updateEPRActionInfo(new EPRActionInfo(server, wanted, done, room));
        }
    }

    private static void undoEPR(EPRInfo record) throws ConsoleDbException {
        if (record.getRoomId() == record.getEntityId()) {
            return;
        }
        DatabaseAccess db = DatabaseAccess.getInstance();
        int server = record.getEntityId();
        EPRActionInfo action = db.getEPRActionInfo(server);
        removeEPRPolicy(record);
        if (action != null && action.getEpr_action() == EPR_POWER_OFF) {
            try {
                DcmStub.powerOnServer(server);
            } catch (ConsoleStubException e) {
                AppLogger.warn("EPR could not power on server " + server + " again: " + e.getMessage());
            }
        }
        if (action != null) {
            db.updateEPRActionInfo(new EPRActionInfo(server, action.getUser_action(), EPR_NONE, 0));
        }
    }

    /**
     * A policy already gone from the management server is only logged.
     */
    private static void removeEPRPolicy(EPRInfo record) {
        if (record.getPolicyId() <= 0) {
            return;
        }
        try {
            DcmStub.removePolicy(record.getPolicyId());
        } catch (ConsoleStubException e) {
            AppLogger.warn("EPR policy " + record.getPolicyId() + " could not be removed: " + e.getMessage());
        }
    }
}
