/*
 * Tests scheduled power control at two levels: the PowerControl service, which runs a due
 * power-off task against a logical group's servers and records one result per server, and the
 * DatabaseAccess calls that store tasks by group. The first test builds a group in DcmStub and
 * starts the service with launch. It then adds a task due half a second later and polls the stored
 * task until its progress reaches 100. It checks the per-server results, and that removing tasks
 * by group also drops their per-server info. The last test calls the static nextRun directly with
 * fixed moments and needs no database.
 */
package com.intel.console.server.powercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/* scheduled power control, as the power-control servlets and the group deletion call it */
public class PowerControlTest {

    /**
     * Adds a node with the given BMC address to the group and returns its id. A null capability is
     * stored as an empty capability string, which gives a server with no power capability.
     */
    static int server(int group, String address, NodeCapabilityType cap) throws Exception {
        int id = DcmStub.addEntity(EntityType.NODE, new Property[] {new Property(EntityProperty.BMC_ADDRESS, address),
                new Property(EntityProperty.CAPABILITIES, cap == null ? "" : cap.getDescription())}, true);
        DcmStub.associateEntity(group, id);
        return id;
    }

    @Test
    public void scheduledPowerOffTurnsOffTheGroupsServersAndGoesWithTheGroup() throws Exception {
        TestDatabase.init();
        int group = DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[0], true);
        int soft = server(group, "10.0.0.1", NodeCapabilityType.SOFT_POWER_OFF);
        int none = server(group, "10.0.0.2", null);
        PowerControl control = PowerControl.getInstance();
        // Clears tasks left by an earlier run whose group got the same id, so the lookup by group
        // below finds only this test's task.
        control.removePowerControlTaskByGroup(new int[] {group}); // an earlier run's group of that id
        // The service is launched before the task is added. The close in the finally stops it even
        // when an assert fails.
        control.launch();
        try {
            PowerControlTask task = new PowerControlTask();
            task.setGroup_id(group);
            task.setTask_name("night");
            task.setTask_type(PowerControl.POWER_OFF);
            task.setOption(0);
            // Due 500 ms from now, so the run comes well inside the polling window below.
            task.setScheduled_date(new Date(System.currentTimeMillis() + 500));
            int id = control.addPowerControlTask(task);
            PowerControlTask stored = null;
            // Polls at most 50 times at 100 ms, about five seconds, and stops early once the
            // stored task reports progress 100.
            for (int i = 0; i < 50 && (stored == null || stored.getProgress() < 100); i++) {
                Thread.sleep(100);
                stored = DatabaseAccess.getInstance().getPowerControlTaskwithDetails(group)[0];
            }
            assertEquals(100, stored.getProgress());
            assertTrue(stored.getHasResult());
            assertEquals("off", DcmStub.getEntityProperty(soft, EntityProperty.NODE_STATUS));
            PowerControlTaskInfo[] info = control.getPowerControlTaskInfo(id);
            assertEquals(2, info.length);
            for (PowerControlTaskInfo each : info) {
                // The server with soft power off is expected to succeed and the one with no
                // capability to fail. Each result also carries its server's BMC address.
                assertEquals(each.getEntity_id() == none ? PowerControl.RESULT_FAILED : PowerControl.RESULT_DONE,
                        each.getResult());
                assertEquals(each.getEntity_id() == none ? "10.0.0.2" : "10.0.0.1", each.getIp());
            }

            // Removal by group must drop both the task row and its per-server info, checked
            // through the database and through the service.
            control.removePowerControlTaskByGroup(new int[] {group});
            assertEquals(0, DatabaseAccess.getInstance().getPowerControlTaskwithDetails(group).length);
            assertEquals(0, control.getPowerControlTaskInfo(id).length);
        } finally {
            control.close();
        }
    }

    @Test
    public void aGroupsPowerControlTasksAreItsOwn() throws Exception {
        TestDatabase.init();
        DatabaseAccess db = DatabaseAccess.getInstance();
        int[] groups = {DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[0], true),
                DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[0], true)};
        // Goes straight to DatabaseAccess without launching the service. Tasks left for these
        // group ids are cleared first and again in the finally.
        db.removePowerControlTaskByGroup(groups); // an earlier run's groups of those ids
        try {
            for (int group : groups) {
                PowerControlTask task = new PowerControlTask();
                task.setGroup_id(group);
                task.setTask_name("later");
                task.setTask_type(PowerControl.POWER_OFF);
                task.setCreate_date(new Date());
                // Scheduled an hour (3600000 ms) ahead; only storage and lookup by group are
                // tested here.
                task.setScheduled_date(new Date(System.currentTimeMillis() + 3600000));
                db.addPowerControlTask(task);
            }
            // Each group holds one task, so the lookup for the first group must return exactly
            // one, tagged with that group.
            PowerControlTask[] tasks = db.getPowerControlTasks(groups[0]);
            assertEquals(1, tasks.length);
            assertEquals(groups[0], tasks[0].getGroup_id());
        } finally {
            db.removePowerControlTaskByGroup(groups);
        }
    }

    @Test
    public void weeklyRunsFallOnTheTaskDaysWithinItsDates() {
        PowerControlTask task = new PowerControlTask();
        task.setSchedule_type(PowerControl.WEEKLY);
        task.setDays(new int[] {Calendar.WEDNESDAY, Calendar.MONDAY});
        // Start time 90 is read as minutes after midnight, so every expected run falls at 1:30.
        task.setStart_time(90);
        Date sunday = new GregorianCalendar(2026, Calendar.DECEMBER, 13, 12, 0).getTime();
        // From Sunday noon the nearest listed day is Monday, so the run is Monday 1:30. The days
        // array need not be in week order.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 1, 30).getTime(),
                PowerControl.nextRun(task, sunday));
        // One minute after Monday's run time, that day is spent and the next run is Wednesday
        // 1:30.
        Date mondayLate = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 1, 31).getTime();
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 16, 1, 30).getTime(),
                PowerControl.nextRun(task, mondayLate));
        // A start date on the Thursday after skips both listed days of that week, giving the
        // following Monday at 1:30.
        task.setStart_date(new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime());
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 21, 1, 30).getTime(),
                PowerControl.nextRun(task, sunday));
        // An end date on the Sunday before that Monday leaves no run in range, so nextRun returns
        // null.
        task.setEnd_date(new GregorianCalendar(2026, Calendar.DECEMBER, 20).getTime());
        assertNull(PowerControl.nextRun(task, sunday));
    }
}
