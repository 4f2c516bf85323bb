/*
 * Streams UnhealthySSDData rows to the writer, asking the management server for each row's server
 * name on the way. The header ends with println's line separator while the rows end with CRLF.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.PrintWriter;

/**
 * Writes one CSV row per SMART attribute that fell below its threshold, with the server's name.
 */
public class ExportUnhealthySSD {

    private PrintWriter writer;
    private UnhealthySSDData[] datas;

    public ExportUnhealthySSD(PrintWriter writer, UnhealthySSDData[] datas) {
        this.writer = writer;
        this.datas = datas;
    }

    public void export() throws ConsoleStubException {
        writer.println("Server Name,Serial Number,Attribute,Value,Threshold,Raw Value");
        for (UnhealthySSDData data : datas) {
            // A failing name lookup throws out of export, so rows written before it stay in the
            // writer and the flush below is skipped.
            writer.print(String.format("%s,%s,%s,%d,%d,%d\r\n",
                    DcmStub.getEntityProperty(data.getEntityId(), EntityProperty.NAME), data.getSerialNumber(),
                    data.getAttribute(), data.getValue(), data.getThreshold(), data.getRawValue()));
        }
        writer.flush();
    }
}
