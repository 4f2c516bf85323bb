/*
 * Holds the values of one spreadsheet row during import, one String field per column plus a map of
 * extra attributes keyed by Integer. Every setter except setBirthday stores its argument as given,
 * without trimming, parsing or validation, so ports, powers, sizes and capacities all stay text
 * and any conversion is the caller's job. setBirthday accepts two date layouts: a value that
 * already parses as a full timestamp with offset is kept as typed, a date-only value is rewritten
 * into that full form through parseDate, and anything else is kept unchanged. No field depends on
 * another, so the setters can be called in any order.
 */
package com.intel.console.server.excelimport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Excel rows wrapper
 */
public class RowData
{
    /**
     * A field left unset stays null; getters never substitute a default.
     */
    private String name;
    private String address;
    private String username;
    private String password;
    private String key;
    private String path;
    private String deratedPower;
    private String type;
    private String snmpCommunityString;
    private String snmpEncryptionPassword;
    private String snmpAuthenticationProtocol;
    private String snmpEncryptionProtocol;
    private String httpsPort;
    private String sshPort;
    private String distinguishedName;
    private String authenticateEntity;
    private String rack;
    private String row;
    private String room;
    private String dc;
    private String size;

    private String location;
    private String typicalPower;
    private String idlePower;
    private String peakPower;
    private String model;
    private String enclosure;
    private String ostype;
    private String osaddress;
    private String osusername;
    private String ospassword;
    private String rackCapacity;
    private String rackPowerCapacity;
    private String osSshPort;
    private String dcPowerCapacity;
    private String roomPowerCapacity;
    private String rowPowerCapacity;
    private String gridRow;
    private String gridColumn;
    private String rackDir;
    private String namePlatePower;
    private String pduMacAddress;
    private String reportIntletTemp;
    private String description;
    private String cabinetPduPowerCapacity;
    private String width;
    private String height;
    private String startX;
    private String startY;
    /**
     * May hold the caller's text or the rewritten full-timestamp form produced by setBirthday, so
     * readers should not assume one layout.
     */
    private String birthday;
    private String logicalGroup;
    private String customConsoleURL;
    /**
     * Values are typed as Object, so each user must cast them; this class never reads the map.
     */
    private Map<Integer,Object> customAttrs;
    
    /**
     * Like every getter here except getBirthday, this returns exactly what the matching setter
     * last stored.
     */
    public String getName() {
        return name;
    }

    /**
     * No trimming happens, so a name with leading or trailing spaces is kept that way and compares
     * as different from the trimmed name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The password is kept as the plain String it was set with; nothing here masks or encodes it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDeratedPower() {
        return deratedPower;
    }

    public void setDeratedPower(String deratedPower) {
        this.deratedPower = deratedPower;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSnmpCommunityString() {
        return snmpCommunityString;
    }

    public void setSnmpCommunityString(String snmpCommunityString) {
        this.snmpCommunityString = snmpCommunityString;
    }

    public String getSnmpEncryptionPassword() {
        return snmpEncryptionPassword;
    }

    public void setSnmpEncryptionPassword(String snmpEncryptionPassword) {
        this.snmpEncryptionPassword = snmpEncryptionPassword;
    }

    /**
     * The port is text, so a value such as 443, an empty string or a non-numeric entry all pass
     * through unchanged.
     */
    public String getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(String httpsPort) {
        this.httpsPort = httpsPort;
    }

    public String getSshPort() {
        return sshPort;
    }

