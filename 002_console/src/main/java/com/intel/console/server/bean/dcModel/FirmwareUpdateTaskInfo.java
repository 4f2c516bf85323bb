/*
 * Summarizes one firmware update task: a task id and type codes, creation and begin dates, file
 * and folder names, the chosen setting with its value and description, target device ids, counters
 * for devices, successes and failures, a status code and an elapsed time. Each field is set
 * independently, so nothing here ensures that successCount plus failCount stays at or below
 * deviceCount, or that ids holds deviceCount entries. fileType and group have getters only.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class FirmwareUpdateTaskInfo extends BaseBean {

    private static final long serialVersionUID = -2389439405733789290L;

    /**
     * Both Date getters return the stored instances, so changing a returned Date changes this
     * record.
     */
    private Date beginDate;
    private Date createDate;
    /**
     * The counters are ints that start at 0. For example, deviceCount 10 with successCount 7 and
     * failCount 1 leaves 2 devices counted in neither, and this class does not compute that
     * difference.
     */
    private int deviceCount;
    private int failCount;
    private String fileName;
    private int fileType;
    private String folderName;
    /**
     * Stored and returned as the same array, so edits a caller makes after setIds show up in later
     * getIds calls.
     */
    private int[] ids;
    private String note;
    private String settingName;
    private String settingValue;
    private String settingValueDesc;
    private int status;
    private int successCount;
    private String targetFileName;
    private int taskId;
    private int taskType;
    private int updateType;
    /**
     * Read only through isGroup. No setter is declared, so it reads false unless it is assigned
     * some other way.
     */
    private boolean group;
    /**
     * A long, unlike the int counters, and this class does not fix its unit.
     */
    private long elapsed;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int[] getIds() {
        return ids;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public String getNote() {
        return note;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    public String getSettingValueDesc() {
        return settingValueDesc;
    }

    public void setSettingValueDesc(String settingValueDesc) {
        this.settingValueDesc = settingValueDesc;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public boolean isGroup() {
        return group;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
