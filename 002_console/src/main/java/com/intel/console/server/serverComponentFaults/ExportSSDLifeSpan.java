package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.dcModel.SSDLifeData;

import java.io.PrintWriter;

/**
 * Writes one CSV row per SSD with its life left; the days left are N/A while the SSD has not
 * worn.
 */
public class ExportSSDLifeSpan {

    private PrintWriter writer;
    private SSDLifeData[] datas;

    public ExportSSDLifeSpan(PrintWriter writer, SSDLifeData[] datas) {
        this.writer = writer;
        this.datas = datas;
    }

    public void export() {
        writer.println("Server Name,Serial Number,Device Model,Life Left (%),Power-On Hours,Remaining Days");
        for (SSDLifeData data : datas) {
            writer.print(String.format("%s,%s,%s,%d,%s,%s\r\n", data.getName(), data.getSerialNumber(),
                    data.getDeviceModel(), data.getLifeLeft(),
                    data.getPowerOnHours() >= 0 ? Long.toString(data.getPowerOnHours()) : "N/A",
                    data.getRemainingDays() != null ? data.getRemainingDays().toString() : "N/A"));
        }
        writer.flush();
    }
}