    public void setSshPort(String sshPort) {
        this.sshPort = sshPort;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getAuthenticateEntity() {
        return authenticateEntity;
    }

    public void setAuthenticateEntity(String authenticateEntity) {
        this.authenticateEntity = authenticateEntity;
    }

    public String getRack() {
        return rack;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTypicalPower() {
        return typicalPower;
    }

    public void setTypicalPower(String typicalPower) {
        this.typicalPower = typicalPower;
    }

    public String getIdlePower() {
        return idlePower;
    }

    public void setIdlePower(String idlePower) {
        this.idlePower = idlePower;
    }

    public String getPeakPower() {
        return peakPower;
    }

    public void setPeakPower(String peakPower) {
        this.peakPower = peakPower;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    public String getOstype() {
        return ostype;
    }

    public void setOstype(String ostype) {
        this.ostype = ostype;
    }

    public String getOsaddress() {
        return osaddress;
    }

    public void setOsaddress(String osaddress) {
        this.osaddress = osaddress;
    }

    public String getOsusername() {
        return osusername;
    }

    public void setOsusername(String osusername) {
        this.osusername = osusername;
    }

    public String getOspassword() {
        return ospassword;
    }

    public void setOspassword(String ospassword) {
        this.ospassword = ospassword;
    }

    public String getRackCapacity() {
        return rackCapacity;
    }

    public void setRackCapacity(String rackCapacity) {
        this.rackCapacity = rackCapacity;
    }

    public String getRackPowerCapacity() {
        return rackPowerCapacity;
    }

    public void setRackPowerCapacity(String rackPowerCapacity) {
        this.rackPowerCapacity = rackPowerCapacity;
    }

    public String getOsSshPort() {
        return osSshPort;
    }

    public void setOsSshPort(String osSshPort) {
        this.osSshPort = osSshPort;
    }

    public String getDcPowerCapacity() {
        return dcPowerCapacity;
    }

    public void setDcPowerCapacity(String dcPowerCapacity) {
        this.dcPowerCapacity = dcPowerCapacity;
    }

    public String getRoomPowerCapacity() {
        return roomPowerCapacity;
    }

    public void setRoomPowerCapacity(String roomPowerCapacity) {
        this.roomPowerCapacity = roomPowerCapacity;
    }

    public String getRowPowerCapacity() {
        return rowPowerCapacity;
    }

    public void setRowPowerCapacity(String rowPowerCapacity) {
        this.rowPowerCapacity = rowPowerCapacity;
    }

    public String getGridRow() {
        return gridRow;
    }

    public void setGridRow(String gridRow) {
        this.gridRow = gridRow;
    }

    public String getGridColumn() {
        return gridColumn;
    }

    public void setGridColumn(String gridColumn) {
        this.gridColumn = gridColumn;
    }

    public String getRackDir() {
        return rackDir;
    }

    public void setRackDir(String rackDir) {
        this.rackDir = rackDir;
    }

    public String getNamePlatePower() {
        return namePlatePower;
    }

    public void setNamePlatePower(String namePlatePower) {
        this.namePlatePower = namePlatePower;
    }

    public String getReportIntletTemp() {
        return reportIntletTemp;
    }

    public void setReportIntletTemp(String reportIntletTemp) {
        this.reportIntletTemp = reportIntletTemp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPduMacAddress() {
        return pduMacAddress;
    }

    public void setPduMacAddress(String pduMacAddress) {
        this.pduMacAddress = pduMacAddress;
    }

    public String getCabinetPduPowerCapacity() {
        return cabinetPduPowerCapacity;
    }

    public void setCabinetPduPowerCapacity(String cabinetPduPowerCapacity) {
        this.cabinetPduPowerCapacity = cabinetPduPowerCapacity;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getStartX() {
        return startX;
    }

    public void setStartX(String startX) {
        this.startX = startX;
    }

    public String getStartY() {
        return startY;
    }

    public void setStartY(String startY) {
        this.startY = startY;
    }

    /**
     * For a date-only input this returns the rewritten form, not the text passed to setBirthday.
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * Returns null when the text does not fit the pattern, letting the caller try the next layout.
     * Only ParseException is caught, so the date must be non-null, which setBirthday ensures.
     */
    private Date parseDate(String date, String format) {
        try {
            // A fresh formatter per call keeps no parsing state between calls. It is lenient by
            // default, so out-of-range fields roll over instead of failing: a month of 13 becomes
            // January of the following year.
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            // parse reads from the start of the text and may stop before its end, so trailing
            // characters after a matching prefix do not cause a failure.
            return formatter.parse(date);
        } catch (ParseException e) {
            // not in this format
        }
        return null;
    }

    /**
     * Worked case: text in the form yyyy-MM-dd fails the first pattern, passes the second, and is
     * stored as the same day followed by T00:00:00 and the default zone's offset, such as +01:00,
     * or Z when the offset is zero.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
        if (this.birthday != null) {
            // Trying the full layout first means a value that already has time and offset is kept
            // exactly as typed rather than reformatted.
            Date birthDate = parseDate(this.birthday, "yyyy-MM-dd'T'HH:mm:ssXXX");
            if (birthDate == null) {
                // Because parsing may ignore trailing text, a value with a date and time but no
                // seconds or offset fails the first pattern, matches here on its date prefix, and
                // has its time replaced by midnight.
                birthDate = parseDate(this.birthday, "yyyy-MM-dd");
                // When neither pattern matches, the field keeps the raw text already assigned
                // above, so unparseable input is stored rather than rejected.
                if (birthDate != null) {
                    // The output pattern equals the first parse pattern, so a rewritten value
                    // would pass that first parse if set again; its XXX part writes the offset
                    // with a colon.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                    this.birthday = dateFormatter.format(birthDate);
                }
            }
        }
    }

    public String getLogicalGroup() {
        return logicalGroup;
    }

    public void setLogicalGroup(String logicalGroup) {
        this.logicalGroup = logicalGroup;
    }

    public String getCustomConsoleURL() {
        return customConsoleURL;
    }

    public void setCustomConsoleURL(String customConsoleURL) {
        this.customConsoleURL = customConsoleURL;
    }

    /**
     * Returns the stored map itself, so changes made through it affect this row.
     */
    public Map<Integer,Object> getCustomAttrs() {
        return customAttrs;
    }

    /**
     * Keeps a reference to the given map without copying; null is accepted and is what
     * getCustomAttrs returns until a map is set.
     */
    public void setCustomAttrs(Map<Integer,Object> customAttrs) {
        this.customAttrs = customAttrs;
    }

    /**
     * The SNMP protocol fields are stored as free text; no check limits them to known protocol
     * names.
     */
    public String getSnmpAuthenticationProtocol() {
        return snmpAuthenticationProtocol;
    }

    public void setSnmpAuthenticationProtocol(String snmpAuthenticationProtocol) {
        this.snmpAuthenticationProtocol = snmpAuthenticationProtocol;
    }

    public String getSnmpEncryptionProtocol() {
        return snmpEncryptionProtocol;
    }

    public void setSnmpEncryptionProtocol(String snmpEncryptionProtocol) {
        this.snmpEncryptionProtocol = snmpEncryptionProtocol;
    }
}
