/*
 * Tests DcModelServlet's hierarchy, device, import and discovery ops, each sent through
 * ServletJobs.run in a session it logs in. The hierarchy test nests a datacenter, room, row and
 * rack, and registers two servers with the DCM stub server before adding them. It then moves them
 * into the rack and checks the listed group path and paging. The import test builds a one-row
 * spreadsheet in memory with Apache POI, imports it through ExcelImporter and polls DcmStub until
 * the device has a group. The discovery test only checks that a task is created.
 */
package com.intel.console.server.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.console.server.dcModeling.DiscoveryManager;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import stubs.dcm.DcmServer;

/* the hierarchy and device ops of DcModelServlet, as a client sends them */
public class DcModelServletTest {

    /**
     * Sends an add op and returns the id in the answer's response object. Jackson's asInt gives 0
     * when no id came back.
     */
    private static int add(HttpSession s, String op, String requestObj) throws Exception {
        return ServletJobs.run(new DcModelServlet(), s, op, requestObj).path("responseObj").path("id").asInt();
    }

    @Test
    public void aRacksTwoServersAreListed() throws Exception {
        TestDatabase.init();
        HttpSession s = ServletJobs.login("hierarchyJobs", 0);
        // Each group's id becomes the parent of the next, so after the loop parent holds the
        // rack's id. The datacenter is sent with parent -2.
        int parent = -2;
        for (String type : new String[] { "DATACENTER", "ROOM", "ROW", "RACK" }) {
            parent = add(s, "addGroup", "{\"type\":\"" + type + "\",\"name\":\"" + type + "\",\"parentId\":" + parent
                    + ",\"space\":42}");
        }
        String address = "127.13." + (System.nanoTime() % 250) + ".";
        int[] servers = new int[2];
        for (int i = 0; i < 2; i++) {
            // Registered with the stub DCM server as an IPMI device before addDevice names the
            // address.
            DcmServer.get().registerDevice(ProtocolType.IPMI, address + i, null, new EntityDiscoverInfo(address + i,
                    "com.intel.dcm.plugin.IPMIPlugin", "Server", "S2600", "Power monitoring", null, "tag" + i));
            servers[i] = add(s, "addDevice", "{\"type\":\"Server\",\"protocolType\":\"IPMI\",\"ip\":\"" + address + i
                    + "\",\"name\":\"server" + i + "\",\"protocolInfo\":[]}");
        }
        // Moves both servers from oldParentId 0 into the rack.
        ServletJobs.run(new DcModelServlet(), s, "moveGroups", "{\"oldParentId\":0,\"newParentId\":" + parent
                + ",\"entities\":[" + servers[0] + "," + servers[1] + "],\"deviceType\":\"node\"}");

        JsonNode list = ServletJobs.run(new DcModelServlet(), s, "getDeviceListEx",
                "{\"inHierarchy\":\"yes\",\"deviceType\":[\"Server\"]}").path("responseObj");
        // Devices are keyed by id, so the two servers are found in any order, whatever else the
        // list holds.
        Map<Integer, JsonNode> listed = new HashMap<>();
        for (JsonNode device : list) {
            listed.put(device.path("deviceId").asInt(), device);
        }
        for (int i = 0; i < 2; i++) {
            assertEquals("server" + i, listed.get(servers[i]).path("name").asText());
            // The full group path joins the group names from datacenter down to rack with " > ".
            assertEquals("DATACENTER > ROOM > ROW > RACK", listed.get(servers[i]).path("fullGroup").asText());
        }

        // ServletJobs.run writes this string right after "requestObj":, so it closes an empty
        // request object and adds criteriaObj beside it. With one row per page, the first page
        // must list exactly one device.
        JsonNode page = ServletJobs.run(new DcModelServlet(), s, "getDeviceList",
                "{},\"criteriaObj\":{\"paginationObj\":{\"currentPage\":0,\"rowCountPerPage\":1}}");
        assertEquals(1, page.path("responseObj").size());
    }

    @Test
    public void anImportedDeviceJoinsTheAdministratorsGroupNotATenantsOfTheSameName() throws Exception {
        TestDatabase.init();
        HttpSession s = ServletJobs.login("importJobs", 0);
        String group = "imported" + System.nanoTime();
        // The tenant's group has the same name as the spreadsheet's GROUP column and is marked
        // with ownerid 5 in its customized info.
        CustomizedInfo tenant = new CustomizedInfo(null);
        tenant.SetValue("ownerid", "5");
        int tenantGroup = DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[] {
                new Property(EntityProperty.NAME, group), new Property(EntityProperty.CUSTOMIZED_INFO, tenant.toString())}, true);
        // A header row and one data row: an unmanaged server placed under a datacenter, room, row
        // and rack, and in the group sharing the tenant group's name.
        String[][] cells = { { "NAME", "TYPE", "DC", "ROOM", "ROW", "RACK", "GROUP" },
                { group + "-server", "Unmanaged server", "impDc", "impRoom", "impRow", "impRack", group } };
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (Workbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(file);
        }
        // The importer is launched before the import and closed in the finally, even when an
        // assert fails.
        ExcelImporter.getInstance().launch();
        try {
            // saveFile returns the name the upload was stored under, which the importExcel request
            // then sends along with the original file name.
            String saved = ExcelImporter.getInstance().saveFile(new ByteArrayInputStream(file.toByteArray()), "devices.xlsx", 1);
            ServletJobs.run(new DcModelServlet(), s, "importExcel", "{\"filename\":\"" + saved + "\",\"originalname\":\"devices.xlsx\"}");
            int[] groups = {};
            // The device appears only after the import has worked. Polls up to 100 times at 100
            // ms, about ten seconds, until the device exists and has a group.
            for (int i = 0; i < 100 && groups.length == 0; i++) {
                Thread.sleep(100);
                int[] device = DcmStub.findEntities(EntityProperty.NAME, group + "-server", true);
                groups = device.length == 0 ? groups : DcmStub.getImmediateLogicalPredecessors(device[0]);
            }
            assertEquals(1, groups.length);
            // The name search must find the tenant's group first and then the device's group as a
            // second group of that name. So the import made its own group instead of joining the
            // tenant's.
            assertArrayEquals(new int[] { tenantGroup, groups[0] }, DcmStub.findEntities(EntityProperty.NAME, group, true));
        } finally {
            ExcelImporter.getInstance().close();
        }
    }

    @Test
    public void aDiscoveryTaskSentWithItsCountersAtZeroIsAdded() throws Exception {
        TestDatabase.init();
        HttpSession s = ServletJobs.login("hierarchyJobs", 0);
        // DiscoveryManager is initialised before the op and closed in the finally.
        DiscoveryManager.getInstance().init();
        try {
            int id = add(s, "addDiscoveryTask", "{\"startIp\":\"127.14.0.1\",\"endIp\":\"127.14.0.2\",\"protocolType\":\"IPMI\","
                    + "\"begin_date\":0,\"requestCount\":0,\"responseCount\":0,\"protocolInfo\":[{\"name\":\"user\",\"value\":\"admin\"}]}");
            assertTrue(id > 0);
            DiscoveryManager.getInstance().deleteTask(id);
        } finally {
            DiscoveryManager.getInstance().close();
        }
    }
}
