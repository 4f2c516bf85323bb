/*
 * Records, for one sheet of an import workbook, the column where each known field's header was
 * found, the columns of custom attributes, and the first data row. Every int column position
 * starts at -1 and changes only through its setter, so a negative value means the column was not
 * found. Custom attribute columns are kept in a table keyed by their definition rather than in
 * fields.
 */
package com.intel.console.server.excelimport;

import com.intel.dcm.api.helpers.CustomAttributeDef;
import java.util.Hashtable;

/**
 * Where the columns of an import sheet are: each index is -1 until its header is found.
 */
public class SheetData {

    /**
     * Every int index field from here on starts at -1, meaning absent; a setter stores any int
     * unchecked, so -1 can be set again to mark a column as absent.
     */
    private int addressColumnIndex = -1;
    private int authenticateEntityColumnIndex = -1;
    private int birthdayColumnIndex = -1;
    private int cabinetPduPowerCapacityColumnIndex = -1;
    private int customConsoleURLIndex = -1;
    /**
     * Hashtable accepts no null keys or values, so a null definition passed to addCustomFieldIndex
     * throws NullPointerException.
     */
    private Hashtable<CustomAttributeDef,Integer> customFieldIndex = new Hashtable<CustomAttributeDef,Integer>();
    private int dcColumnIndex = -1;
    private int dcPowerCapacityColumnIndex = -1;
    private int deratedPowerColumnIndex = -1;
    private int descriptionIndex = -1;
    private int distinguishedNameColumnIndex = -1;
    private int enclosureComlumnIndex = -1;
    /**
     * Unlike the column indexes, this starts at 0, the int default, rather than -1, until
     * setFirstDataRowNumber is called.
     */
    private int firstDataRowNumber;
    private int gridColColumnIndex = -1;
    private int gridRowColumnIndex = -1;
    private int heightColumnIndex = -1;
    private int httpsPortColumnIndex = -1;
    private int idlePowerColumnIndex = -1;
    private int keyColumnIndex = -1;
    private int locationColumnIndex = -1;
    private int logicalGroupIndex = -1;
    private int modelColumnIndex = -1;
    private int nameColumnIndex = -1;
    private int namePlatePowerColumnIndex = -1;
    private int osAddressColumnIndex = -1;
    private int osPasswordColumnIndex = -1;
    private int osSshPortColumnIndex = -1;
    private int osTypeColumnIndex = -1;
    private int osUserNameColumnIndex = -1;
    private int passwordColumnIndex = -1;
    private int pathColumnIndex = -1;
    private int peakPowerColumnIndex = -1;
    private int rackCapacityColumnIndex = -1;
    private int rackColumnIndex = -1;
    private int rackDirColumnIndex = -1;
    private int rackPowerCapacityColumnIndex = -1;
    private int reportInletTemperatureIndex = -1;
    private int resultColumnIndex = -1;
    private int roomColumnIndex = -1;
    private int roomPowerCapacityColumnIndex = -1;
    private int rowColumnIndex = -1;
    private int rowPowerCapacityColumnIndex = -1;
    private int sizeColumnIndex = -1;
    private int snmpAuthenticationProtocolColumnIndex = -1;
    private int snmpCommunityStringColumnIndex = -1;
    private int snmpEncryptionPasswordColumnIndex = -1;
    private int snmpEncryptionProtocolColumnIndex = -1;
    private int sshPortColumnIndex = -1;
    private int startXColumnIndex = -1;
    private int startYColumnIndex = -1;
    private int typeColumnIndex = -1;
    private int typicalPowerColumnIndex = -1;
    private int usernameColumnIndex = -1;
    private int widthColumnIndex = -1;
    /**
     * Starts at -1 like the other column indexes and changes only through setPduMacAddressIndex.
     */
    private int pduMacAddressIndex = -1;

    /**
     * Returns the stored value unchanged; -1 means no address header was recorded.
     */
    public int getAddressColumnIndex() {
        return addressColumnIndex;
    }

    public void setAddressColumnIndex(int addressColumnIndex) {
        this.addressColumnIndex = addressColumnIndex;
    }

    /**
     * -1 until a header for this column is recorded through the setter below.
     */
    public int getAuthenticateEntityColumnIndex() {
        return authenticateEntityColumnIndex;
    }

    public void setAuthenticateEntityColumnIndex(int authenticateEntityColumnIndex) {
        this.authenticateEntityColumnIndex = authenticateEntityColumnIndex;
    }

    /**
     * Any value below 0 means the sheet had no such column.
     */
    public int getBirthdayColumnIndex() {
        return birthdayColumnIndex;
    }

    public void setBirthdayColumnIndex(int birthdayColumnIndex) {
        this.birthdayColumnIndex = birthdayColumnIndex;
    }

