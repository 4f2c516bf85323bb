package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.dcModeling.GeneralTaskType;

import java.util.Date;

/**
 * One view of either a discovery task or an import task; taskType records which constructor filled
 * it, and fields from the other kind stay at defaults.
 */
public class GeneralTaskInfo extends BaseBean {

	private static final long serialVersionUID = -6665219675840937065L;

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
	 * Keeps 100 as the default, but both constructors always overwrite it from the source task.
	 */
	private long elapsed = 100;
	private int discoveredCount;
	private boolean isRunning = false;
    private boolean cancelled = false;

	private String fileName;
	private String originalName;
	private int successCount;
	private int failCount;
	private int taskType;
	private Date end_date;

    /**
     * Copies the discovery fields at this moment only; later changes to the source task do not
     * show here, although the Date objects are shared.
     */
    public GeneralTaskInfo(DiscoveryTaskInfo discoveryTask) {
    	// Marks the record as a discovery task, so fileName, successCount, failCount,
    	// originalName, end_date and cancelled stay null, 0 or false.
    	this.taskType = GeneralTaskType.Discovery_Task.value;
    	this.taskId = discoveryTask.getTaskId();
    	this.create_date = discoveryTask.getCreate_date();
    	this.begin_date = discoveryTask.getBegin_date();
    	
    	// Goes through the @AntiXSSIt getters, so these values may not equal the raw fields of the
    	// source.
    	this.startIp = discoveryTask.getStartIp();
    	this.endIp = discoveryTask.getEndIp();
    	this.netMask = discoveryTask.getNetMask();
    	this.note = discoveryTask.getNote();
    	this.requestCount = discoveryTask.getRequestCount();
    	// Copies progress as stored rather than recomputing it, because the setter here does not
    	// divide and cannot fail when requestCount is 0.
    	this.responseCount = discoveryTask.getResponseCount();
    	this.progress = discoveryTask.getProgress();
    	this.protocolType = discoveryTask.getProtocolType();
    	this.elapsed = discoveryTask.getElapsed();
    	this.discoveredCount = discoveryTask.getDiscoveredCount();
    	this.isRunning = discoveryTask.isRunning();
	}
    
    /**
     * Marks the record as an import task; the IP range, netMask, note, responseCount,
     * protocolType, discoveredCount and begin_date stay unset.
     */
    public GeneralTaskInfo(ImportTaskInfo importTask) {
    	this.taskType = GeneralTaskType.Import_Task.value;
    	this.taskId = importTask.getTaskId();
    	this.create_date = importTask.getCreate_date();
    	this.end_date = importTask.getEnd_date();
    	this.elapsed = importTask.getElapsed();
    	
    	this.fileName = importTask.getFileName();
    	this.requestCount = importTask.getRequestCount();
    	this.successCount = importTask.getSuccessCount();
    	this.failCount = importTask.getFailCount();
    	this.progress = importTask.getProgress();
    	this.isRunning = importTask.isRunning();
    	this.originalName = importTask.getOriginalName();
        this.cancelled = importTask.getCancelled();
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
		// Unlike DiscoveryTaskInfo, this setter does not touch progress, so both values have to be
		// set on their own.
		this.responseCount = responseCount;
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
	 * @return the elapsed
	 */
	public long getElapsed() {
		return elapsed;
	}

	/**
	 * @param elapsed the elapsed to set
	 */
	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	/**
	 * @return the discoveredCount
	 */
	public int getDiscoveredCount() {
		return discoveredCount;
	}

	/**
	 * @param discoveredCount the discoveredCount to set
	 */
	public void setDiscoveredCount(int discoveredCount) {
		this.discoveredCount = discoveredCount;
	}

	/**
	 * @return the isRunning
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * @param isRunning the isRunning to set
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}


	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the successCount
	 */
	public int getSuccessCount() {
		return successCount;
	}

	/**
	 * @param successCount the successCount to set
	 */
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	/**
	 * @return the failCount
	 */
	public int getFailCount() {
		return failCount;
	}

	/**
	 * @param failCount the failCount to set
	 */
	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	/**
	 * @return the taskType
	 */
	public int getTaskType() {
		return taskType;
	}

	/**
	 * @param taskType the taskType to set
	 */
	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	/**
	 * @return the end_date
	 */
	public Date getEnd_date() {
		return end_date;
	}

	/**
	 * @param end_date the end_date to set
	 */
	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	/**
	 * @return the originalName
	 */
	public String getOriginalName() {
		return originalName;
	}

	/**
	 * @param originalName the originalName to set
	 */
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

    /**
     * @return true if task has been marked as "cancelled"
     */
    public boolean getCancelled() {
        return cancelled;
    }

    /**
     * @param cancelled set to true for marking task as "cancelled"
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

	/**
	 * @return the begin_date
	 */
	public Date getBegin_date() {
		return begin_date;
	}

	/**
	 * @param begin_date the begin_date to set
	 */
	public void setBegin_date(Date begin_date) {
		this.begin_date = begin_date;
	}
}
