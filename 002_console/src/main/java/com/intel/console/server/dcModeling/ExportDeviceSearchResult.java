/*
 * Writes a device list to a PrintWriter as comma-separated text. It writes one header row, then
 * one row per device in array order. When custom attributes are enabled, their definitions are
 * fetched once from DcmStub and used both for the extra header columns and for the per-device
 * values. Free-text fields go through quote, while the model field has its own comma-only quoting.
 * The writer is flushed after the last row but never closed here.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.CustomAttributeDef;

import java.io.PrintWriter;
import java.util.Map;

public class ExportDeviceSearchResult {

    private Device[] deviceList;
    private PrintWriter writer;
    private boolean includeCustomAttributes;

    public ExportDeviceSearchResult(PrintWriter writer, Device[] deviceList) {
        this(writer, deviceList, true);
    }

    public ExportDeviceSearchResult(PrintWriter writer, Device[] deviceList, boolean includeCustomAttributes) {
        this.deviceList = deviceList;
        this.writer = writer;
        this.includeCustomAttributes = includeCustomAttributes;
    }

    public void export() throws ConsoleStubException {
        String header = "Name, Address, Serial Number, Device Model, Status, Capability, Location, Description";

        // Stays null when custom attributes are excluded or DcmStub returns null, and the row loop
        // then adds no custom columns, so rows match the header's column count.
        CustomAttributeDef[] customFields = null;
        if (includeCustomAttributes) {
            customFields = DcmStub.enumerateCustomAttributes(true);
            if (customFields != null) {
                for (CustomAttributeDef field : customFields) {
                    // Custom columns are joined with a bare comma, unlike the comma-space in the
                    // fixed header. A definition whose isBuildIn is false gets an asterisk after
                    // its name.
                    header += "," + (field.isBuildIn() ? field.getName() : field.getName() + "*");
                }
            }
        }
        writer.println(header);

        DcModel.setDeviceListPath(deviceList);
        for (Device device : deviceList) {
            String value;

            String powerState = null;
            // A null power status adds nothing to the Status column. The values on, off and
            // unknown, in any case, append a separator and a localized message after the
            // communication status.
            if (device.getPowerStatus() == null) {
                powerState = "";
            } else if (device.getPowerStatus().equalsIgnoreCase("on")) {
                powerState = " | " + ConsoleResource.getMessage("Power_Status_On");
            } else if (device.getPowerStatus().equalsIgnoreCase("off")) {
                powerState = " | " + ConsoleResource.getMessage("Power_Status_Off");
            } else if (device.getPowerStatus().equalsIgnoreCase("unknown")) {
                powerState = " | " + ConsoleResource.getMessage("Power_Status_Unknown");
            }

            String model = device.getModel();
            // The model field is quoted only when it contains a comma; name, location, description
            // and custom values are quoted when they contain a comma or line break.
            if ((model != null) && model.contains(",")) {
                if (model.contains("\"")) {
                    // Embedded quotes get a backslash before the whole value is wrapped: Rack 4,
                    // "A" becomes "Rack 4, \"A\"".
                    model = model.replace("\"", "\\\"");
                }
                model = "\"" + model + "\"";
            }

            StringBuilder sb = new StringBuilder(256);
            sb.append(quote(device.getName()));
            sb.append(',');
            sb.append(device.getIpAddress() != null ? device.getIpAddress() : "");
            sb.append(',');
            sb.append(device.getAssetTag() != null ? device.getAssetTag() : "");
            sb.append(',');
            sb.append(model != null ? model : "");
            sb.append(',');
            sb.append((device.getCommStatus() != null ? device.getCommStatus() : "") + powerState);
            sb.append(',');
            sb.append(device.getCapability() != null ? device.getCapability() : "");
            sb.append(',');
            sb.append(quote(device.getFullGroup()));
            sb.append(',');
            sb.append(quote(device.getDescription()));

            if (includeCustomAttributes) {
                Map<String, String> customValues = device.getCustomValues();
                if (customFields != null) {
                    for (CustomAttributeDef field : customFields) {
                        // A device with no custom value map still gets one empty column per
                        // definition, so its row lines up with the header.
                        if (customValues == null) {
                            sb.append(",");
                        } else {
                            // Values are keyed by the definition id as a string. A missing key
                            // yields null, which quote writes as an empty column.
                            value = customValues.get(field.getId() + "");
                            sb.append(',');
                            sb.append(quote(value));
                        }
                    }
                }
            }

            // Rows end in CRLF, while the header line uses println and so the platform line
            // separator.
            sb.append("\r\n");
            writer.print(sb.toString());
        }
        writer.flush();
    }

    /**
     * Returns an empty string for null. A value containing a comma, CR or LF is wrapped in double
     * quotes, with inner quotes backslash-escaped, e.g. a,b"c becomes "a,b\"c". Anything else is
     * returned as is.
     */
    private static String quote(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains(",") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\\\"") + "\"";
        }
        return s;
    }
}
