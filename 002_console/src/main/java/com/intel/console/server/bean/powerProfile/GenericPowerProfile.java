/*
 * Unifies server, network device and storage device power profiles in one bean, tagged by a type
 * code: 2 for server, 1 for network device, 3 for storage device. The static toGenericPowerProfile
 * overloads copy a device-specific profile in and fill fields that kind lacks with -1 or "". The
 * toServer, toNetworkDevice and toStorageDevicePowerProfile methods copy back only the fields that
 * kind has. The no-argument constructor sets every field to those same -1 or "" values.
 */
package com.intel.console.server.bean.powerProfile;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;

public class GenericPowerProfile extends BaseBean {

	private static final long serialVersionUID = -2278582667512112277L;

	private int id;
	/**
	 * Holds the device kind code that the toGenericPowerProfile overloads set, 2 for server, 1 for
	 * network device and 3 for storage device, or -1 from the no-argument constructor.
	 */
	private int type;

	private String vendor;
	private String series;
	private String model;
	private int nodes;
	private String cpuDescription;

	private int cpuFrequency;
	private int chips;
	private int cores;
	private int threads;
	private int memory;

	private int peakPower;
	private int idlePower;

	private int typicalPower;
	private String otherPowerInfo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@AntiXSSIt
	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	@AntiXSSIt
	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getNodes() {
		return nodes;
	}

	public void setNodes(int nodes) {
		this.nodes = nodes;
	}

	@AntiXSSIt
	public String getCpuDescription() {
		return cpuDescription;
	}

	public void setCpuDescription(String cpuDescription) {
		this.cpuDescription = cpuDescription;
	}

	public int getCpuFrequency() {
		return cpuFrequency;
	}

	public void setCpuFrequency(int cpuFrequency) {
		this.cpuFrequency = cpuFrequency;
	}

	public int getChips() {
		return chips;
	}

	public void setChips(int chips) {
		this.chips = chips;
	}

	public int getCores() {
		return cores;
	}

