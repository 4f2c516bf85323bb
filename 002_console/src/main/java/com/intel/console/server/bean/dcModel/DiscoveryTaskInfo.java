package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

/**
 * Task record for one discovery run; clone is shallow, so a clone shares the protocolInfo array
 * and both Date objects with the original.
 */
public class DiscoveryTaskInfo extends BaseBean implements Cloneable {

	private static final long serialVersionUID = -8141599343093490770L;
	
	private int taskId;
	private Date create_date;
	private Date begin_date;
	private String startIp;
	private String endIp;
	private String netMask;
	private String note;
	private int requestCount;
	private int responseCount;
	private int progress;
	private String protocolType;
	/**
	 * Starts at 100 rather than 0, and GeneralTaskInfo copies this value unchanged when it wraps a
	 * task.
	 */
	private long elapsed = 100;
	private int discoveredCount;
	private boolean isRunning = false;
	private PropertyBean[] protocolInfo;
	
	public DiscoveryTaskInfo() {
		super();
	}

	/**
	 * Stores protocolInfo by reference with no copy, so later changes to the caller's array show
	 * through here.
	 */
	public DiscoveryTaskInfo(String startIp, String endIp, String netMask, String protocolType, PropertyBean[] protocolInfo) {
		super();
		this.startIp = startIp;
		this.endIp = endIp;
		this.netMask = netMask;
		this.protocolType = protocolType;
		this.protocolInfo = protocolInfo;
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @param taskId the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * @return the create_date
	 */
	public Date getCreate_date() {
		return create_date;
	}

	/**
	 * @param create_date the create_date to set
	 */
	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}

	/**
	 * @return the startIp
	 */
	@AntiXSSIt
	public String getStartIp() {
		return startIp;
	}

	/**
	 * @param startIp the startIp to set
	 */
	public void setStartIp(String startIp) {
		this.startIp = startIp;
	}

	/**
	 * @return the endIp
	 */
	@AntiXSSIt
	public String getEndIp() {
		return endIp;
	}

	/**
	 * @param endIp the endIp to set
	 */
	public void setEndIp(String endIp) {
		this.endIp = endIp;
	}

	/**
	 * @return the netMask
	 */
	@AntiXSSIt
	public String getNetMask() {
		return netMask;
	}

	/**
	 * @param netMask the netMask to set
	 */
	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	/**
	 * @return the note
	 */
	@AntiXSSIt
	public String getNote() {
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the requestCount
	 */
	public int getRequestCount() {
		return requestCount;
	}

	/**
	 * @param requestCount the requestCount to set
	 */
	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	/**
	 * @return the responseCount
	 */
	public int getResponseCount() {
		return responseCount;
	}

	/**
	 * @param responseCount the responseCount to set
	 */
	public void setResponseCount(int responseCount) {
		// Progress is recomputed on every call once requestCount is set; before that it is left as is.
		this.responseCount = responseCount;
		// Integer division rounds down, so 2 responses of 3 requests give 66; responseCount * 100
		// overflows int above about 21 million.
		if (requestCount != 0)
			this.setProgress(responseCount * 100 / requestCount);
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @return the protocolType
	 */
	@AntiXSSIt
	public String getProtocolType() {
		return protocolType;
	}

	/**
	 * @param protocolType the protocolType to set
	 */
	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}
	
	/**
	 * @return the protocolInfo
	 */
	public PropertyBean[] getProtocolInfo() {
		return protocolInfo;
	}

	/**
	 * @param protocolInfo the protocolInfo to set
	 */
	public void setProtocolInfo(PropertyBean[] protocolInfo) {
		this.protocolInfo = protocolInfo;
	}
	
	/**
	 * Shallow copy: the Date and PropertyBean[] fields stay shared between the clone and the
	 * original.
	 */
	public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public int getDiscoveredCount() {
		return discoveredCount;
	}

	public void setDiscoveredCount(int discoveredCount) {
		this.discoveredCount = discoveredCount;
	}

	public Date getBegin_date() {
		return begin_date;
	}

	public void setBegin_date(Date begin_date) {
		this.begin_date = begin_date;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
