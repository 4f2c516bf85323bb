// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class ServerPowerProfile {
	private int id;
	private String vendor;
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

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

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
}
