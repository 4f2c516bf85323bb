package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.excelimport.ImportExcelData;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;

/**
 * Per-row result of an Excel import; resultCode and resultString are set separately, so nothing
 * keeps them matching.
 */
public class ImportExcelResponseData extends BaseBean {
	private static final long serialVersionUID = 5519906425389944140L;

    /**
     * Codes 0 to 7 pair with the RESULT_STRING constants below in order, and 100 pairs with the
     * unexpected-error text; adding a code means adding its string too.
     */
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_NOT_IDENTIFIED = 1;
    public static final int RESULT_CODE_ALREADY_MANAGED = 2;
    public static final int RESULT_CODE_NOT_ADDED_TO_SDK = 3;
    public static final int RESULT_CODE_ALREADY_CANCELLED = 4;
    public static final int RESULT_CODE_INCOMPATIBLE = 5;
    public static final int RESULT_CODE_ALREADY_MANAGED_BY_OTHERUSER = 6;
    public static final int RESULT_CODE_NODE_LIMIT_EXCEEDED = 7;
    public static final int RESULT_CODE_UNEXPECTED_EXCEPTION = 100;

    /**
     * These texts may reach the client as they stand, so editing one changes what is shown for
     * that result.
     */
    public static final String RESULT_STRING_OK = "Imported";
    public static final String RESULT_STRING_NOT_IDENTIFIED = "Cannot Identify";
    public static final String RESULT_STRING_ALREADY_MANAGED = "Already Managed";
    public static final String RESULT_STRING_NOT_ADDED_TO_SDK = "Not Imported";
    public static final String RESULT_STRING_ALREADY_CANCELLED = "Already Cancelled";
    public static final String RESULT_STRING_INCOMPATIBLE = "Not compatible";
    public static final String RESULT_STRING_ALREADY_MANAGED_BY_OTHERUSER = "Already Managed By Other User";
    public static final String RESULT_STRING_NODE_LIMIT_EXCEEDED = "Node Limit Exceeded";
    public static final String RESULT_STRING_UNEXPECTED_EXCEPTION = "Unexpected Error";
    
    private int id;
    private String name;
    private String address;
    private String connectorName;
    private String deviceType;
    private String platformId;
    private String model;
    private String assetTag;
    /**
     * Defaults to 0, which equals RESULT_CODE_OK, so a row whose code was never set reads as
     * imported.
     */
    private int resultCode;
    private String resultString;
    private String errorMessage;
    private String enclosureName;
    private ImportExcelData excelData;
    private boolean needSendEvent;
    private int associatedRack;
    
    /**
     * Sets only the six discovery fields; id, name, result fields and excelData keep their earlier
     * values, and a null argument throws NullPointerException.
     */
    public void setByEntityDiscoverInfo(EntityDiscoverInfo entityDiscoverInfo)
    {
        this.address = entityDiscoverInfo.getAddress();
        this.connectorName = entityDiscoverInfo.getConnectorName();
        this.deviceType = entityDiscoverInfo.getDeviceType();
        this.platformId = entityDiscoverInfo.getPlatformId();
        this.model = entityDiscoverInfo.getModel();
        this.assetTag = entityDiscoverInfo.getAssetTag();
    }

    /**
     * @return the address
     */
    public String getAddress() {
        // Getters in this class turn null into an empty string, so callers cannot tell an unset
        // field from an empty one.
        return address == null ? "" : address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return the connectorName
     */
    public String getConnectorName() {
        return connectorName == null ? "" : connectorName;
    }

    /**
     * @param connectorName the connectorName to set
     */
    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    /**
     * @return the deviceType
     */
    public String getDeviceType() {
        return deviceType == null ? "" : deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @return the platformId
     */
    public String getPlatformId() {
        return platformId == null ? "" : platformId;
    }

    /**
     * @param platformId the platformId to set
     */
    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    /**
     * @return the model
     */
    public String getModel() {
        return model == null ? "" : model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @return the assetTag
     */
    public String getAssetTag() {
        return assetTag == null ? "" : assetTag;
    }

    /**
     * @param assetTag the assetTag to set
     */
    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    /**
     * @return the resultCode
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the resultString
     */
    public String getResultString() {
        return resultString == null ? "" : resultString;
    }

    /**
     * @param resultString the resultString to set
     */
    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    /**
     * @return the associatedRack
     */
    public int getAssociatedRack() {
        return associatedRack;
    }

    /**
     * @param associatedRack the associatedRack to set
     */
    public void setAssociatedRack(int associatedRack) {
        this.associatedRack = associatedRack;
    }

    public boolean isNeedSendEvent() {
        return needSendEvent;
    }

    public void setNeedSendEvent(boolean needSendEvent) {
        this.needSendEvent = needSendEvent;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        // Unlike the fields above, errorMessage, enclosureName and excelData may come back null.
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the enclosureName
     */
    public String getEnclosureName() {
        return enclosureName;
    }

    /**
     * @param enclosureName the enclosureName to set
     */
    public void setEnclosureName(String enclosureName) {
        this.enclosureName = enclosureName;
    }

    /**
     * @return the excelData
     */
    public ImportExcelData getExcelData() {
        return excelData;
    }

    /**
     * @param excelData the excelData to set
     */
    public void setExcelData(ImportExcelData excelData) {
        this.excelData = excelData;
    }
}