    /**
     * Stays -1 unless the setter below is called.
     */
    public int getCabinetPduPowerCapacityColumnIndex() {
        return cabinetPduPowerCapacityColumnIndex;
    }

    public void setCabinetPduPowerCapacityColumnIndex(int cabinetPduPowerCapacityColumnIndex) {
        this.cabinetPduPowerCapacityColumnIndex = cabinetPduPowerCapacityColumnIndex;
    }

    /**
     * Stays -1 when no such header was recorded, like the indexes whose names end in ColumnIndex.
     */
    public int getCustomConsoleURLIndex() {
        return customConsoleURLIndex;
    }

    public void setCustomConsoleURLIndex(int customConsoleURLIndex) {
        this.customConsoleURLIndex = customConsoleURLIndex;
    }

    /**
     * Returns the live table, not a copy, so a caller's put or remove changes this sheet's record
     * directly.
     */
    public Hashtable<CustomAttributeDef,Integer> getCustomFieldIndex() {
        return customFieldIndex;
    }

    public int getDcColumnIndex() {
        return dcColumnIndex;
    }

    public void setDcColumnIndex(int dcColumnIndex) {
        this.dcColumnIndex = dcColumnIndex;
    }

    /**
     * -1 until its header is recorded.
     */
    public int getDcPowerCapacityColumnIndex() {
        return dcPowerCapacityColumnIndex;
    }

    public void setDcPowerCapacityColumnIndex(int dcPowerCapacityColumnIndex) {
        this.dcPowerCapacityColumnIndex = dcPowerCapacityColumnIndex;
    }

    public int getDeratedPowerColumnIndex() {
        return deratedPowerColumnIndex;
    }

    public void setDeratedPowerColumnIndex(int deratedPowerColumnIndex) {
        this.deratedPowerColumnIndex = deratedPowerColumnIndex;
    }

    /**
     * A value below 0 means no description column was recorded.
     */
    public int getDescriptionIndex() {
        return descriptionIndex;
    }

    public void setDescriptionIndex(int descriptionIndex) {
        this.descriptionIndex = descriptionIndex;
    }

    public int getDistinguishedNameColumnIndex() {
        return distinguishedNameColumnIndex;
    }

    public void setDistinguishedNameColumnIndex(int distinguishedNameColumnIndex) {
        this.distinguishedNameColumnIndex = distinguishedNameColumnIndex;
    }

    /**
     * Keep the name as written when calling it; the field keeps the same spelling.
     */
    public int getEnclosureComlumnIndex() {
        return enclosureComlumnIndex;
    }

    public void setEnclosureComlumnIndex(int enclosureComlumnIndex) {
        this.enclosureComlumnIndex = enclosureComlumnIndex;
    }

    /**
     * Returns 0 while unset; with no -1 marker here, an unset value cannot be told from a real
     * first row of 0.
     */
    public int getFirstDataRowNumber() {
        return firstDataRowNumber;
    }

    /**
     * No check on the value: a negative or out-of-range number is stored as given.
     */
    public void setFirstDataRowNumber(int firstDataRowNumber) {
        this.firstDataRowNumber = firstDataRowNumber;
    }

    public int getGridColColumnIndex() {
        return gridColColumnIndex;
    }

    public void setGridColColumnIndex(int gridColColumnIndex) {
        this.gridColColumnIndex = gridColColumnIndex;
    }

    public int getGridRowColumnIndex() {
        return gridRowColumnIndex;
    }

    public void setGridRowColumnIndex(int gridRowColumnIndex) {
        this.gridRowColumnIndex = gridRowColumnIndex;
    }

    public int getHeightColumnIndex() {
        return heightColumnIndex;
    }

    public void setHeightColumnIndex(int heightColumnIndex) {
        this.heightColumnIndex = heightColumnIndex;
    }

    public int getHttpsPortColumnIndex() {
        return httpsPortColumnIndex;
    }

    public void setHttpsPortColumnIndex(int httpsPortColumnIndex) {
        this.httpsPortColumnIndex = httpsPortColumnIndex;
    }

    public int getIdlePowerColumnIndex() {
        return idlePowerColumnIndex;
    }

    public void setIdlePowerColumnIndex(int idlePowerColumnIndex) {
        this.idlePowerColumnIndex = idlePowerColumnIndex;
    }

    /**
     * -1 when no key header was recorded.
     */
    public int getKeyColumnIndex() {
        return keyColumnIndex;
    }

    public void setKeyColumnIndex(int keyColumnIndex) {
        this.keyColumnIndex = keyColumnIndex;
    }

    public int getLocationColumnIndex() {
        return locationColumnIndex;
    }

