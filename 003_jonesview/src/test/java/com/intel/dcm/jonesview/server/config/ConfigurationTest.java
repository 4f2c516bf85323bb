/*
 * Runs Configuration.main with no arguments and checks its console output line by line, by
 * swapping System.out for a buffer during the call.
 */
package com.intel.dcm.jonesview.server.config;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConfigurationTest {

    /* job: Configuration.main prints what it read from conf/user.config.xml, the password decrypted */
    @Test
    public void mainPrintsTheShippedConfiguration() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The autoflushing PrintStream sends each println straight into buf, and finally puts the
        // real stdout back even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Configuration.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The trim drops the last line break, and \R splits on any line break, so the comparison
        // does not depend on the platform's line separator.
        assertArrayEquals(new String[] {"127.0.0.1", "5432", "dcmdba", "dcmdba", "5"}, buf.toString().trim().split("\\R"));
    }
}
