package com.intel.console.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.server.database.TestDatabase;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import stubs.dcm.DcmServer;

/* the hierarchy and device ops of DcModelServlet, as a client sends them */
public class DcModelServletTest {

    private static int add(HttpSession s, String op, String requestObj) throws Exception {
        return ServletJobs.run(new DcModelServlet(), s, op, requestObj).path("responseObj").path("id").asInt();
    }

    @Test
    public void aRacksTwoServersAreListed() throws Exception {
        TestDatabase.init();
        HttpSession s = ServletJobs.login("hierarchyJobs", 0);
        int parent = -2;
        for (String type : new String[] { "DATACENTER", "ROOM", "ROW", "RACK" }) {
            parent = add(s, "addGroup", "{\"type\":\"" + type + "\",\"name\":\"" + type + "\",\"parentId\":" + parent
                    + ",\"space\":42}");
        }
        String address = "127.13." + (System.nanoTime() % 250) + ".";
        int[] servers = new int[2];
        for (int i = 0; i < 2; i++) {
            DcmServer.get().registerDevice(ProtocolType.IPMI, address + i, null, new EntityDiscoverInfo(address + i,
                    "com.intel.dcm.plugin.IPMIPlugin", "Server", "S2600", "Power monitoring", null, "tag" + i));
            servers[i] = add(s, "addDevice", "{\"type\":\"Server\",\"protocolType\":\"IPMI\",\"ip\":\"" + address + i
                    + "\",\"name\":\"server" + i + "\",\"protocolInfo\":[]}");
        }
        ServletJobs.run(new DcModelServlet(), s, "moveGroups", "{\"oldParentId\":0,\"newParentId\":" + parent
                + ",\"entities\":[" + servers[0] + "," + servers[1] + "],\"deviceType\":\"node\"}");

        JsonNode list = ServletJobs.run(new DcModelServlet(), s, "getDeviceListEx",
                "{\"inHierarchy\":\"yes\",\"deviceType\":[\"Server\"]}").path("responseObj");
        Map<Integer, JsonNode> listed = new HashMap<>();
        for (JsonNode device : list) {
            listed.put(device.path("deviceId").asInt(), device);
        }
        for (int i = 0; i < 2; i++) {
            assertEquals("server" + i, listed.get(servers[i]).path("name").asText());
            assertEquals("DATACENTER > ROOM > ROW > RACK", listed.get(servers[i]).path("fullGroup").asText());
        }

        JsonNode page = ServletJobs.run(new DcModelServlet(), s, "getDeviceList",
                "{},\"criteriaObj\":{\"paginationObj\":{\"currentPage\":0,\"rowCountPerPage\":1}}");
        assertEquals(1, page.path("responseObj").size());
    }
}
