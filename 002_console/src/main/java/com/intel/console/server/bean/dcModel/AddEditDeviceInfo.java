/*
 * Gathers the values a device add or edit request can carry: identity and naming, network address
 * and protocol details, power ratings, size, weight and grid placement, tenant ownership, custom
 * attributes, and flags about blades and chassis containment. Each field is a plain value stored
 * by a setter and read by a getter, with no check or computation between them. Fields therefore
 * keep their defaults (0, false or null) until set, except weight. Several setters are grouped at
 * the end of the class, away from their getters.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;
import java.util.Map;

public class AddEditDeviceInfo extends BaseBean {

    private static final long serialVersionUID = 759509265482521060L;

    private int age;
    /**
     * The map is stored and returned by reference, and this class imposes no shape on its String
     * keys and values.
     */
    private Map<String,String> customAttributes;
    private int deratedPower;
    private String description;
    private int eprUserAction;
    private int gridCountX;
    private int gridCountY;
    private String hostname;
    /**
     * ids is an array, while location, tenantOwnerId and the other id-like fields are single ints;
     * the multi flag is stored separately and is not derived from the array length.
     */
    private int[] ids;
    private String infoTypeString;
    private String ip;
    private int location;
    private String model;
    private String name;
    private int nameplatePower;
    /**
     * The PropertyBean array is kept by reference; protocolType is a separate String, set
     * independently of it.
     */
    private PropertyBean[] protocolInfo;
    private String protocolType;
    /**
     * Held as a String rather than a boolean, so whatever value is set is passed through
     * unchanged.
     */
    private String reportInletTemp;
    /**
     * size is a double, while the grid counts and start positions are ints.
     */
    private double size;
    private int startGridX;
    private int startGridY;
    private int tenantOwnerId;
    private String type;
    /**
     * Starts at -1.0 instead of null, so a caller that never calls setWeight reads -1.0.
     * setWeight(null) then replaces it with null, so readers must handle both values, and unboxing
     * a null weight into a double throws NullPointerException.
     */
    private Double weight = -1.0;
    private boolean hasTenantOwner;
    private boolean multi;
    /**
     * onlyOptionalEdit and toHierarchy have getters but no setters in this class, so on a new
     * instance both read false.
     */
    private boolean onlyOptionalEdit;
    private boolean toHierarchy;
    /**
     * One boolean per entry, kept by reference; its length is not checked against any other field.
     */
    private boolean[] blades;
    private String connectorName;
    private String[] containDeviceType;
    /**
     * These two flags are set on their own and are not derived from containDeviceType.
     */
    private boolean containUcsChassisOrChild;
    private boolean parentUcsChassis;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Map<String,String> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(Map<String,String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public int getDeratedPower() {
        return deratedPower;
    }

    public String getDescription() {
        return description;
    }

    public int getEprUserAction() {
        return eprUserAction;
    }

    public void setEprUserAction(int eprUserAction) {
        this.eprUserAction = eprUserAction;
    }

    public int getGridCountX() {
        return gridCountX;
    }

    public void setGridCountX(int gridCountX) {
        this.gridCountX = gridCountX;
    }

    public int getGridCountY() {
        return gridCountY;
    }

    public void setGridCountY(int gridCountY) {
        this.gridCountY = gridCountY;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int[] getIds() {
        return ids;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public String getInfoTypeString() {
        return infoTypeString;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getLocation() {
        return location;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public int getNameplatePower() {
        return nameplatePower;
    }

    public PropertyBean[] getProtocolInfo() {
        return protocolInfo;
    }

    public void setProtocolInfo(PropertyBean[] protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public String getReportInletTemp() {
        return reportInletTemp;
    }

    public void setReportInletTemp(String reportInletTemp) {
        this.reportInletTemp = reportInletTemp;
    }

    public double getSize() {
        return size;
    }

    public int getStartGridX() {
        return startGridX;
    }

    public void setStartGridX(int startGridX) {
        this.startGridX = startGridX;
    }

    public int getStartGridY() {
        return startGridY;
    }

    public void setStartGridY(int startGridY) {
        this.startGridY = startGridY;
    }

    public int getTenantOwnerId() {
        return tenantOwnerId;
    }

    public String getType() {
        return type;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public boolean isHasTenantOwner() {
        return hasTenantOwner;
    }

    public void setHasTenantOwner(boolean hasTenantOwner) {
        this.hasTenantOwner = hasTenantOwner;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isOnlyOptionalEdit() {
        return onlyOptionalEdit;
    }

    public boolean isToHierarchy() {
        return toHierarchy;
    }

    public boolean[] getBlades() {
        return blades;
    }

    public void setBlades(boolean[] blades) {
        this.blades = blades;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String[] getContainDeviceType() {
        return containDeviceType;
    }

    public void setContainDeviceType(String[] containDeviceType) {
        this.containDeviceType = containDeviceType;
    }

    public boolean isContainUcsChassisOrChild() {
        return containUcsChassisOrChild;
    }

    public void setContainUcsChassisOrChild(boolean containUcsChassisOrChild) {
        this.containUcsChassisOrChild = containUcsChassisOrChild;
    }

    public boolean isParentUcsChassis() {
        return parentUcsChassis;
    }

    public void setParentUcsChassis(boolean parentUcsChassis) {
        this.parentUcsChassis = parentUcsChassis;
    }

    /**
     * The setters from here on match getters declared earlier and simply store the value, with no
     * validation.
     */
    public void setDeratedPower(int deratedPower) {
        this.deratedPower = deratedPower;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameplatePower(int nameplatePower) {
        this.nameplatePower = nameplatePower;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setInfoTypeString(String infoTypeString) {
        this.infoTypeString = infoTypeString;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public void setTenantOwnerId(int tenantOwnerId) {
        this.tenantOwnerId = tenantOwnerId;
    }
}
