package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceCustomSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.HealthData;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * All filters are combined with AND and the checks return early, so the first failing check
 * decides the result.
 */
public class DcModel {
    public static final SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Text filters compare substrings without regard to case. A null or empty request field
     * disables its filter.
     */
    public static boolean filterDevice(Device device, DeviceSearchReqEx searchReq, int[] monitoredDevices, HealthData[] unhealthyDevices) {
        String deviceModelReq = searchReq.getDeviceModel();
        String capabilities = null;
        String assetTagReq = searchReq.getAssetTag();

        if (assetTagReq != null && !assetTagReq.isEmpty()) {
            String assetTag = device.getAssetTag();
            if (assetTag == null || !assetTag.toLowerCase().contains(assetTagReq.toLowerCase()))
                return false;
        }


        if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
            String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
            // One search string is matched against both name and IP, and the device is kept if
            // either contains it. A missing name or IP counts as no match for that field.
            if ((device.getName() == null || !device.getName().toLowerCase().contains(searchStr)) &&
                    (device.getIpAddress() == null || device.getIpAddress().getIp() == null || !device.getIpAddress().getIp().toLowerCase().contains(searchStr)))
                return false;
        }

        // The capability text is reduced to lower case, or to "N/A" when it names none of the four
        // features. Only the capability filter further down reads this value.
        capabilities = device.getCapability();
        if (capabilities != null && !capabilities.isEmpty()) {
            capabilities = capabilities.toLowerCase();
            // The "power monitoring" check also matches "instant power monitoring", since one
            // contains the other.
            if (!capabilities.toLowerCase().contains("power monitoring") &&
                    !capabilities.toLowerCase().contains("instant power monitoring") &&
                    !capabilities.toLowerCase().contains("power control") &&
                    !capabilities.toLowerCase().contains("inlet temperature monitoring")) {
                capabilities = "N/A";
            }
        } else {
            capabilities = "N/A";
        }

        // An empty type array rejects every device, and a null array accepts all. Entries must not
        // be null, because each entry is the receiver of the comparison.
        String[] deviceType = searchReq.getDeviceType();
        if (deviceType != null) {
            int i;
            for (i = 0; i < deviceType.length; i++) {
                if (deviceType[i].equalsIgnoreCase(device.getType()))
                    break;
            }
            if (i == deviceType.length)
                return false;
        }

        String inHierarchy = searchReq.getInHierarchy();
        // The device passes whenever the request is neither "yes" nor "no". A parent id above zero
        // means the device sits under a physical parent.
        if (inHierarchy != null && !inHierarchy.isEmpty() && !inHierarchy.equalsIgnoreCase("all")) {
            int parentId = -1;
            try {
                parentId = DcmStub.getPhysicalParent(device.getDeviceId());
                if(parentId > 0 && inHierarchy.equalsIgnoreCase("no")) 
                    return false;
                if(parentId <= 0 && inHierarchy.equalsIgnoreCase("yes")) 
                    return false;
            } catch (ConsoleStubException ex) {
                // a failed parent lookup does not filter the device out
            }
        }

