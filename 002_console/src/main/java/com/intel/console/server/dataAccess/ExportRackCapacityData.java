/*
 * Writes a rack capacity report as CSV: a header naming the weight unit, then one CRLF-terminated
 * row per GroupData with location, space, power and weight figures, and a single flush at the end.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.exception.ConsoleStubException;

import java.io.PrintWriter;

public class ExportRackCapacityData {

    private PrintWriter writer;
    private GroupData[] datas;
    /**
     * Used only as a label in the header. Weight values are printed as they are, so they must
     * already be in this unit, as convertGroupWeightData leaves them along with its returned
     * label.
     */
    private String weightUnit;

    public ExportRackCapacityData(PrintWriter writer, GroupData[] datas, String weightUnit) {
        this.writer = writer;
        this.datas = datas;
        this.weightUnit = weightUnit;
    }

    public void export() throws ConsoleStubException {
        // %1$s reuses the single weightUnit argument for all three weight columns.
        writer.println(
                String.format("Rack Name,dc,room,row,"
                        + "Space - Total (U),Space - Used (U),Space - Available (U), Space - Continuous (U), Space - Utilization,"
                        + " Power - Total (W), Power - Used (W), Power - Available (W), Power - Utilization,"
                        + " Weight - Total (%1$s), Weight - Used (%1$s), Weight - Available (%1$s), Weight - Utilization", weightUnit));

        for (GroupData rack : datas) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(rack.getName());
            sb.append(',');
            sb.append(rack.getDc());
            sb.append(',');
            sb.append(rack.getRoom());
            sb.append(',');
            sb.append(rack.getRow());
            sb.append(',');
            // Negative figures mean unknown and print as N/A in the space, power and weight
            // columns.
            sb.append(rack.getSpaceCapacity() >= 0 ? rack.getSpaceCapacity() : "N/A");
            sb.append(',');
            sb.append(rack.getSpaceUsed() >= 0 ? rack.getSpaceUsed() : "N/A");
            sb.append(',');
            sb.append(rack.getSpaceAvailable() >= 0 ? rack.getSpaceAvailable() : "N/A");
            sb.append(',');
            sb.append(rack.getMaxContinuousSpaceAvailable() >= 0 ? rack.getMaxContinuousSpaceAvailable() : "N/A");
            sb.append(',');
            // Utilizations are ratios scaled to percent with two decimals, so 0.4567 prints as
            // 45.67%.
            sb.append(rack.getSpaceUtilization() >= 0 ? String.format("%1.2f", rack.getSpaceUtilization() * 100) + "%" : "N/A");
            sb.append(',');
            sb.append(rack.getPowerCapacity() >= 0 ? rack.getPowerCapacity() : "N/A");
            sb.append(',');
            sb.append(rack.getPowerUsed() >= 0 ? rack.getPowerUsed() : "N/A");
            sb.append(',');
            sb.append(rack.getPowerAvailable() >=0 ? rack.getPowerAvailable() : "N/A");
            sb.append(',');
            sb.append(rack.getPowerUtilization() >= 0 ? String.format("%1.2f", rack.getPowerUtilization() * 100) + "%" : "N/A");
            sb.append(',');
            // Weights print rounded to whole numbers with no decimals.
            sb.append(rack.getWeightCapacity() >= 0 ? String.format("%.0f", rack.getWeightCapacity()) : "N/A");
            sb.append(',');
            sb.append(rack.getWeightUsed() >= 0 ? String.format("%.0f", rack.getWeightUsed()) : "N/A");
            sb.append(',');
            // Available weight follows capacity. With no known capacity it prints N/A, and with a
            // known capacity a negative available figure prints as 0 rather than N/A.
            if (rack.getWeightCapacity() >= 0) {
                sb.append(rack.getWeightAvailable() >= 0 ? String.format("%.0f", rack.getWeightAvailable()) : 0);
            } else {
                sb.append("N/A");
            }
            sb.append(',');
            sb.append(rack.getWeightUtilization() >= 0 ? String.format("%1.2f", rack.getWeightUtilization() * 100) + "%" : "N/A");
            sb.append("\r\n");
            writer.print(sb.toString());
        }
        writer.flush();
    }

}
