package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks one import task: counts of requested, succeeded and failed items, a progress value,
 * create and end dates, elapsed time, the owner, file names, and running and cancelled flags. A
 * ReentrantReadWriteLock supplied through setTaskLock is exposed as paired lock and unlock methods
 * for read and write access. The getters and setters themselves take no lock, so callers that
 * share an instance between threads must wrap their reads and writes in these lock calls. progress
 * is a plain int with no range enforced here.
 */
public class ImportTaskInfo extends BaseBean {

    private static final long serialVersionUID = 2225379092955302380L;

    private boolean cancelled;
    private Date create_date;
    private long elapsed;
    private Date end_date;
    private int failCount;
    private String fileName;
    private String originalName;
    private int ownerId;
    private int progress;
    private int requestCount;
    private int successCount;
    private int taskId;
    private boolean running;
    /**
     * Null until setTaskLock is called; each of the four lock methods dereferences it and throws
     * NullPointerException before then.
     */
    private ReentrantReadWriteLock taskLock;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Date getCreate_date() {
        return create_date;
    }

    public void setCreate_date(Date create_date) {
        this.create_date = create_date;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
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

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setTaskLock(ReentrantReadWriteLock taskLock) {
        this.taskLock = taskLock;
    }

    /**
     * Returns the same field as isCancelled.
     */
    public boolean getCancelled() {
        return cancelled;
    }

    /**
     * Every lockReadLock must be matched by unlockReadLock on the same thread; several readers may
     * hold it together while no writer does.
     */
    public void lockReadLock() {
        taskLock.readLock().lock();
    }

    public void unlockReadLock() {
        taskLock.readLock().unlock();
    }

    /**
     * Excludes readers and other writers; because the lock is reentrant, the same thread may lock
     * again but must unlock as many times.
     */
    public void lockWriteLock() {
        taskLock.writeLock().lock();
    }

    /**
     * Throws IllegalMonitorStateException if the calling thread does not hold the write lock.
     */
    public void unlockWriteLock() {
        taskLock.writeLock().unlock();
    }
}