        String monitoringStatus = searchReq.getMonitoringStatus();
        // Any value other than "All" keeps only monitored devices. There is no option for keeping
        // only unmonitored ones.
        if (monitoringStatus != null && !monitoringStatus.equalsIgnoreCase("All")) {
            boolean found = false;
            // The scan runs to the end of the array without stopping at a match. A duplicate id
            // gives the same result.
            for (int id : monitoredDevices) {
                if (id == device.getDeviceId()) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }

        if (deviceModelReq != null && !deviceModelReq.isEmpty()) {
            String model = device.getModel();
            if (model == null || !model.toLowerCase().contains(deviceModelReq.toLowerCase()))
                return false;
        }

        String desCondition = searchReq.getDescription();
        if (desCondition != null && !desCondition.isEmpty()) {
            String description = device.getDescription();
            if (description == null || !description.toLowerCase().contains(desCondition.toLowerCase()))
                return false;
        }

        // The unreachable list is fetched for every device, even when no communication status is
        // requested. A failed lookup is treated as an empty list, so every device then counts as
        // connected.
        int[] lostConnEntities = null;
        try {
            lostConnEntities = DcmStub.getUnreachableEntities();
        } catch (ConsoleStubException ex) {
            lostConnEntities = new int[0];
        }

        // Besides filtering, this block sets the communication status shown for the device. A
        // request value other than "connected", "lost connections" or "all" leaves the status
        // unchanged and filters nothing.
        String communicationStatusReq = searchReq.getCommunicationStatus();
        if (communicationStatusReq != null && !communicationStatusReq.isEmpty()) {
            boolean foundInDisconnected = false;
            for (int i : lostConnEntities) {
                if (device.getDeviceId() == i) {
                    foundInDisconnected = true;
                }
            }

            // The power status is overwritten before the power-status filter runs. A disconnected
            // device therefore matches only a power-status request of "unknown" or "all".
            if (foundInDisconnected) {
                device.setPowerStatus("unknown");
            }

            if (communicationStatusReq.equalsIgnoreCase("connected")) {
                if (foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));

            }

            if (communicationStatusReq.equalsIgnoreCase("lost connections")) {
                if (!foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
            }

            if (communicationStatusReq.equalsIgnoreCase("all")) {
                if (foundInDisconnected) {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Lost"));
                } else {
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                }
            }
        }

        String powerStatus = searchReq.getPowerStatus();
        if (powerStatus != null && !powerStatus.isEmpty() && !powerStatus.equalsIgnoreCase("all")
                && !powerStatus.equalsIgnoreCase(device.getPowerStatus()))
            return false;

        if (!filterByCustomAttr(device, searchReq))
            return false;

        String capabilityReq = searchReq.getCapability();
        if (capabilityReq != null && !capabilityReq.isEmpty()) {
            String capSearch = null;
            String[] capSearchList = capabilityReq.split(",");

            // Each comma-separated entry is compared whole and ignoring case, so an entry with
            // spaces around the comma, such as "None, Power Control", matches no group. The first
            // entry the device fits returns true.
            for (String s : capSearchList) {
                capSearch = s;
                if (capSearch.equalsIgnoreCase("None")) {
                    // A device whose capability text was empty or named none of the four features
                    // holds "N/A" at this point, so it passes this check.
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring")
                            || capabilities.contains("power control") || capabilities.contains("inlet temperature monitoring")))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Monitoring")) {
                    // Each group requires an exact combination: the named features present and the
                    // others absent. A device with power monitoring and power control therefore
                    // matches only "Power Monitoring and power control", not "Power Monitoring".
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Temperature Monitoring")) {
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Control")) {
                    if (!(capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power and Temperature Monitoring")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && !capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power Monitoring and power control")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && !capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
                if (capSearch.equalsIgnoreCase("Power and Temperature Monitoring and Power Control")) {
                    if ((capabilities.contains("power monitoring") || capabilities.contains("instant power monitoring"))
                            && capabilities.contains("inlet temperature monitoring") && capabilities.contains("power control"))
                        return true;
                }
            }

            // The capability filter ends the whole method, so the health, managed and
            // no-capability filters below apply only when no capability is requested. A device
            // matching none of the listed groups is rejected here.
            return false;

        }

        String healthStatus = searchReq.getHealthStatus();
        // "NORMAL" keeps devices absent from the unhealthy list, and "ERROR" keeps devices present
        // in it. Other values filter nothing.
        if (healthStatus != null && healthStatus.length() > 0) {
            HealthData found = null;
            for (HealthData data : unhealthyDevices) {
                if (data.getEntityId() == device.getDeviceId()) {
                    found = data;
                }
            }

            if (healthStatus.equalsIgnoreCase("NORMAL")) {
                if (found != null) {
                    return false;
                }
            } else if (healthStatus.equalsIgnoreCase("ERROR")) {
                if (found == null) {
                    return false;
                }
            }
        }

        String managedStatus = searchReq.getManagedStatus();
        if (managedStatus != null && managedStatus.length() > 0) {
            if (managedStatus.equalsIgnoreCase("MANAGED")) {
                if (isDeviceUnmanaged(device)) {
                    return false;
                }
            } else if (managedStatus.equalsIgnoreCase("UNMANAGED")) {
                if (!isDeviceUnmanaged(device)) {
                    return false;
                }
            }
        }

        String noCapabilityType = searchReq.getNoCapabilityType();
        if (noCapabilityType != null && noCapabilityType.length() > 0) {
            if (noCapabilityType.equalsIgnoreCase("POWER")) {
                if (hasPwrMonCapability(device.getCapability())) {
                    return false;
                }
            } else if (noCapabilityType.equalsIgnoreCase("THERMAL")) {
                if (hasTempMonCapability(device.getCapability())) {
                    return false;
                }
            } else if (noCapabilityType.equalsIgnoreCase("HEALTH")) {
                if (hasHealthMonCapability(device.getCapability())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method checks the warranty window first, then each custom condition in turn. Every
     * condition must hold for the device to pass.
     */
    private static boolean filterByCustomAttr(Device device, DeviceSearchReqEx searchReq) {
        Map<String, String> customValues = device.getCustomValues();
        int warrantyDays = searchReq.getWarrantyDays();
        // A negative day count disables the warranty filter. Otherwise the device passes only if
        // its warranty end date falls no later than today plus that many days. For example, with a
        // value of 30 and an end date 10 days ahead, the device is kept.
        if (warrantyDays >= 0) {
        	int warrantyAttrId = 4; // custom attribute holding the warranty end date
            if (customValues == null || customValues.size() == 0)
                return false;

            // Custom values are keyed by the attribute id written as a string, for example "4".
            String warraty = (String) customValues.get(warrantyAttrId + "");
            if (warraty == null)
                return false;

            // The window is measured from the current time of day, not from midnight. An end date
            // parsed as midnight on the boundary day therefore still counts as inside the window.
            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            current.add(Calendar.DAY_OF_YEAR, warrantyDays);

            try {
                Date warrayDate = customAttrDateFormat.parse(warraty);
                if (warrayDate == null || (warrayDate != null && warrayDate.after(current.getTime())))
                    return false;
            } catch (ParseException ex) {
                AppLogger.warn(ex);
                return false;
            }
        }

        DeviceCustomSearchReq[] customConditions = searchReq.getCustomConditions();
        if (customConditions != null && customConditions.length != 0) {
            for (DeviceCustomSearchReq customSearchReq : customConditions) {
                if ("Text".equalsIgnoreCase(customSearchReq.getType())) {
                    if (customSearchReq.getValue() != null) {
                        // Text conditions with a null value are skipped. An attribute missing on
                        // the device fails the condition.
                        String textValue = (String) customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null || (textValue != null && !textValue.toLowerCase().contains(customSearchReq.getValue().toLowerCase()))) {
                            return false;
                        }
                    }
                } else if ("Number".equalsIgnoreCase(customSearchReq.getType())) {
                    // A number condition without a value or operator is skipped. An operator other
                    // than the five listed accepts any device value.
                    if (customSearchReq.getValue() == null || customSearchReq.getSelectedOperator() == null)
                        continue;

                    String textValue = (String) customValues.get(customSearchReq.getAttrId() + "");
                    if (textValue == null) {
                        return false;
                    }

                    // Both values must parse as doubles, or Double.parseDouble throws
                    // NumberFormatException. That exception is not caught here.
                    double searchValue = Double.parseDouble(customSearchReq.getValue());
                    double deviceValue = Double.parseDouble(textValue);
                    if ("=".equals(customSearchReq.getSelectedOperator())) {
                        // Equality is exact double comparison, so "2" and "2.0" match, but values
                        // differing in the last decimal place do not.
                        if (searchValue != deviceValue)
                            return false;
                    } else if (">".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue <= searchValue)
                            return false;
                    } else if ("<".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue >= searchValue)
                            return false;
                    } else if (">=".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue < searchValue)
                            return false;
                    } else if ("<=".equals(customSearchReq.getSelectedOperator())) {
                        if (deviceValue > searchValue)
                            return false;
                    }
                } else if ("Date".equalsIgnoreCase(customSearchReq.getType())) {
                    // Start and end bounds are inclusive, and either one can be given alone. The
                    // stored value is parsed as yyyy-MM-dd, so it starts at midnight of that day.
                    if (customSearchReq.isStartSelected() && customSearchReq.getStart() != null) {
                        String textValue = (String) customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null) {
                            return false;
                        }
                        try {
                            Date deviceValue = customAttrDateFormat.parse(textValue);
                            if (deviceValue != null) {
                                // If the requested start carries a time later than midnight, a
                                // device date on that same day fails.
                                if (deviceValue.before(customSearchReq.getStart()))
                                    return false;
                            } else
                                return false;
                        } catch (ParseException ex) {
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                    if (customSearchReq.isEndSelected() && customSearchReq.getEnd() != null) {
                        String textValue = (String) customValues.get(customSearchReq.getAttrId() + "");
                        if (textValue == null) {
                            return false;
                        }
                        try {
                            Date deviceValue = customAttrDateFormat.parse(textValue);
                            if (deviceValue != null) {
                                if (deviceValue.after(customSearchReq.getEnd()))
                                    return false;
                            } else
                                return false;
                        } catch (ParseException ex) {
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

}
