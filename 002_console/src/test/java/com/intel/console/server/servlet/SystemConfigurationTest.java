/*
 * Tests DcModelServlet's firmware-update tasks against FirmwareUpdateManager and the DCM stub
 * server. In each test a node with firmware provisioning capability is added through DcmStub, a
 * task is added through the servlet, and the task list is polled until the manager has run the
 * task. One test reads a BIOS option set on the stub server and downloads it as a file. The other
 * schedules a setting change a few seconds ahead, restarts the manager before the change is due,
 * and expects it to run after the restart.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.FirmwareUpdateManager;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.dcm.DcmServer;

/** Job "firmware update, system configuration": read a server's system configuration, then download it. */
public class SystemConfigurationTest {

    @Test
    public void readsAServersConfigurationAndDownloadsIt() throws Exception {
        TestDatabase.init();
        new File("data_files").mkdir(); // as ExcelImporter makes it at the console's start
        FirmwareUpdateManager.getInstance().init();
        HttpSession session = ServletJobs.login("sysconf_" + System.nanoTime(), 0);
        int server = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "sysconf"),
                new Property(EntityProperty.BMC_ADDRESS, "127.15.0.1"), new Property(EntityProperty.DEVICE_MODEL, "M15"),
                new Property(EntityProperty.CAPABILITIES, NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription()) }, true);
        // The node was added straight through DcmStub, so the model's device list is marked dirty
        // before the servlet looks the node up.
        DcModel.setDeviceListDirty();
        // The stub server reports this one BIOS option for the node, and the downloaded file must
        // hold it.
        DcmServer.get().setBiosOption(new int[] { server }, "TurboMode", "Enabled");

        // The answer's response object is the new task's id.
        int task = ServletJobs.run(new DcModelServlet(), session, "addFirmwareUpdateTask",
                "{\"taskType\":1,\"fileType\":0,\"ids\":[" + server + "]}").get("responseObj").asInt();
        String fileName = null;
        // Polls up to 50 times at 100 ms until this task's entry in the list carries a result file
        // name.
        for (int wait = 0; wait < 50 && fileName == null; wait++) {
            Thread.sleep(100);
            for (JsonNode t : ServletJobs.run(new DcModelServlet(), session, "getFirmwareUpdateTaskList", null).get("responseObj")) {
                if (t.get("taskId").asInt() == task && t.has("fileName")) {
                    fileName = t.get("fileName").asText();
                }
            }
        }
        // getSysConfResultFile names the file first. The download is a second request on the same
        // session, a GET to the Do op, and its body is the file itself, not JSON.
        ServletJobs.run(new DcModelServlet(), session, "getSysConfResultFile", "{\"name\":\"" + fileName + "\"}");
        MockHttpServletRequest download = new MockHttpServletRequest("GET", "/console/DcModelServlet/getSysConfResultFileDo");
        download.setPathInfo("/getSysConfResultFileDo");
        download.setSession(session);
        MockHttpServletResponse file = new MockHttpServletResponse();
        new DcModelServlet().doJob(download, file);
        // One option gives one line in name=value form, ending in a newline.
        assertEquals("TurboMode=Enabled\n", file.getContentAsString());
        ServletJobs.run(new DcModelServlet(), session, "deleteFirmwareUpdateTask", "{\"id\":" + task + "}");
    }

    @Test
    public void aSettingChangeScheduledBeforeARestartRunsAfterIt() throws Exception {
        TestDatabase.init();
        FirmwareUpdateManager.getInstance().init();
        HttpSession session = ServletJobs.login("sysconf_" + System.nanoTime(), 0);
        int server = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "setting"),
                new Property(EntityProperty.BMC_ADDRESS, "127.15.0.2"),
                new Property(EntityProperty.CAPABILITIES, NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription()) }, true);
        DcModel.setDeviceListDirty();
        // Begin date three seconds ahead, formatted with the time zone written right after the
        // seconds.
        String begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz").format(new Date(System.currentTimeMillis() + 3000));
        int task = ServletJobs.run(new DcModelServlet(), session, "addFirmwareUpdateTask", "{\"taskType\":2,"
                + "\"settingName\":\"TurboMode\",\"settingValue\":\"Disabled\",\"ids\":[" + server + "],\"beginDate\":\""
                + begin + "\"}").get("responseObj").asInt();
        // The manager is closed and initialised again before the begin date, so the task must
        // still run even though it was added before the restart.
        FirmwareUpdateManager.getInstance().close(); // the console stops before the task is due, and starts again
        FirmwareUpdateManager.getInstance().init();

        int succeeded = 0;
        // Sums this task's success count, polling up to 100 times at 100 ms, about ten seconds.
        // Exactly one success is expected for the one server.
        for (int wait = 0; wait < 100 && succeeded == 0; wait++) {
            Thread.sleep(100);
            for (JsonNode t : ServletJobs.run(new DcModelServlet(), session, "getFirmwareUpdateTaskList", null).get("responseObj")) {
                succeeded += t.get("taskId").asInt() == task ? t.get("successCount").asInt() : 0;
            }
        }
        assertEquals(1, succeeded);
    }
}