    public void setLocationColumnIndex(int locationColumnIndex) {
        this.locationColumnIndex = locationColumnIndex;
    }

    /**
     * A value below 0 means no logical group column was recorded.
     */
    public int getLogicalGroupIndex() {
        return logicalGroupIndex;
    }

    public void setLogicalGroupIndex(int logicalGroupIndex) {
        this.logicalGroupIndex = logicalGroupIndex;
    }

    public int getModelColumnIndex() {
        return modelColumnIndex;
    }

    public void setModelColumnIndex(int modelColumnIndex) {
        this.modelColumnIndex = modelColumnIndex;
    }

    public int getNameColumnIndex() {
        return nameColumnIndex;
    }

    public void setNameColumnIndex(int nameColumnIndex) {
        this.nameColumnIndex = nameColumnIndex;
    }

    public int getNamePlatePowerColumnIndex() {
        return namePlatePowerColumnIndex;
    }

    public void setNamePlatePowerColumnIndex(int namePlatePowerColumnIndex) {
        this.namePlatePowerColumnIndex = namePlatePowerColumnIndex;
    }

    public int getOsAddressColumnIndex() {
        return osAddressColumnIndex;
    }

    public void setOsAddressColumnIndex(int osAddressColumnIndex) {
        this.osAddressColumnIndex = osAddressColumnIndex;
    }

    public int getOsPasswordColumnIndex() {
        return osPasswordColumnIndex;
    }

    public void setOsPasswordColumnIndex(int osPasswordColumnIndex) {
        this.osPasswordColumnIndex = osPasswordColumnIndex;
    }

    public int getOsSshPortColumnIndex() {
        return osSshPortColumnIndex;
    }

    public void setOsSshPortColumnIndex(int osSshPortColumnIndex) {
        this.osSshPortColumnIndex = osSshPortColumnIndex;
    }

    public int getOsTypeColumnIndex() {
        return osTypeColumnIndex;
    }

    public void setOsTypeColumnIndex(int osTypeColumnIndex) {
        this.osTypeColumnIndex = osTypeColumnIndex;
    }

    public int getOsUserNameColumnIndex() {
        return osUserNameColumnIndex;
    }

    public void setOsUserNameColumnIndex(int osUserNameColumnIndex) {
        this.osUserNameColumnIndex = osUserNameColumnIndex;
    }

    /**
     * -1 when the sheet has no password column.
     */
    public int getPasswordColumnIndex() {
        return passwordColumnIndex;
    }

    public void setPasswordColumnIndex(int passwordColumnIndex) {
        this.passwordColumnIndex = passwordColumnIndex;
    }

    public int getPathColumnIndex() {
        return pathColumnIndex;
    }

    public void setPathColumnIndex(int pathColumnIndex) {
        this.pathColumnIndex = pathColumnIndex;
    }

    public int getPeakPowerColumnIndex() {
        return peakPowerColumnIndex;
    }

    public void setPeakPowerColumnIndex(int peakPowerColumnIndex) {
        this.peakPowerColumnIndex = peakPowerColumnIndex;
    }

    public int getRackCapacityColumnIndex() {
        return rackCapacityColumnIndex;
    }

    public void setRackCapacityColumnIndex(int rackCapacityColumnIndex) {
        this.rackCapacityColumnIndex = rackCapacityColumnIndex;
    }

    public int getRackColumnIndex() {
        return rackColumnIndex;
    }

    public void setRackColumnIndex(int rackColumnIndex) {
        this.rackColumnIndex = rackColumnIndex;
    }

    public int getRackDirColumnIndex() {
        return rackDirColumnIndex;
    }

    public void setRackDirColumnIndex(int rackDirColumnIndex) {
        this.rackDirColumnIndex = rackDirColumnIndex;
    }

    public int getRackPowerCapacityColumnIndex() {
        return rackPowerCapacityColumnIndex;
    }

    public void setRackPowerCapacityColumnIndex(int rackPowerCapacityColumnIndex) {
        this.rackPowerCapacityColumnIndex = rackPowerCapacityColumnIndex;
    }

    /**
     * -1 until set.
     */
    public int getReportInletTemperatureIndex() {
        return reportInletTemperatureIndex;
    }

    public void setReportInletTemperatureIndex(int reportInletTemperatureIndex) {
        this.reportInletTemperatureIndex = reportInletTemperatureIndex;
    }

    /**
     * -1 until its header is recorded through the setter below.
     */
    public int getResultColumnIndex() {
        return resultColumnIndex;
    }

    public void setResultColumnIndex(int resultColumnIndex) {
        this.resultColumnIndex = resultColumnIndex;
    }

    public int getRoomColumnIndex() {
        return roomColumnIndex;
    }

    public void setRoomColumnIndex(int roomColumnIndex) {
        this.roomColumnIndex = roomColumnIndex;
    }