	public void setCores(int cores) {
		this.cores = cores;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public int getMemory() {
		return memory;
	}

	public void setMemory(int memory) {
		this.memory = memory;
	}

	public int getPeakPower() {
		return peakPower;
	}

	public void setPeakPower(int peakPower) {
		this.peakPower = peakPower;
	}

	public int getIdlePower() {
		return idlePower;
	}

	public void setIdlePower(int idlePower) {
		this.idlePower = idlePower;
	}

	@AntiXSSIt
	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public int getTypicalPower() {
		return typicalPower;
	}

	public void setTypicalPower(int typicalPower) {
		this.typicalPower = typicalPower;
	}

	@AntiXSSIt
	public String getOtherPowerInfo() {
		return otherPowerInfo;
	}

	public void setOtherPowerInfo(String otherPowerInfo) {
		this.otherPowerInfo = otherPowerInfo;
	}

	// profile type 2: server
	public static GenericPowerProfile toGenericPowerProfile(ServerPowerProfile sp) {
		// Series is "" and typicalPower -1 because a server profile supplies neither. For example,
		// a server with 8 cores yields type 2, cores 8, series "" and typicalPower -1.
		GenericPowerProfile profile = new GenericPowerProfile(sp.getId(),
				2, sp.getVendor(), "",
				sp.getModel(), sp.getNodes(), sp.getCpuDescription(),
				sp.getCpuFrequency(), sp.getChips(), sp.getCores(),
				sp.getThreads(), sp.getMemory(), sp.getPeakPower(),
				sp.getIdlePower(), -1, "");
		return profile;
	}

	// profile type 1: network device
	public static GenericPowerProfile toGenericPowerProfile(NetworkDevicePowerProfile sp) {
		// Only id, vendor, series, model, typicalPower and otherPowerInfo come from the network
		// profile. Every server-only field becomes -1, or "" for cpuDescription.
		GenericPowerProfile profile = new GenericPowerProfile(sp.getId(),
				1, sp.getVendor(),
				sp.getSeries(), sp.getModel(), -1, "", -1, -1, -1, -1, -1, -1,
				-1, sp.getTypicalPower(), sp.getOtherPowerInfo());
		return profile;
	}

	// profile type 3: storage device
	public static GenericPowerProfile toGenericPowerProfile(StorageDevicePowerProfile sp) {
		// Filled the same way as the network overload but tagged with type 3. Apart from the type
		// code, storage and network profiles look alike in generic form.
		GenericPowerProfile profile = new GenericPowerProfile(sp.getId(),
				3, sp.getVendor(),
				sp.getSeries(), sp.getModel(), -1, "", -1, -1, -1, -1, -1, -1,
				-1, sp.getTypicalPower(), sp.getOtherPowerInfo());
		return profile;
	}

	/**
	 * Copies only the server fields and does not check type, so a generic profile of another kind
	 * passes its -1 placeholders through. Series, typicalPower and otherPowerInfo are dropped.
	 */
	public static ServerPowerProfile toServerPowerProfile(GenericPowerProfile gp) {
		ServerPowerProfile profile = new ServerPowerProfile();
		profile.setId(gp.getId());
		profile.setVendor(gp.getVendor());
		profile.setModel(gp.getModel());
		profile.setNodes(gp.getNodes());
		profile.setCpuDescription(gp.getCpuDescription());
		profile.setCpuFrequency(gp.getCpuFrequency());
		profile.setChips(gp.getChips());
		profile.setCores(gp.getCores());
		profile.setThreads(gp.getThreads());
		profile.setMemory(gp.getMemory());
		profile.setPeakPower(gp.getPeakPower());
		profile.setIdlePower(gp.getIdlePower());
		return profile;
	}

	/**
	 * Copies the six network fields, and the CPU, memory and power fields are ignored. The type
	 * code is not checked here either.
	 */
	public static NetworkDevicePowerProfile toNetworkDevicePowerProfile(GenericPowerProfile gp) {
		NetworkDevicePowerProfile profile = new NetworkDevicePowerProfile();
		profile.setId(gp.getId());
		profile.setVendor(gp.getVendor());
		profile.setSeries(gp.getSeries());
		profile.setModel(gp.getModel());
		profile.setTypicalPower(gp.getTypicalPower());
		profile.setOtherPowerInfo(gp.getOtherPowerInfo());
		return profile;
	}

	/**
	 * Mirrors the network conversion field for field, reading the same six values into a storage
	 * profile without checking type.
	 */
	public static StorageDevicePowerProfile toStorageDevicePowerProfile(GenericPowerProfile gp) {
		StorageDevicePowerProfile profile = new StorageDevicePowerProfile();
		profile.setId(gp.getId());
		profile.setVendor(gp.getVendor());
		profile.setSeries(gp.getSeries());
		profile.setModel(gp.getModel());
		profile.setTypicalPower(gp.getTypicalPower());
		profile.setOtherPowerInfo(gp.getOtherPowerInfo());
		return profile;
	}

	/**
	 * Stores every argument as given. The static toGenericPowerProfile methods use it and pass -1
	 * or "" for fields that do not apply.
	 */
	public GenericPowerProfile(int id, int type, String vendor, String series,
			String model, int nodes, String cpuDescription, int cpuFrequency,
			int chips, int cores, int threads, int memory, int peakPower,
			int idlePower, int typicalPower, String otherPowerInfo) {

		super();
		this.id = id;
		this.type = type;
		this.vendor = vendor;
		this.series = series;
		this.model = model;
		this.nodes = nodes;
		this.cpuDescription = cpuDescription;
		this.cpuFrequency = cpuFrequency;
		this.chips = chips;
		this.cores = cores;
		this.threads = threads;
		this.memory = memory;
		this.peakPower = peakPower;
		this.idlePower = idlePower;
		this.typicalPower = typicalPower;
		this.otherPowerInfo = otherPowerInfo;
	}

	/**
	 * Sets every number to -1 and every string to "", the same placeholders the conversions use,
	 * so nothing starts out null or 0.
	 */
	public GenericPowerProfile() {
		super();
		this.id = -1;
		this.type = -1;
		this.vendor = "";
		this.series = "";
		this.model = "";
		this.nodes = -1;
		this.cpuDescription = "";
		this.cpuFrequency = -1;
		this.chips = -1;
		this.cores = -1;
		this.threads = -1;
		this.memory = -1;
		this.peakPower = -1;
		this.idlePower = -1;
		this.typicalPower = -1;
		this.otherPowerInfo = "";
	}
}
