/*
 * Writes a fixed header, then one CSV line per entity with its energy value and begin and end
 * times, and flushes the writer at the end.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.exception.ConsoleStubException;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ExportEnergyComparisonData {

    private PrintWriter writer;
    private EntityEngeryData[] datas;

    /**
     * Each exporter holds its own formatters; the Z pattern appends the numeric zone offset to
     * each time.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ssZ");
    private final DecimalFormat valueFormat = new DecimalFormat("0.000");

    public ExportEnergyComparisonData(PrintWriter writer, EntityEngeryData[] datas) {
        this.writer = writer;
        this.datas = datas;
    }

    public void export() throws ConsoleStubException {
        writer.println("Entity Name,IT Equipment Energy,Start Time, End Time");
        for (EntityEngeryData data : datas) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(data.getEntityName());
            sb.append(',');
            // A value of -1 marks a missing value and leaves the cell empty; otherwise the value
            // is scaled by 0.001 and printed with three decimals, so 12345 becomes 12.345.
            sb.append(data.getValue() == -1 ? "" : valueFormat.format((double) data.getValue() * 0.001));
            sb.append(',');
            sb.append(data.getBegin() == null ? "" : timeFormat.format(data.getBegin()));
            sb.append(',');
            sb.append(data.getEnd() == null ? "" : timeFormat.format(data.getEnd()));
            sb.append("\r\n");
            writer.print(sb.toString());
        }
        // The writer is flushed but not closed here.
        writer.flush();
    }
}
