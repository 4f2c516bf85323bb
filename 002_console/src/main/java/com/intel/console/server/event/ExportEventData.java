/*
 * Writes events as CSV text to a writer the caller supplies: a header line, then one row per event
 * in array order. Entity, asset tag and description are wrapped in double quotes, and any null
 * field becomes N/A.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.exception.ConsoleStubException;

import java.io.PrintWriter;

public class ExportEventData {
    private EventData[] eventData;
    private PrintWriter writer;

    public ExportEventData(PrintWriter writer, EventData[] eventData) {
        this.eventData = eventData;
        this.writer = writer;
    }
    /**
     * Rows end with CRLF while the header uses println's platform separator; the writer is flushed
     * but left open for the caller.
     */
    public void export() throws ConsoleStubException {
        writer.println( "Severity, Entity, Serial Number, Event Type, Description, " +
                           "Time Stamp");
        for (EventData event : eventData) {
            StringBuilder sb = new StringBuilder(256);
            // Severity codes 0 to 4 map to Custom, Critical, Error, Warning and Info; any other
            // code, e.g. 7, prints N/A.
            switch (event.getSeverity()) {
                case 0: {
                    sb.append("Custom");
                    break;
                }
                case 1: {
                    sb.append("Critical");
                    break;
                }
                case 2: {
                    sb.append("Error");
                    break;
                }
                case 3: {
                    sb.append("Warning");
                    break;
                }
                case 4: {
                    sb.append("Info");
                    break;
                }
                default: {
                    sb.append("N/A");
                    break;
                }
            }
            sb.append(',');
            sb.append(event.getEntityName() != null ? "\"" + event.getEntityName() + "\"" : "N/A");
            sb.append(',');
            // The serial-number column is filled from the asset tag.
            sb.append(event.getAssetTag() != null ? "\"" + event.getAssetTag() + "\"" : "N/A");
            sb.append(',');
            // Event type and timestamp are written without quotes.
            sb.append(event.getEventType() != null ? event.getEventType() : "N/A");
            sb.append(',');
            sb.append(event.getDescription() != null ? "\"" + event.getDescription() + "\"" : "N/A");
            sb.append(',');
            sb.append(event.getTimestamp() != null ? (event.getTimestamp().toString()) : "N/A");
            sb.append("\r\n");
            writer.print(sb.toString());
        }
        writer.flush();
    }
}