    public int getRoomPowerCapacityColumnIndex() {
        return roomPowerCapacityColumnIndex;
    }

    public void setRoomPowerCapacityColumnIndex(int roomPowerCapacityColumnIndex) {
        this.roomPowerCapacityColumnIndex = roomPowerCapacityColumnIndex;
    }

    public int getRowColumnIndex() {
        return rowColumnIndex;
    }

    public void setRowColumnIndex(int rowColumnIndex) {
        this.rowColumnIndex = rowColumnIndex;
    }

    public int getRowPowerCapacityColumnIndex() {
        return rowPowerCapacityColumnIndex;
    }

    public void setRowPowerCapacityColumnIndex(int rowPowerCapacityColumnIndex) {
        this.rowPowerCapacityColumnIndex = rowPowerCapacityColumnIndex;
    }

    public int getSizeColumnIndex() {
        return sizeColumnIndex;
    }

    public void setSizeColumnIndex(int sizeColumnIndex) {
        this.sizeColumnIndex = sizeColumnIndex;
    }

    /**
     * The SNMP column getters here each return -1 for a sheet without that header.
     */
    public int getSnmpAuthenticationProtocolColumnIndex() {
        return snmpAuthenticationProtocolColumnIndex;
    }

    public void setSnmpAuthenticationProtocolColumnIndex(int snmpAuthenticationProtocolColumnIndex) {
        this.snmpAuthenticationProtocolColumnIndex = snmpAuthenticationProtocolColumnIndex;
    }

    public int getSnmpCommunityStringColumnIndex() {
        return snmpCommunityStringColumnIndex;
    }

    public void setSnmpCommunityStringColumnIndex(int snmpCommunityStringColumnIndex) {
        this.snmpCommunityStringColumnIndex = snmpCommunityStringColumnIndex;
    }

    public int getSnmpEncryptionPasswordColumnIndex() {
        return snmpEncryptionPasswordColumnIndex;
    }

    public void setSnmpEncryptionPasswordColumnIndex(int snmpEncryptionPasswordColumnIndex) {
        this.snmpEncryptionPasswordColumnIndex = snmpEncryptionPasswordColumnIndex;
    }

    public int getSnmpEncryptionProtocolColumnIndex() {
        return snmpEncryptionProtocolColumnIndex;
    }

    public void setSnmpEncryptionProtocolColumnIndex(int snmpEncryptionProtocolColumnIndex) {
        this.snmpEncryptionProtocolColumnIndex = snmpEncryptionProtocolColumnIndex;
    }

    public int getSshPortColumnIndex() {
        return sshPortColumnIndex;
    }

    public void setSshPortColumnIndex(int sshPortColumnIndex) {
        this.sshPortColumnIndex = sshPortColumnIndex;
    }

    /**
     * -1 when no start X header was recorded; the start Y index works the same way.
     */
    public int getStartXColumnIndex() {
        return startXColumnIndex;
    }

    public void setStartXColumnIndex(int startXColumnIndex) {
        this.startXColumnIndex = startXColumnIndex;
    }

    public int getStartYColumnIndex() {
        return startYColumnIndex;
    }

    public void setStartYColumnIndex(int startYColumnIndex) {
        this.startYColumnIndex = startYColumnIndex;
    }

    public int getTypeColumnIndex() {
        return typeColumnIndex;
    }

    public void setTypeColumnIndex(int typeColumnIndex) {
        this.typeColumnIndex = typeColumnIndex;
    }

    public int getTypicalPowerColumnIndex() {
        return typicalPowerColumnIndex;
    }

    public void setTypicalPowerColumnIndex(int typicalPowerColumnIndex) {
        this.typicalPowerColumnIndex = typicalPowerColumnIndex;
    }

    /**
     * -1 when no username header was recorded.
     */
    public int getUsernameColumnIndex() {
        return usernameColumnIndex;
    }

    public void setUsernameColumnIndex(int usernameColumnIndex) {
        this.usernameColumnIndex = usernameColumnIndex;
    }

    public int getWidthColumnIndex() {
        return widthColumnIndex;
    }

    public void setWidthColumnIndex(int widthColumnIndex) {
        this.widthColumnIndex = widthColumnIndex;
    }

    /**
     * Stores any int unchecked, -1 included.
     */
    public void setPduMacAddressIndex(int pduMacAddressIndex) {
        this.pduMacAddressIndex = pduMacAddressIndex;
    }

    /**
     * The int is boxed to Integer; putting an equal definition again replaces its earlier index,
     * so each definition keeps exactly one column.
     */
    public void addCustomFieldIndex(CustomAttributeDef customField, int index) {
        customFieldIndex.put(customField, index);
    }
}
