/*
 * Exercises PolicyControl against the DCM stub and the test database. A power-capping policy is
 * set, updated, switched off, refused a bad update and removed. A room's emergency power reduction
 * is turned on, watches one server move to another room, and is turned off. Servers are created
 * through DcmStub, and their reduction actions are stored through DatabaseAccess. Power samples go
 * to the stub DcmServer, and the room's cap is expected to equal one of them. Every check reads
 * state back through PolicyControl, DcmStub or DatabaseAccess instead of trusting the objects the
 * test passed in.
 */
package com.intel.console.server.policycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.SetStateRequest;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Date;

import org.junit.Test;

import stubs.dcm.DcmServer;

/* power policies and emergency power reduction, as PowerControlServlet and DcModel call them */
public class PolicyControlTest {

    /**
     * One mapper builds request beans from JSON text, in the same form the servlets receive them.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Adds a node that reports soft power-off capability, places it in the room and stores the
     * reduction action it should get, returning the new entity id.
     */
    private static int server(int room, int eprAction) throws Exception {
        int id = DcmStub.addEntity(EntityType.NODE, new Property[] {
                new Property(EntityProperty.CAPABILITIES, NodeCapabilityType.SOFT_POWER_OFF.getDescription())}, true);
        DcmStub.associateEntity(room, id);
        DatabaseAccess.getInstance().deleteEPRActionInfo(new int[] {id}); // rows of an earlier run's entity
        DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(id, eprAction));
        return id;
    }

    private static IdArrayRequest ids(int... ids) {
        IdArrayRequest req = new IdArrayRequest();
        req.setId(ids);
        return req;
    }

    /**
     * The IdRequest is built by Jackson from {"id":n}, not through a setter.
     */
    private static IdRequest id(int id) throws Exception {
        return JSON.readValue("{\"id\":" + id + "}", IdRequest.class);
    }

    @Test
    public void policiesAreSetChangedAndRemovedOnTheirEntity() throws Exception {
        int node = DcmStub.addEntity(EntityType.NODE, new Property[0], true);
        // The policy targets the new node with a 300 W limit and state 1.
        PolicyData policy = JSON.readValue("{\"entityId\":" + node + ",\"name\":\"cap\",\"powerLimit\":300,\"state\":1}",
                PolicyData.class);
        // The rest of the test relies on setPolicy writing the new policy id back into this same
        // object, since updatePolicy and setPolicyState below address the policy by that id.
        PolicyControl.setPolicy(policy);
        policy.setPowerLimit(250);
        PolicyControl.updatePolicy(policy);
        PolicyControl.setPolicyState(JSON.readValue("{\"id\":" + policy.getPolicyId() + ",\"state\":0}",
                SetStateRequest.class));
        // Exactly one policy holding 250 W and state 0 shows that the update and the state change
        // edited the stored row and added none.
        PolicyData[] set = PolicyControl.getPolicies(id(node));
        assertEquals(1, set.length);
        assertEquals(policy.getPolicyId(), set[0].getPolicyId());
        assertEquals(250, set[0].getPowerLimit());
        assertEquals(0, set[0].getState());
        policy.setPowerLimit(0);
        try {
            PolicyControl.updatePolicy(policy);
            fail("a limit of 0 W is refused");
        } catch (ConsoleIllegalArgumentException e) {
            // After the 0 W update is refused, the stored limit is still 250, so a failed update
            // leaves the row unchanged.
            assertEquals(250, PolicyControl.getPolicies(id(node))[0].getPowerLimit());
        }
        PolicyControl.removePolicies(ids(policy.getPolicyId()));
        assertEquals(0, PolicyControl.getPolicies(id(node)).length);
    }

    @Test
    public void eprCapsOrPowersOffTheRoomsServersAndUndoesItWhenTurnedOffOrLeft() throws Exception {
        TestDatabase.init();
        int room = DcmStub.addEntity(EntityType.ROOM, new Property[0], true);
        int other = DcmStub.addEntity(EntityType.ROOM, new Property[0], true);
        // Both room ids may have reduction policies left from an earlier run against the stored
        // database, so these are cleared before any server is added.
        PolicyControl.deleteEPRPolicies(new int[] {room, other}, true);
        // One server is capped and two are powered off; the third is the one that later leaves the
        // room.
        int capped = server(room, PolicyControl.EPR_CAP);
        int off = server(room, PolicyControl.EPR_POWER_OFF);
        int moved = server(room, PolicyControl.EPR_POWER_OFF);
        // Both samples fall within the last minute, 180 W and then 140 W thirty seconds later. The
        // cap asserted below, 140, is the later and lower of the two.
        long t = System.currentTimeMillis() - 60000;
        DcmServer.get().addSample(capped, MetricType.IT_EQPMNT_PWR, new Date(t), 180);
        DcmServer.get().addSample(capped, MetricType.IT_EQPMNT_PWR, new Date(t + 30000), 140);

        PolicyControl.addEPRTasks(ids(room));
        // Turning reduction on twice for the same room must still leave one task entry, which
        // eprRooms counts.
        PolicyControl.addEPRTasks(ids(room));
        assertEquals(1, eprRooms(room));
        PolicyData[] caps = PolicyControl.getPolicies(id(capped));
        assertEquals(1, caps.length);
        assertEquals(140, caps[0].getPowerLimit());
        assertEquals("off", DcmStub.getEntityProperty(off, EntityProperty.NODE_STATUS));
        // Once reduction is on, every stored action row records the same value in user_action and
        // epr_action.
        for (EPRActionInfo action : PolicyControl.getEPRActionData(room)) {
            assertEquals(action.getUser_action(), action.getEpr_action());
        }

        // The move is made in the stub first; processEPRRoomChange is then told the old and new
        // room. The moved server is expected back on, and the room keeps two action rows.
        DcmStub.disassociateEntity(room, moved);
        DcmStub.associateEntity(other, moved);
        PolicyControl.processEPRRoomChange(new int[] {moved}, room, other);
        assertEquals("on", DcmStub.getEntityProperty(moved, EntityProperty.NODE_STATUS));
        assertEquals(2, PolicyControl.getEPRActionData(room).length);

        // Turning reduction off undoes it: the cap policy is gone and the powered-off server is on
        // again. The room has no action rows left, and the server's stored action is reset to
        // EPR_NONE.
        PolicyControl.removeEPRTasks(ids(room));
        assertEquals(0, PolicyControl.getPolicies(id(capped)).length);
        assertEquals("on", DcmStub.getEntityProperty(off, EntityProperty.NODE_STATUS));
        assertEquals(0, PolicyControl.getEPRActionData(room).length);
        assertEquals(PolicyControl.EPR_NONE, DatabaseAccess.getInstance().getEPRActionInfo(off).getEpr_action());
    }

    /**
     * Counts task entries for one room across all of getEPRTaskInfo, so a duplicate added by a
     * second addEPRTasks would give 2.
     */
    private static int eprRooms(int room) throws Exception {
        int found = 0;
        for (EPRInfo info : PolicyControl.getEPRTaskInfo()) {
            if (info.getRoomId() == room) {
                found++;
            }
        }
        return found;
    }
}
