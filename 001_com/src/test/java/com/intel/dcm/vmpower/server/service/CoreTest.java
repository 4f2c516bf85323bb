/*
 * Boots Core.main on a daemon thread against a SimAgent on UDP port 11665 and a registry created
 * on port 1099. It then drives Core through RmiClient and the RMI interface: adding, replacing and
 * removing hosts, reading VM info and reading stored power back. Finally it checks that a new Core
 * reloads the hosts left in storage.
 */
package com.intel.dcm.vmpower.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.Date;

import org.junit.Test;

import com.intel.dcm.vmpower.agent.SimAgent;
import com.intel.dcm.vmpower.agent.UDPListener;
import com.intel.dcm.vmpower.client.RmiClient;
import com.intel.dcm.vmpower.server.db.DataLogic;
import com.intel.dcm.vmpower.server.rmi.VmPowerRmiInterface;
import com.intel.dcm.vmpower.server.rmi.helper.VmPowerDataWithTime;

/* the monitor server from its main, with a simulated agent, PostgreSQL and an RMI registry */
public class CoreTest {

    @Test
    public void serverManagesHostsAndStoresPower() throws Exception {
        File conf = File.createTempFile("user.config", ".xml");
        String xml = new String(Files.readAllBytes(new File("conf/user.config.xml").toPath()), "UTF-8");
        // Every element whose text is exactly 60 becomes 2; the five-second wait later expects at
        // least two power records.
        Files.write(conf.toPath(), xml.replace(">60<", ">2<").getBytes("UTF-8"));
        System.setProperty("sdk.config.file", conf.getPath());
        DataLogic db = new DataLogic();
        // Starts from no stored hosts, so the ids and counts checked below hold.
        for (VmServer s : db.getAllServer()) {
            db.rmServer(s.getId());
        }
        LocateRegistry.createRegistry(1099);
        new UDPListener(new SimAgent(), 11665).start();
        Thread core = new Thread() {
            public void run() {
                Core.main(new String[] {"11665"});
            }
        };
        core.setDaemon(true);
        core.start();
        VmPowerRmiInterface rmi = null;
        // Up to 50 tries 200 ms apart, about 10 s, until Core has bound RMI_NAME.
        for (int i = 0; rmi == null && i < 50; i++) {
            Thread.sleep(200);
            try {
                rmi = (VmPowerRmiInterface) Naming.lookup(Core.RMI_NAME);
            } catch (java.rmi.NotBoundException e) {
                // not yet bound
            }
        }
        Date start = new Date(System.currentTimeMillis() - 5000);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures RmiClient's output for an exact match; the finally restores System.out even
        // when main throws.
        System.setOut(new PrintStream(printed));
        try {
            RmiClient.main(new String[0]); // adds host 2 and asks its VMs
        } finally {
            System.setOut(out);
        }
        assertEquals("2", printed.toString());

        // A second set for the same id replaces its address; an empty address removes the host.
        rmi.setServer(3, "127.0.0.1");
        rmi.setServer(3, "localhost");
        assertEquals("localhost", rmi.getServer(3).getIp());
        rmi.setServer(3, "");
        assertNull(rmi.getServer(3));
        assertEquals("Domain-1", rmi.getVmInfo(2)[1].getName());

        Thread.sleep(5000);
        VmPowerDataWithTime[] power = rmi.getPowerData(2, start, new Date());
        assertTrue(power.length >= 2);
        assertEquals(0, power[0].getVmid());
        assertEquals(1, power[power.length - 1].getVmid());
        assertEquals(2, power[0].getHostid());

        // Host 2 comes back from storage, while host 3, removed above, does not.
        Core restarted = new Core(); // reloads the stored hosts
        assertEquals("127.0.0.1", restarted.getServer(2).getIp());
        assertNull(restarted.getServer(3));
        restarted.close();
    }
}
