// Stands in for the management server's API type of the same name (the server is not here).
package com.intel.dcm.api.helpers;

public class SmartAttribute {
	private int id;
	private String name;
	private long value;
	private long raw;
	private long threshold;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getRaw() {
		return raw;
	}

	public void setRaw(long raw) {
		this.raw = raw;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}
}
