/*
 * Holds the health picture of one device entity: identity fields plus a state string and a
 * description string for each of fifteen component kinds. Three preset methods fill every state
 * field with Status text for a server, an enclosure or any other device, and leave the
 * descriptions untouched. Each preset overwrites all fifteen states, so it belongs before real
 * readings are applied. The rest is plain getters and setters with no checks or copies.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class DeviceWithComponentFault extends BaseBean{

	private static final long serialVersionUID = -5523334331365998209L;
	
	/**
	 * Identity of the entity; entityPath and entityPathStr are stored separately, and nothing here
	 * keeps the two in step.
	 */
	private int entityId;
	private String entityName;
	private Integer[] entityPath;
	private String entityPathStr;	
	private String deviceType;
	private String assetTag;
	/**
	 * Each component has a state/desc pair, but the presets write only the state half, so a desc
	 * keeps whatever was last set, or null.
	 */
	private String fanState;
	private String fanDesc;
	private String powerSupplyState;
	private String powerSupplyDesc;
	private String memoryState;
	private String memoryDesc;
	private String storageState;
	private String storageDesc;
	private String processorState;
	private String processorDesc;
	private String voltageState;
	private String voltageDesc;
	private String batteryState;
	private String batteryDesc;
	private String systemState;
	private String systemDesc;
	private String temperatureState;
	private String temperatureDesc;
	private String managementModuleState;
	private String managementModuleDesc;
	private String ioModuleState;
	private String ioModuleDesc;
	private String bladeState;
	private String bladeDesc;
	private String fpgaState;
	private String fpgaDesc;
	private String raidState;
	private String raidDesc;
	/**
	 * Description of the entity itself rather than of a component; no preset touches it.
	 */
	private String entityDesc;
	private String optaneDIMMState;
	private String optaneDIMMDesc;

	/**
	 * The management module, I/O module and blade pairs are the three components that the server
	 * preset marks "N/A" and the enclosure preset marks "UNKNOWN".
	 */
	public String getManagementModuleState() {
		return managementModuleState;
	}

	public void setManagementModuleState(String managementModuleState) {
		this.managementModuleState = managementModuleState;
	}

	public String getManagementModuleDesc() {
		return managementModuleDesc;
	}

	public void setManagementModuleDesc(String managementModuleDesc) {
		this.managementModuleDesc = managementModuleDesc;
	}

	public String getIoModuleState() {
		return ioModuleState;
	}

	public void setIoModuleState(String ioModuleState) {
		this.ioModuleState = ioModuleState;
	}

	public String getIoModuleDesc() {
		return ioModuleDesc;
	}

	public void setIoModuleDesc(String ioModuleDesc) {
		this.ioModuleDesc = ioModuleDesc;
	}

	public String getBladeState() {
		return bladeState;
	}

	public void setBladeState(String bladeState) {
		this.bladeState = bladeState;
	}

	public String getBladeDesc() {
		return bladeDesc;
	}

	public void setBladeDesc(String bladeDesc) {
		this.bladeDesc = bladeDesc;
	}

	/**
	 * Text values used by the presets. toString returns the text, not the constant name, so
	 * NOT_AVAILABLE yields "N/A", while NORMAL and UNKNOWN yield their own names; name() would
	 * give "NOT_AVAILABLE" instead.
	 */
	public enum Status{
		NORMAL("NORMAL"),
		UNKNOWN("UNKNOWN"),
		NOT_AVAILABLE("N/A");

		/**
		 * Fixed display text per constant, set once by the constructor.
		 */
		private final String text;

		Status(String text){
			this.text=text;
		}

		@Override
		public String toString() {
			// Because toString is overridden, string concatenation and String.valueOf also yield
			// the display text.
			return this.text;
		}
	}
	/**
	 * Server preset: fan, power supply, memory, storage, processor, battery, voltage, system,
	 * temperature, FPGA, RAID and Optane DIMM become "UNKNOWN". I/O module, management module and
	 * blade become "N/A".
	 */
	public void setServerDefaultState(){
		// After this call getFanState() returns "UNKNOWN" and getBladeState() returns "N/A", while
		// getFanDesc() is unchanged.
		setFanState(Status.UNKNOWN.toString());
		setPowerSupplyState(Status.UNKNOWN.toString());
		setMemoryState(Status.UNKNOWN.toString());
		setStorageState(Status.UNKNOWN.toString());
		setProcessorState(Status.UNKNOWN.toString());
		setBatteryState(Status.UNKNOWN.toString());
		setVoltageState(Status.UNKNOWN.toString());
		setSystemState(Status.UNKNOWN.toString());
		setTemperatureState(Status.UNKNOWN.toString());
		setIoModuleState(Status.NOT_AVAILABLE.toString());
		setManagementModuleState(Status.NOT_AVAILABLE.toString());
		setBladeState(Status.NOT_AVAILABLE.toString());
		setFpgaState(Status.UNKNOWN.toString());
		setRaidState(Status.UNKNOWN.toString());
		setOptaneDIMMState(Status.UNKNOWN.toString());
	}

	/**
	 * Enclosure preset: fan, power supply, system, I/O module, management module and blade become
	 * "UNKNOWN". Memory, storage, processor, battery, voltage, temperature, FPGA, RAID and Optane
	 * DIMM become "N/A". Only fan, power supply and system are "UNKNOWN" in both this preset and
	 * the server preset.
	 */
	public void setEnclosureDefaultState(){
		setFanState(Status.UNKNOWN.toString());
		setPowerSupplyState(Status.UNKNOWN.toString());
		// After this call getMemoryState() returns "N/A" and getIoModuleState() returns "UNKNOWN".
		setMemoryState(Status.NOT_AVAILABLE.toString());
		setStorageState(Status.NOT_AVAILABLE.toString());
		setProcessorState(Status.NOT_AVAILABLE.toString());
		setBatteryState(Status.NOT_AVAILABLE.toString());
		setVoltageState(Status.NOT_AVAILABLE.toString());
		setSystemState(Status.UNKNOWN.toString());
		setTemperatureState(Status.NOT_AVAILABLE.toString());
		setIoModuleState(Status.UNKNOWN.toString());
		setManagementModuleState(Status.UNKNOWN.toString());
		setBladeState(Status.UNKNOWN.toString());
		setFpgaState(Status.NOT_AVAILABLE.toString());
		setRaidState(Status.NOT_AVAILABLE.toString());
		setOptaneDIMMState(Status.NOT_AVAILABLE.toString());
	}

	/**
	 * Fallback preset for other device types: all fifteen states become "N/A".
	 */
	public void setDefaultState(){
		// This preset writes no "UNKNOWN", so if it was the last preset applied, any "UNKNOWN"
		// state came from a setter call made afterwards.
		setFanState(Status.NOT_AVAILABLE.toString());
		setPowerSupplyState(Status.NOT_AVAILABLE.toString());
		setMemoryState(Status.NOT_AVAILABLE.toString());
		setStorageState(Status.NOT_AVAILABLE.toString());
		setProcessorState(Status.NOT_AVAILABLE.toString());
		setBatteryState(Status.NOT_AVAILABLE.toString());
		setVoltageState(Status.NOT_AVAILABLE.toString());
		setSystemState(Status.NOT_AVAILABLE.toString());
		setTemperatureState(Status.NOT_AVAILABLE.toString());
		setIoModuleState(Status.NOT_AVAILABLE.toString());
		setManagementModuleState(Status.NOT_AVAILABLE.toString());
		setBladeState(Status.NOT_AVAILABLE.toString());
		setFpgaState(Status.NOT_AVAILABLE.toString());
		setRaidState(Status.NOT_AVAILABLE.toString());
		setOptaneDIMMState(Status.NOT_AVAILABLE.toString());
	}

	public int getEntityId() {
		return entityId;
	}
	/**
	 * entityId is a primitive int, so a bean whose id was never set reports 0 rather than null.
	 */
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Returned and stored by reference, so callers share the array with this bean.
	 */
	public Integer[] getEntityPath() {
		return entityPath;
	}

	public void setEntityPath(Integer[] entityPath) {
		this.entityPath = entityPath;
	}

	/**
	 * State setters accept any string; values outside the Status texts pass through unchecked.
	 */
	public String getFanState() {
		return fanState;
	}
	public void setFanState(String fanState) {
		this.fanState = fanState;
	}
	public String getPowerSupplyState() {
		return powerSupplyState;
	}
	public void setPowerSupplyState(String powerSupplyState) {
		this.powerSupplyState = powerSupplyState;
	}
	public String getMemoryState() {
		return memoryState;
	}
	public void setMemoryState(String memoryState) {
		this.memoryState = memoryState;
	}
	public String getStorageState() {
		return storageState;
	}
	public void setStorageState(String storageState) {
		this.storageState = storageState;
	}
	public String getProcessorState() {
		return processorState;
	}
	public void setProcessorState(String processorState) {
		this.processorState = processorState;
	}
	/**
	 * deviceType is a free string that the presets never read, so the caller chooses between
	 * setServerDefaultState, setEnclosureDefaultState and setDefaultState.
	 */
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getAssetTag() {
		return assetTag;
	}
	public void setAssetTag(String tag) {
		this.assetTag = tag;
	}
	/**
	 * Text form of the entity path, set independently of setEntityPath.
	 */
	public String getEntityPathStr() {
		return entityPathStr;
	}
	public void setEntityPathStr(String entityPathStr) {
		this.entityPathStr = entityPathStr;
	}

	public String getVoltageState() {
		return voltageState;
	}

	public void setVoltageState(String voltageState) {
		this.voltageState = voltageState;
	}

	public String getBatteryState() {
		return batteryState;
	}

	public void setBatteryState(String batteryState) {
		this.batteryState = batteryState;
	}

	public String getSystemState() {
		return systemState;
	}

	public void setSystemState(String systemState) {
		this.systemState = systemState;
	}

	public String getFanDesc() {
		return fanDesc;
	}

	public void setFanDesc(String fanDesc) {
		this.fanDesc = fanDesc;
	}

	public String getPowerSupplyDesc() {
		return powerSupplyDesc;
	}

	public void setPowerSupplyDesc(String powerSupplyDesc) {
		this.powerSupplyDesc = powerSupplyDesc;
	}

	public String getMemoryDesc() {
		return memoryDesc;
	}

	public void setMemoryDesc(String memoryDesc) {
		this.memoryDesc = memoryDesc;
	}

	public String getStorageDesc() {
		return storageDesc;
	}

	public void setStorageDesc(String storageDesc) {
		this.storageDesc = storageDesc;
	}

	public String getProcessorDesc() {
		return processorDesc;
	}

	public void setProcessorDesc(String processorDesc) {
		this.processorDesc = processorDesc;
	}

	public String getVoltageDesc() {
		return voltageDesc;
	}

	public void setVoltageDesc(String voltageDesc) {
		this.voltageDesc = voltageDesc;
	}

	public String getBatteryDesc() {
		return batteryDesc;
	}

	public void setBatteryDesc(String batteryDesc) {
		this.batteryDesc = batteryDesc;
	}

	public String getSystemDesc() {
		return systemDesc;
	}

	public void setSystemDesc(String systemDesc) {
		this.systemDesc = systemDesc;
	}

	public String getTemperatureState() {
		return temperatureState;
	}

	public void setTemperatureState(String temperatureState) {
		this.temperatureState = temperatureState;
	}

	public String getTemperatureDesc() {
		return temperatureDesc;
	}

	public void setTemperatureDesc(String temperatureDesc) {
		this.temperatureDesc = temperatureDesc;
	}

	public String getFpgaState() {
		return fpgaState;
	}

	public void setFpgaState(String fpgaState) {
		this.fpgaState = fpgaState;
	}

	public String getFpgaDesc() {
		return fpgaDesc;
	}

	public void setFpgaDesc(String fpgaDesc) {
		this.fpgaDesc = fpgaDesc;
	}

	public String getRaidState() {
		return raidState;
	}

	public void setRaidState(String raidState) {
		this.raidState = raidState;
	}

	public String getRaidDesc() {
		return raidDesc;
	}

	public void setRaidDesc(String raidDesc) {
		this.raidDesc = raidDesc;
	}

	public String getEntityDesc() {
		return entityDesc;
	}

	public void setEntityDesc(String entityDesc) {
		this.entityDesc = entityDesc;
	}

	public String getOptaneDIMMDesc() {
		return optaneDIMMDesc;
	}

	public void setOptaneDIMMDesc(String optaneDIMMDesc) {
		this.optaneDIMMDesc = optaneDIMMDesc;
	}

	public String getOptaneDIMMState() {
		return optaneDIMMState;
	}

	public void setOptaneDIMMState(String optaneDIMMState) {
		this.optaneDIMMState = optaneDIMMState;
	}
}
