/*
 * Keeps firmware and system-configuration tasks for managed devices in two database tables, and
 * carries them out in the background. A request is validated, and its target devices are expanded
 * and counted. The task is then stored with one result row per device, and either run at once or
 * scheduled on a Timer for its begin date. Each run drops devices without the needed capability
 * and splits the rest into chunks for a fixed thread pool. Workers call DcmStub, write per-device
 * results and mark the task finished once no result is still 0. The set runningDeviceIds is shared
 * between workers and callers under its own lock, so device status can be reported while tasks
 * run. Uploaded archives and INI files live under a relative data_files directory that tasks refer
 * to by name.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.FirmwareDeviceCap;
import com.intel.console.server.bean.dcModel.FirmwareUpdateDeviceRequest;
import com.intel.console.server.bean.dcModel.FirmwareUpdateSetting;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.ClassTableMapping;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.constants.ProvisionOption;
import com.intel.dcm.api.constants.ProvisionResultCode;
import com.intel.dcm.api.helpers.EntityExportIniResult;
import com.intel.dcm.api.helpers.EntityProvisioningOption;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwareUpdateManager {
    /**
     * Lazily created single instance, handed out by getInstance; init must be called on it before
     * tasks can be added or scheduled, because the timers and pools are only built there.
     */
    static FirmwareUpdateManager instance = null;

    private Timer taskTimer;
    /**
     * Scheduled but not yet fired task timers, keyed by task id, so delete and close can cancel
     * them. Each TimerUpdateTask removes its own entry when it runs.
     */
    private Hashtable<Integer, TimerUpdateTask> timerTaskList = new Hashtable<>();
    private ThreadPoolExecutor taskThreadPool;

    /**
     * Ids of devices that a worker is handling right now. Every access synchronizes on the set
     * itself, because pool threads add and remove ids while request threads read them in
     * setDeviceStatus.
     */
    private HashSet<Integer> runningDeviceIds = new HashSet<>();

    private Timer reconnectTimer;
    private ThreadPoolExecutor reconnectThreadPool;

    /**
     * Working-directory-relative folder ("./data_files/" on Unix-style paths) that holds uploaded
     * archives, extracted firmware folders and INI files; task rows store only names inside it.
     */
    private static final String directoryName = "." + File.separator + "data_files" + File.separator  ;

    /**
     * Fires at a task's begin date on taskTimer and hands the task to the same execution path used
     * for immediate runs.
     */
    private class TimerUpdateTask extends TimerTask {
        private FirmwareUpdateTaskInfo task;

        public TimerUpdateTask(FirmwareUpdateTaskInfo task) {
            this.task = task;
        }

        /**
         * Runs on the single Timer thread, so any exception is logged here rather than escaping,
         * which would cancel taskTimer and every later scheduled task.
         */
        public void run() {
            try {
                executeFirmwareUpdateTask(task);
            } catch (Exception e){
                AppLogger.error(e);
            } finally {
                // Removed in finally so a failed run still leaves no stale entry for
                // deleteFirmwareUpdateTask or close to cancel.
                timerTaskList.remove(task.getTaskId());
            }
        }
    }

    /**
     * Worker for one chunk of devices in a firmware-update task. It provisions all of them in one
     * DcmStub call, records per-device results, and schedules a reconnect for the devices that
     * succeeded.
     */
    private class UpdateThreadPoolTask implements Runnable {
        private int taskId;
        private int updateType;
        private String dir;
        private Device[] devices;

        public UpdateThreadPoolTask(int taskId, int updateType, String dir, Device[] devices) {
            this.taskId = taskId;
            this.updateType = updateType;
            this.dir = dir;
            this.devices = devices;
        }

        /**
         * Device ids are marked running before the call and unmarked in finally, so
         * setDeviceStatus reports them only for the life of this worker.
         */
        public void run() {
            EntityProvisioningResult[] results = null;
            try {
                EntityProvisioningOption[] entityProvisioningOptions = new EntityProvisioningOption[devices.length];
                for(int i = 0; i < devices.length; i ++) {
                    EntityProvisioningOption opt = new EntityProvisioningOption();
                    opt.setEntityId(devices[i].getDeviceId());
                    // The task's update type picks the provisioning option for every device in the
                    // chunk: the ALL type maps to ProvisionOption.ALL and any other value to SUP.
                    opt.setOption(updateType == FirmwareUpdateType.ALL.value? ProvisionOption.ALL : ProvisionOption.SUP);
                    entityProvisioningOptions[i] = opt;
                    synchronized (runningDeviceIds) {
                        runningDeviceIds.add(devices[i].getDeviceId());
                    }
                }
                // The path stays null when the task has no folder name, and the null is passed on
                // to provisionFirmware as it is.
                String fullPath = null;
                if(dir != null){
                    File dirPath = new File(directoryName + dir + File.separator);
                    File[] files = dirPath.listFiles();
                    // When the extracted folder holds exactly one entry and that entry is a
                    // directory, that inner directory is used. For example, an archive that
                    // unpacks to data_files/abc/pkg/ makes the path data_files/abc/pkg rather than
                    // data_files/abc.
                    if (files.length == 1 && files[0].isDirectory()) {
                        fullPath = files[0].getAbsolutePath();
                    } else {
                        fullPath = dirPath.getAbsolutePath();
                    }
                }
                AppLogger.info("provision firmware:" + fullPath);

                // The results are kept in the outer variable so the finally block can pick out the
                // devices that succeeded for the reconnect.
                results = DcmStub.provisionFirmware(entityProvisioningOptions, fullPath);
                setResultFlag(taskId, results);
                refreshTaskStatus(taskId);

                // The device list is marked dirty only after a call that returned results, since
                // provisioning can change the versions that the cached list shows.
                DcModel.setDeviceListDirty();
            } catch (Exception e){
                AppLogger.error("Failed to update firmware:" + e.getMessage());
                try {
                    // On any failure every device in the chunk is written as a failure with code
                    // NONE, which convertResult turns into Fail_Other. This way no result row
                    // stays at 0 and refreshTaskStatus can close the task.
                    setResultFlag(taskId, Arrays.stream(devices).map(device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE)).toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                try {
                    // reconnect after provisioning
                    if(results != null) {
                        // Only entities whose provisioning result is true are reconnected. If the
                        // stub threw, results is still null and nothing is scheduled.
                        int[] deviceIds = Arrays.stream(results).filter(result -> result.isResult()).mapToInt(result -> result.getEntityId()).toArray();
                        if (deviceIds != null && deviceIds.length > 0) {
                            // The interval is read in seconds, and a value of 0 or less turns the
                            // reconnect off. For example, 60 schedules TimerReconnectTask 60 *
                            // 1000 = 60000 ms later on reconnectTimer.
                            int reconnInterval = Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_RECONNECT_INTERVAL.name()));
                            if (reconnInterval > 0) {
                                reconnectTimer.schedule(new TimerReconnectTask(deviceIds), reconnInterval * 1000);
                            }
                        }
                    }
                    // Unmarking sits in the same try as the reconnect scheduling, after it. A
                    // failure while reading or scheduling the reconnect skips this removal, and
                    // those ids stay in runningDeviceIds.
                    synchronized (runningDeviceIds) {
                        for (int i = 0; i < devices.length; i++) {
                            runningDeviceIds.remove(devices[i].getDeviceId());
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }
        }
    }

    /**
     * Worker for a task that reads the configuration of one device into a new INI file. On success
     * the generated file name is stored on the task row, so the file can be downloaded or deployed
     * later.
     */
    private class GetSysConfThreadPoolTask implements Runnable {
        private int taskId;
        private int deviceId;
        private String address;
        private String model;

        public GetSysConfThreadPoolTask(int taskId, int deviceId, String address, String model) {
            this.taskId = taskId;
            this.deviceId = deviceId;
            this.address = address;
            this.model = model;
        }

        /**
         * Only the one device id is marked running, and finally removes it whatever the outcome.
         */
        public void run() {
            EntityExportIniResult result = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.add(deviceId);
                }

                // The name is made before the call and saved with setSysConfFileName only when the
                // result reports success. A failed export leaves the task's file_name untouched.
                String iniFileName = generateIniFileName();
                AppLogger.info("get system configuration file:" + iniFileName);

                // The INI is written by DcmStub under directoryName, and only the bare file name
                // is stored on the task.
                result = DcmStub.getIni(deviceId, directoryName + iniFileName);
                if(result != null && result.isResult()) {
                    setSysConfFileName(taskId, iniFileName);
                }
                // A null result is allowed here; the three-argument setResultFlag records it as
                // Fail_Other with an empty message.
                setResultFlag(taskId, deviceId, result);
                refreshTaskStatus(taskId);
            } catch (Exception e){
                AppLogger.error("Failed to get system configuration file:" + e.getMessage());
                try {
                    setResultFlag(taskId, deviceId, null);
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.remove(deviceId);
                }
            }
        }

        private String generateIniFileName() {
            String model = this.model;
            if(this.model != null) {
                int pos = this.model.lastIndexOf("-");
                if (pos >= 0) {
                    model = this.model.substring(pos + 1);
                }
            }
            if(model != null) {
                model = model.trim();
            }

            String iniFileName = address + "_" + model + "_" + UUID.randomUUID().toString() + ".INI";

            return iniFileName;
        }
    }

    /**
     * Worker that applies one stored INI file to a chunk of devices in a single
     * DcmStub.deployBiosOptions call, then records the per-device results.
     */
    private class DeploySysConfThreadPoolTask implements Runnable {
        private int taskId;
        private String iniFileName;
        private Device[] devices;

        public DeploySysConfThreadPoolTask(int taskId, String iniFileName, Device[] devices) {
            this.taskId = taskId;
            this.iniFileName = iniFileName;
            this.devices = devices;
        }

        public void run() {
            EntityProvisioningResult[] results = null;
            try {
                synchronized (runningDeviceIds) {
                    // The ids are collected into a set before being added, and the same set is
                    // removed in finally, so the add and the remove stay symmetric.
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }

                AppLogger.info("deploy system configuration file:" + iniFileName);

                // The file path is rebuilt from directoryName each time, so the INI must still
                // exist there when a scheduled task fires.
                results = DcmStub.deployBiosOptions(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(), directoryName + iniFileName);
                setResultFlag(taskId, results);
                refreshTaskStatus(taskId);

            } catch (Exception e){
                AppLogger.error("Failed to deploy system configuration file:" + e.getMessage());
                try {
                    // A thrown call marks each device in the chunk as failed with code NONE.
                    // convertResult maps that to Fail_Other, so the task can still reach its
                    // finished state.
                    setResultFlag(taskId, Arrays.stream(devices).map(device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE)).toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                synchronized (runningDeviceIds) {
                    // Runs even when result writing failed, so the devices never stay marked as
                    // running after this worker ends.
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Worker that sets one named setting to one value on a chunk of devices through
     * DcmStub.setBiosOption. It follows the same mark, call, record, and unmark pattern as the
     * deploy worker.
     */
    private class ChangeSingleConfThreadPoolTask implements Runnable {
        private int taskId;
        private String settingName;
        private String settingValue;
        private Device[] devices;

        public ChangeSingleConfThreadPoolTask(int taskId, String settingName, String settingValue, Device[] devices) {
            this.taskId = taskId;
            this.settingName = settingName;
            this.settingValue = settingValue;
            this.devices = devices;
        }

        public void run() {
            EntityProvisioningResult[] results = null;
            try {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.addAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }

                AppLogger.info("change single configuration:" + settingName + " with value:" + settingValue);

                // Every device in the chunk gets the same name and value. The per-device results
                // come back as EntityProvisioningResult and pass through convertResult.
                results = DcmStub.setBiosOption(Arrays.stream(devices).mapToInt(d -> d.getDeviceId()).toArray(), settingName, settingValue);
                setResultFlag(taskId, results);
                refreshTaskStatus(taskId);

            } catch (Exception e){
                AppLogger.error("Failed to change single configuration:" + e.getMessage());
                try {
                    setResultFlag(taskId, Arrays.stream(devices).map(device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.NONE)).toArray(EntityProvisioningResult[]::new));
                    refreshTaskStatus(taskId);
                } catch (Exception ee) {
                    AppLogger.error(ee);
                }
            } finally {
                synchronized (runningDeviceIds) {
                    runningDeviceIds.removeAll(Arrays.stream(devices).map(x -> x.getDeviceId()).collect(Collectors.toSet()));
                }
            }
        }
    }

    /**
     * Fires once on reconnectTimer after a provisioning chunk. It only fans the device ids out to
     * reconnectThreadPool, so the Timer thread is never held up by slow reconnects.
     */
    private class TimerReconnectTask extends TimerTask {
        private int[] entityIds;

        public TimerReconnectTask(int[] entityIds) {
            this.entityIds = entityIds;
        }

        public void run() {
            try {
                for (int entityId: entityIds) {
                    // One pool job per entity. With 32 threads and an unbounded queue, larger
                    // batches wait in the queue instead of being rejected.
                    reconnectThreadPool.execute(new ReconnectThreadPoolTask(entityId));
                }
            } catch (Exception e){
                AppLogger.error(e);
            }
        }
    }

    /**
     * Reconnects one device via DcModel.reconnect. A failure is only logged as a warning, and no
     * task result is touched.
     */
    private class ReconnectThreadPoolTask implements Runnable {
        private int entityId;

        public ReconnectThreadPoolTask(int entityId) {
            this.entityId = entityId;
        }

        public void run() {
            try {
                DcModel.reconnect(entityId);
            } catch (Exception e){
                AppLogger.warn("Failed to reconnect device:" + entityId + " msg:" + e.getMessage());
            }
        }
    }

    /**
     * Private so that getInstance is the only way to get the manager.
     */
    private FirmwareUpdateManager() {
    }

    /**
     * Synchronized so that concurrent first callers cannot build two managers with separate timers
     * and running-device sets.
     */
    public static synchronized FirmwareUpdateManager getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateManager();
        }

        return instance;
    }

    /**
     * Must run once before any task is added. It builds the timers and pools, and only then closes
     * stale tasks and re-arms future ones, since scheduleTask needs taskTimer.
     */
    public synchronized void init() throws ConsoleDbException, ConsoleSecurityException {
        taskTimer = new Timer();
        // Core and maximum size both come from FIRMWARE_UPDATE_THREAD_POOL_SIZE. With the
        // unbounded queue the pool never grows past that size; chunks beyond it wait in the queue.
        taskThreadPool = new ThreadPoolExecutor(
                Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name())),
                Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name())),
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );

        reconnectTimer = new Timer();
        // The reconnect pool has a fixed size of 32 and an unbounded queue of its own, so
        // reconnect work never competes with task threads.
        reconnectThreadPool = new ThreadPoolExecutor(
                32, 32,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );

        // clean old tasks
        cleanTaskStatus();

        // re-schedule future tasks
        LinkedList<FirmwareUpdateTaskInfo> pendingTasks = getNotExecutedTaskList();
        // Only tasks whose begin date lies in the future are reloaded. Tasks already due were
        // closed by cleanTaskStatus just before, so none of them runs again at startup.
        for (FirmwareUpdateTaskInfo task : pendingTasks) {
            scheduleTask(task);
        }
    }

    /**
     * Cancels pending timer tasks first so none can fire between here and the timer shutdown.
     */
    public synchronized void close() {
        Collection<TimerUpdateTask> timerTasks = timerTaskList.values();
        for (TimerUpdateTask task : timerTasks) {
            task.cancel();
        }
        timerTaskList.clear();

        if(taskTimer != null) {
            taskTimer.cancel();
        }
        if(reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // shutdown lets chunks already queued or running finish but takes no new work. Both pools
        // are used without a null check, so this expects init to have run.
        taskThreadPool.shutdown();
        reconnectThreadPool.shutdown();
    }

    /**
     * The feature counts as available only if conf/FirmwareProvisioningConfig.xml exists, relative
     * to the working directory.
     */
    public boolean isFirmwareUpdateAvailable() {
        File configFile = new File("conf" + File.separator + "FirmwareProvisioningConfig.xml");
        return configFile.exists();
    }

    /**
     * Sets each given device's update-status flag to whether a worker holds it right now. A null
     * array is ignored.
     */
    public void setDeviceStatus (Device[] devices) {
        if(devices == null) {
            return;
        }

        // The lock is held for the whole loop, so every device in the array is checked against the
        // same snapshot of the running set.
        synchronized (runningDeviceIds) {
            Arrays.asList(devices).forEach(d -> {
                if (runningDeviceIds.contains(d.getDeviceId())) {
                    d.setFirmwareUpdateStatus(true);
                } else {
                    d.setFirmwareUpdateStatus(false);
                }
            });
        }
    }

    /**
     * Pages and sorts task rows through CriteriaObjHandler, then enriches each row with elapsed
     * time and result counts. Tasks whose devices all have a final result are closed.
     */
    public JobBaseResponse getFirmwareUpdateTaskList(CriteriaDescriptor crDes) throws ConsoleDbException {
        // Maps the task table to FirmwareUpdateTaskInfo. Columns and field names pair by index, so
        // both arrays must keep the same order and length.
        ClassTableMapping classMap = new ClassTableMapping();
        classMap.uid = "task_id";
        classMap.tName = "T_Firmware_Update_Task_Info";

        //Add sortable fields and ClassMembers
        String[] tableColumns = {
                "task_id", "status", "create_date",
                "begin_date", "end_date", "note",
                "update_type", "file_name", "folder_name", "task_type",
                "target_file_name", "setting_name", "setting_value", "setting_value_desc"
        };
        String[] classFieldss = {
                "taskId", "status", "createDate",
                "beginDate", "endDate", "note",
                "updateType", "fileName", "folderName", "taskType",
                "targetFileName", "settingName", "settingValue", "settingValueDesc"
        };
        for (int i = 0; i < tableColumns.length; i++) {
            classMap.tableColumns.add(tableColumns[i]);
            classMap.classMembers.add(classFieldss[i]);
        }

        // The response is cast to JobResponse below and its object to a FirmwareUpdateTaskInfo
        // array, so the handler must return that shape for this class.
        JobBaseResponse baseRep = CriteriaObjHandler.handleCriteriaObj(FirmwareUpdateTaskInfo.class, crDes, classMap);

        FirmwareUpdateTaskInfo[] datas = (FirmwareUpdateTaskInfo[]) ((JobResponse) baseRep).getResponseObj();
        if (datas != null && datas.length > 0) {
            for (FirmwareUpdateTaskInfo task : datas) {
                //get elapsed seconds for running task
                if (task.getStatus() == FirmwareTaskStatus.RUNNING.value) {
                    // Elapsed time is in whole seconds since the begin date. For example, a task
                    // begun 125,400 ms ago shows 125.
                    long elapsed = (new Date().getTime() - task.getBeginDate().getTime()) / 1000;
                    task.setElapsed(elapsed);
                }
            }
        }

        //set success and fail count
        getTaskSummaryInfo(datas);

        // This runs after getTaskSummaryInfo has overwritten the device count with the number of
        // result rows. A task becomes STOPPED, in the database and in the returned bean, once
        // success plus fail equals that count. Result 0 rows count as neither, so any pending
        // device keeps it open.
        for (FirmwareUpdateTaskInfo task : datas) {
            if (task.getStatus() != FirmwareTaskStatus.STOPPED.value &&
                    task.getFailCount() + task.getSuccessCount() == task.getDeviceCount()) {
                setTaskStatus(task.getTaskId(), FirmwareTaskStatus.STOPPED);
                task.setStatus(FirmwareTaskStatus.STOPPED.value);
            }
        }

        return baseRep;
    }

    /**
     * Reports whether the given devices share one model and one BIOS version. It only ever clears
     * flags, so the starting values of FirmwareDeviceCap decide the answer when all devices match.
     * Empty input clears both flags.
     */
    public FirmwareDeviceCap checkFirmwareDeviceCap(int[] ids) throws ConsoleStubException {
        FirmwareDeviceCap ret = new FirmwareDeviceCap();

        if(ids == null || ids.length == 0) {
            ret.setSameBiosVersion(false);
            ret.setSameModel(false);
            return ret;
        }

        int[] allIds = ids;
        // Only the first id's entity type is checked. If it is LOGICAL_GROUP, every id is expanded
        // into its member entities, and duplicates are merged through the set.
        if("LOGICAL_GROUP".equalsIgnoreCase(DcmStub.getEntityProperty(ids[0], EntityProperty.ENTITY_TYPE))) {
            HashSet<Integer> allSubIds = new HashSet<>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }
            // Members are collected through a HashSet, so their order is unspecified. The first
            // member visited sets the reference model and version.
            allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();

            if(allIds == null || allIds.length == 0){
                ret.setSameBiosVersion(false);
                ret.setSameModel(false);
                return ret;
            }
        }

        String deviceModel = null;
        String biosVersion = null;
        // Each device is compared with the first one's model; a mismatch clears sameModel, and the
        // loop goes on so the BIOS check still covers every device.
        for(int id : allIds) {
            String modelInfo = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_MODEL);
            if(deviceModel == null) {
                deviceModel = modelInfo;
            } else if(!deviceModel.equals(modelInfo)) {
                ret.setSameModel(false);
            }

            // A stub error while reading the BIOS version counts as a mismatch, since the versions
            // cannot be shown to agree.
            try {
                String biosInfo = DcmStub.getEntityProperty(id, EntityProperty.BIOS_FIRMWARE_VERSION);
                if(biosVersion == null) {
                    biosVersion = biosInfo;
                } else if(!biosVersion.equals(biosInfo)) {
                    ret.setSameBiosVersion(false);
                }
            } catch (ConsoleStubException e) {
                ret.setSameBiosVersion(false);
            }
        }

        return ret;
    }

    /**
     * Synchronized so two requests cannot both pass the in-progress check for the same devices
     * before either has stored its result rows. The checks run in order: single-device rule,
     * device count, begin date, same model, same BIOS version, and in progress. Most failures also
     * delete the task's uploaded file before throwing.
     */
    public synchronized int addFirmwareUpdateTask(FirmwareUpdateTaskInfo task)
            throws ConsoleStubException, ConsoleDbException, ConsoleIllegalArgumentException {
        // A configuration-read task with file type 0 must name exactly one device and no group,
        // because only devices[0] is used when it runs.
        int[] ids = task.getIds();

        // only one device can be specified if using single device config to get system conf file
        if(task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value &&
            task.getFileType() == 0 &&
            (task.isGroup() || ids.length != 1)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ONLY_ONE_DEVICE_TO_GET_CONF"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685115);
        }

        //calculate device count
        if(ids != null && ids.length > 0 && task.isGroup()) {
            // Group ids are replaced by the distinct union of their members, so a device in two
            // selected groups is counted and stored once.
            HashSet<Integer> allSubIds = new HashSet<>();
            for (int id : ids) {
                int[] subIds = DcmStub.enumerateEntities(id, null);
                for (int subId : subIds) {
                    allSubIds.add(subId);
                }
            }

            int[] allIds = allSubIds.parallelStream().mapToInt(x -> x).toArray();

            task.setIds(allIds);
            // The device count is set here, but getTaskSummaryInfo later replaces it with the
            // number of stored result rows.
            task.setDeviceCount(allIds == null ? 0 : allIds.length);
        } else {
            task.setDeviceCount(ids == null ? 0 : ids.length);
        }

        // An empty selection, or groups with no members, is refused, and the uploaded firmware
        // folder or INI is deleted so it is not left without a task.
        if(task.getDeviceCount() == 0) {
            deleteUploadedFile(task);
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_No_Device_In_Firmware_Task"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685119);
        }

        // With no begin date the task starts now: the begin date is set to the create date and the
        // task runs straight after it is stored. A begin date already in the past is refused.
        boolean executeNow = false;
        task.setCreateDate(new Date());
        if (task.getBeginDate() == null) {
            task.setBeginDate((task.getCreateDate()));
            executeNow = true;
        } else if (task.getBeginDate().before(new Date())) {
            deleteUploadedFile(task);
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_Before_Time_In_Firmware_Task"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685118);
        }

        // File type 1 requires every target device to report the same model string. The first
        // device sets the reference model.
        if(task.getFileType() == 1) {
            //all devices must have the same model
            String deviceModel = null;
            for (int id : task.getIds()) {
                String model = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_MODEL);
                if (deviceModel == null) {
                    deviceModel = model;
                } else if (!deviceModel.equals(model)) {
                    deleteUploadedFile(task);
                    throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_DIFF_MODEL_FIRMWARE_TASK"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685117);
                }
            }
        }

        // A configuration task with file type 1 also needs one BIOS version across all devices. A
        // stub error counts as different, and the check stops at the first mismatch.
        if(task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value && task.getFileType() == 1) {
            String biosVersion = null;
            boolean differentVersion = false;
            try {
                for (int id : task.getIds()) {
                    String existingBiosVer = DcmStub.getEntityProperty(id, EntityProperty.BIOS_FIRMWARE_VERSION);
                    if (biosVersion == null) {
                        biosVersion = existingBiosVer;
                    } else if (!biosVersion.equals(existingBiosVer)) {
                        differentVersion = true;
                        break;
                    }
                }
            } catch (ConsoleStubException e) {
                differentVersion = true;
            }
            if(differentVersion) {
                deleteUploadedFile(task);
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_DIFF_BIOS_VERSION_TASK"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685114);
            }
        }

        // Refused while any result row for these devices, in any task, is still 0. The uploaded
        // file is kept on this path.
        if(isUpdateInProgress(task.getIds())) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("ERR_FIRMWARE_TASK_IN_PROGRESS"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1911685116);
        }

        // The id is assigned by the database and also written back onto the task bean. The bean
        // then reaches executeFirmwareUpdateTask or scheduleTask with its id, since both key on
        // it.
        int taskId = addFirmwareUpdateTaskToDB(task);

        // An immediate run happens on the caller's thread up to the pool submit, so device lookup
        // errors reach the caller. A scheduled run's errors are only logged by TimerUpdateTask.
        if (executeNow) {
            executeFirmwareUpdateTask(task);
        } else {
            scheduleTask(task);
        }

        return taskId;
    }

    /**
     * Returns true if any of the given entities has a result row still at 0, in any task. An empty
     * array returns false without touching the database.
     */
    public boolean isUpdateInProgress(int[] ids) throws ConsoleDbException {
        if(ids.length == 0){
            return false;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            String idPlaceHolder = DatabaseAccess.getIdsPlaceHolders(ids.length);
            // Only placeholders are joined into the SQL; the ids themselves are bound as
            // parameters one by one.
            String query = "SELECT result FROM\"T_Firmware_Update_Task_Result\" where entity_id in (" + idPlaceHolder + ") and result=0";
            statement = conn.prepareStatement(query);
            for(int i = 0; i < ids.length; i++) {
                statement.setInt(i + 1, ids[i]);
            }

            res = statement.executeQuery();
            // One matching row is enough, so the query result is read no further.
            return res.next();
        } catch (SQLException sqlException) {
            String msg = String.format("Error isUpdateInProgress");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079));
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Gives the devices of a task with their results, and deletes result rows of devices that
     * DcModel no longer returns, so later counts are not stuck on vanished devices.
     */
    public Device[] getAndCleanFirmwareTaskDeviceList(FirmwareUpdateDeviceRequest reqData) throws ConsoleDbException, ConsoleStubException {
        LinkedList<Integer> dirtyIds = new LinkedList<>();
        Device[] ret = getFirmwareTaskDeviceList(reqData, dirtyIds);
        cleanDirtyDevices(dirtyIds);
        return ret;
    }

    /**
     * Files are only deleted for tasks that are not RUNNING. The database delete runs either way
     * but removes only rows with status 0 or 2, and any pending timer is cancelled.
     */
    public synchronized void deleteFirmwareUpdateTask(int taskId) throws ConsoleDbException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(taskId);
        // A null task, for an unknown id, skips the file cleanup but still runs the delete and the
        // timer cancel below.
        if(task != null && task.getStatus() != FirmwareTaskStatus.RUNNING.value) {
            if(task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value && task.getFolderName() != null) {
                try {
                    deleteDirectory(directoryName + task.getFolderName() + File.separator);
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value) {
                try {
                    // file_name alone is deleted only for a task without a target file, so a file
                    // this task read from a device goes with it. A deploy task removes its target
                    // INI in the next block.
                    if (task.getFileName() != null && task.getTargetFileName() == null) {
                        File file = new File(directoryName + task.getFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    if (task.getTargetFileName() != null) {
                        File file = new File(directoryName + task.getTargetFileName());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(e);
                }
            }
        }

        // The delete statement matches only rows whose status is 0 or 2, so a row with any other
        // status is kept.
        deleteTaskFromDB(taskId);

        // The timer is cancelled after the database delete, so a timer that fires now may still
        // find the task row.
        TimerUpdateTask timerTask = timerTaskList.get(taskId);
        if(timerTask != null) {
            timerTask.cancel();
            timerTaskList.remove(taskId);
        }
    }

    /**
     * Reruns a task only if its status is STOPPED. Results and status are reset first so the new
     * run starts with every device pending.
     */
    public synchronized void runFirmwareUpdateTask(int taskId) throws ConsoleDbException, ConsoleStubException {
        FirmwareUpdateTaskInfo task = getFirmwareTaskInfo(taskId);
        if(task == null || task.getStatus() != FirmwareTaskStatus.STOPPED.value) {
            return;
        }

        // The task bean was read before the reset, so it still has the old begin date and file
        // name; executeFirmwareUpdateTask uses only its id, type and settings.
        resetTaskStatus(taskId);
        executeFirmwareUpdateTask(task);
    }

    /**
     * Loads the result rows of a task and turns them into Device beans with their result code and
     * message. Ids that DcModel cannot return go into dirtyList, and the result can be filtered by
     * name or IP.
     */
    private Device[] getFirmwareTaskDeviceList(FirmwareUpdateDeviceRequest reqData, List<Integer> dirtyList) throws ConsoleDbException, ConsoleStubException {
        Hashtable<Integer, FirmwareTaskResult> deviceIds = getFirmwareTaskDeviceList(reqData.getTaskId());
        Device[] devices = DcModel.getDeviceList(deviceIds.keySet());

        if(dirtyList != null) {
            // For example, if the task has rows for 7, 8 and 9 but DcModel returns only 7 and 9,
            // then 8 is added to dirtyList for the caller to delete.
            List<Integer> dirtyIds = deviceIds.keySet().stream().filter(id -> !Arrays.stream(devices).anyMatch(device -> device.getDeviceId() == id)).collect(Collectors.toList());
            dirtyList.addAll(dirtyIds);
        }

        // Each returned device gets the stored code and message of its own row, keyed by device
        // id.
        Arrays.stream(devices).forEach(device -> {
                    FirmwareTaskResult result = deviceIds.get(device.getDeviceId());
                    if(result != null) {
                        device.setFirmwareUpdateResult(result.getCode());
                        device.setFirmwareUpdateResultMsg(result.getMsg());
                    }
        });

        //filter devices with name or ip
        String nameOrIP = reqData.getNameOrIP();
        // The name match ignores case. The IP match compares the raw IP text with the lower-cased
        // query, so a device matches if either field contains the text.
        if (nameOrIP != null && devices != null) {
            String lowerNameOrIP = nameOrIP.toLowerCase();
            Device[] targetDevices = Arrays.stream(devices).filter(
                    device -> {
                        String name = device.getName();
                        if(name!=null && name.toLowerCase().contains(lowerNameOrIP)) return true;

                        IpString ipStr = device.getIpAddress();
                        String ip = ipStr==null ? null: ipStr.getIp();
                        if(ip!=null && ip.contains(lowerNameOrIP)) return true;

                        return false;
                    }
            ).toArray(Device[]::new);

            // The filtered or full list is passed to DcModel.setDeviceListPath before it is
            // returned.
            DcModel.setDeviceListPath(targetDevices);
            return targetDevices;
        }
        DcModel.setDeviceListPath(devices);
        return devices;
    }

    /**
     * The task is armed at its begin date and registered under its id so it can be cancelled.
     * java.util.Timer runs a task whose date is already past at once.
     */
    private void scheduleTask(FirmwareUpdateTaskInfo task){
        TimerUpdateTask timerTask = new TimerUpdateTask(task);
        taskTimer.schedule(timerTask, task.getBeginDate());
        timerTaskList.put(task.getTaskId(), timerTask);
    }

    /**
     * Reads every result row of one task into a table keyed by entity id. An entity repeated
     * within the task keeps only its last row.
     */
    private Hashtable<Integer,FirmwareTaskResult> getFirmwareTaskDeviceList(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        Hashtable<Integer,FirmwareTaskResult> ret = new Hashtable<>();

        try {
            String query = "SELECT \"entity_id\",\"result\",\"result_msg\" FROM\"T_Firmware_Update_Task_Result\" where task_id=?";
            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);

            res = statement.executeQuery();

            while(res.next()) {
                int entityId = res.getInt("entity_id");
                int result = res.getInt("result");
                String msg = res.getString("result_msg");

                ret.put(entityId, new FirmwareTaskResult(entityId, result, msg));
            }

            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get task device list, taskId=%1$d", taskId);
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079));
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Fills device, success and fail counts on each task from one grouped query over all their
     * ids. Result 1 counts as success, any value other than 0 and 1 as fail, and 0 as neither.
     */
    private void getTaskSummaryInfo(FirmwareUpdateTaskInfo[] taskList) throws ConsoleDbException {
        if(taskList.length == 0) return;

        // prepare connection & statement
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            int[] taskIds = Arrays.stream(taskList).mapToInt(task -> task.getTaskId()).toArray();
            String idPlace = DatabaseAccess.getIdsPlaceHolders(taskIds.length);
            // For example, a task with rows 1, 1, 0 and 3 gives total 4, success 2 and fail 1, so
            // the task stays open until the 0 row is settled.
            String query = "select count(*) as total, " +
                    "count(case when result=1 then result end) as success, " +
                    "count(case when (result<>1 and result<>0) then result end) as fail,"+
                    "task_id from \"T_Firmware_Update_Task_Result\" where task_id in (" +
                    idPlace + ") group by task_id";
            statement = conn.prepareStatement(query);

            for(int i = 0; i < taskIds.length; i ++) {
                statement.setInt(i+1, taskIds[i]);
            }
            res = statement.executeQuery();

            while (res.next()) {
                int taskId = res.getInt("task_id");
                int total = res.getInt("total");
                int success = res.getInt("success");
                int fail = res.getInt("fail");

                // A linear match per grouped row; a task with no result rows is never matched and
                // keeps its counts.
                for (FirmwareUpdateTaskInfo task : taskList) {
                    if (task.getTaskId() == taskId) {
                        task.setDeviceCount(total);
                        task.setSuccessCount(success);
                        task.setFailCount(fail);
                        break;
                    }
                }
            }
        } catch (SQLException sqlException) {
            final String msg = "Error while trying to getTaskSummaryInfo";
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912077824));
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Starts a task. It loads its devices, drops result rows of vanished devices, and marks
     * devices without capability as UNSUPPORTED. The capable devices are split into chunks for the
     * thread pool, and the task is set to RUNNING.
     */
    private void executeFirmwareUpdateTask(FirmwareUpdateTaskInfo task) throws ConsoleDbException, ConsoleStubException {
        LinkedList<Integer> dirtyDeviceList = new LinkedList<>();
        // The request carries a null name filter, so every device of the task is returned.
        Device[] devices = getFirmwareTaskDeviceList(new FirmwareUpdateDeviceRequest(task.getTaskId(), null), dirtyDeviceList);

        if(devices == null || devices.length == 0) {
            return;
        }

        //remove results of devices that no longer exist
        cleanDirtyDevices(dirtyDeviceList);

        // filter out devices w/o firmware update capability
        LinkedList<Device> targetDevices = new LinkedList<>();
        LinkedList<Device> noCapDevices = new LinkedList<>();
        // A device qualifies only if its raw capability text contains the FIRMWARE_PROVISIONING
        // description. This check applies to every task type, configuration tasks included.
        for(Device device:devices){
            String cap = device.getRawCapability();
            if(cap != null && cap.contains(NodeCapabilityType.FIRMWARE_PROVISIONING.getDescription())){
                targetDevices.add(device);
            } else {
                noCapDevices.add(device);
            }
        }

        // Unsupported devices are written and the task refreshed straight away. If every device is
        // unsupported, the task is finished here, and the early return below leaves its status
        // alone.
        if(noCapDevices.size() > 0) {
            try {
                setResultFlag(task.getTaskId(),
                        noCapDevices.stream().map(device -> new EntityProvisioningResult(device.getDeviceId(), false, ProvisionResultCode.UNSUPPORTED)).toArray(EntityProvisioningResult[]::new)
                );
                refreshTaskStatus(task.getTaskId());
            } catch (Exception e) {
                AppLogger.error(e);
            }
        }

        if (targetDevices.size() == 0) {
            return;
        }

        //distribute devices to different threads
        int threadCount = Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_THREAD_POOL_SIZE.name()));
        // The chunk size is the task limit divided by the pool size, rounded up. For example,
        // limit 10 and pool size 4 give ceil(2.5) = 3.
        int threadLimit = Integer.parseInt(Configuration.getProperty(InternalProperty.FIRMWARE_UPDATE_TASK_LIMIT.name()));
        int step = (int)Math.ceil((double) threadLimit / threadCount);
        Device[] sectionDevices = null;
        // With step 3 and 7 devices, i = 0 opens a chunk of 3; i = 3 submits it and opens another
        // 3; i = 6 submits that one and opens a chunk of 7 - 6 = 1, which is submitted at once
        // because i is the last index.
        for (int i = 0; i < targetDevices.size(); i++) {
            if (i % step == 0) {
                if (sectionDevices != null) {
                    executeFirmwareUpdateTask(task, sectionDevices);
                }
                // The last chunk is sized to the devices that remain, so no array slot is left
                // null.
                int stepCount = targetDevices.size() - i < step ? targetDevices.size() - i : step;
                sectionDevices = new Device[stepCount];
            }
            sectionDevices[i % step] = targetDevices.get(i);
            // This catches the final chunk, which no later i % step == 0 boundary would submit.
            if (i == targetDevices.size() - 1) {
                executeFirmwareUpdateTask(task, sectionDevices);
            }
        }

        // RUNNING is written after every chunk has been queued.
        setTaskStatus(task.getTaskId(), FirmwareTaskStatus.RUNNING);
    }

    /**
     * Picks the worker by task type, and for configuration tasks by whether a target INI is set:
     * none means read from a device, one means deploy it. Any other type value submits nothing.
     */
    private void executeFirmwareUpdateTask(FirmwareUpdateTaskInfo task, Device[] devices){
        if(task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
            taskThreadPool.execute(new UpdateThreadPoolTask(task.getTaskId(),
                    task.getUpdateType(),
                    task.getFolderName(),
                    devices));
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value && task.getTargetFileName() == null) {
            // Reading configuration uses only the chunk's first device. addFirmwareUpdateTask
            // limits file-type-0 tasks to a single device.
            taskThreadPool.execute(new GetSysConfThreadPoolTask(task.getTaskId(),
                    devices[0].getDeviceId(),
                    devices[0].getIpAddress().toString(),
                    devices[0].getModel()
            ));
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value && task.getTargetFileName() != null) {
            // The whole chunk gets the same target file.
            taskThreadPool.execute(new DeploySysConfThreadPoolTask(task.getTaskId(),
                    task.getTargetFileName(),
                    devices
            ));
        } else if (task.getTaskType() == FirmwareUpdateTaskType.SINGLE_CONF_UPDATE.value) {
            // The whole chunk gets the same setting name and value.
            taskThreadPool.execute(new ChangeSingleConfThreadPoolTask(task.getTaskId(),
                    task.getSettingName(),
                    task.getSettingValue(),
                    devices
            ));
        }
    }

    /**
     * Turns an INI export result into one task result. A true result gives Success, a false or
     * null result gives Fail_Other, and a null result has an empty message.
     */
    private void setResultFlag(int taskId, int entityId, EntityExportIniResult result) throws ConsoleDbException {
        FirmwareTaskResult taskResult = null;
        if(result != null) {
            taskResult = new FirmwareTaskResult(entityId, result.isResult() ? FirmwareTaskResultCode.Success.value : FirmwareTaskResultCode.Fail_Other.value, result.getResultMsg());
        } else {
            taskResult = new FirmwareTaskResult(entityId, FirmwareTaskResultCode.Fail_Other.value, "");
        }

        setResultFlag(taskId, new FirmwareTaskResult[]{taskResult});
    }

    /**
     * Maps each provisioning result through convertResult and writes them all in one batch; an
     * empty array writes nothing.
     */
    private void setResultFlag(int taskId, EntityProvisioningResult[] results) throws ConsoleDbException {
        if(results.length == 0) return;

        List<FirmwareTaskResult> taskResults = new LinkedList<>();
        for (EntityProvisioningResult result : results) {
            // The result flag overrides the code: any true result is Success, whatever code came
            // with it.
            FirmwareTaskResultCode errorCode = convertResult(result.isResult(), result.getResultCode());

            FirmwareTaskResult taskResult = new FirmwareTaskResult(result.getEntityId(), errorCode.value, result.getResultMsg());
            taskResults.add(taskResult);
        }

        setResultFlag(taskId, taskResults.toArray(new FirmwareTaskResult[taskResults.size()]));
    }

    /**
     * Updates only rows that already exist for the task and entity. An entity without a row for
     * the task, for instance one deleted as dirty, is skipped without an error.
     */
    private void setResultFlag(int taskId, FirmwareTaskResult[] results) throws ConsoleDbException {
        //prepare SQL
        if(results.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "update \"T_Firmware_Update_Task_Result\" set result=?,result_msg=? where task_id=? and entity_id=?";
            statement = conn.prepareStatement(sql);

            // All updates go into one JDBC batch on one statement and are sent together by
            // executeBatch.
            for(FirmwareTaskResult result : results) {
                int index = 1;
                statement.setInt(index++, result.getCode());
                statement.setString(index++, result.getMsg());
                statement.setInt(index++, taskId);
                statement.setInt(index++, result.getEntityId());
                statement.addBatch();
            }

            // executeBatch runs on the connection as ConnectionProvider returns it; this method
            // opens no transaction of its own.
            statement.executeBatch();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setResultFlag");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Writes the given status to one task row; an unknown id updates nothing.
     */
    private void setTaskStatus(int taskId, FirmwareTaskStatus status) throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "update \"T_Firmware_Update_Task_Info\" set status=? where task_id=?";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setInt(index++, status.value);
            statement.setInt(index++, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Stores the INI name that a configuration read produced, so later downloads and deletes can
     * find the file under directoryName.
     */
    private void setSysConfFileName(int taskId, String fileName) throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String sql = "update \"T_Firmware_Update_Task_Info\" set file_name=? where task_id=?";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setString(index++, fileName);
            statement.setInt(index++, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setSysConfFileName");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Inserts the task row and one result row per target id in one transaction. The new id comes
     * from the largest task_id after the insert and is written back onto the bean.
     */
    private int addFirmwareUpdateTaskToDB(FirmwareUpdateTaskInfo task) throws ConsoleDbException, ConsoleInternalException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;
        boolean isSuccess = false;

        try {
            // Commit or rollback happens in finally through finalizeOperation, driven by
            // isSuccess, which is set only after both inserts have run.
            ConnectionProvider.openTransaction(conn);

            // insert into "T_Firmware_Update_Task_Info"
            String sql = "insert into \"T_Firmware_Update_Task_Info\"" +
                    "(create_date,task_type,target_file_name,begin_date,note,update_type,file_name,folder_name," +
                    "setting_name,setting_value,setting_value_desc) " +
                    "values (?,?,?,?,?,?,?,?,?,?,?);";
            statement = conn.prepareStatement(sql);

            int index = 1;
            statement.setTimestamp(index++, new Timestamp(task.getCreateDate().getTime()));
            statement.setInt(index++, task.getTaskType());
            statement.setString(index++, task.getTargetFileName());
            statement.setTimestamp(index++, new Timestamp(task.getBeginDate().getTime()));
            statement.setString(index++, task.getNote());
            statement.setInt(index++, task.getUpdateType());
            statement.setString(index++, task.getFileName());
            statement.setString(index++, task.getFolderName());
            statement.setString(index++, task.getSettingName());
            statement.setString(index++, task.getSettingValue());
            statement.setString(index++, task.getSettingValueDesc());

            statement.executeUpdate();
            statement.close();

            //get the generated task id
            sql = "select max(\"task_id\") from \"T_Firmware_Update_Task_Info\"";
            // The new id is read as the current maximum task_id.
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            // With no row, isSuccess stays false, so the transaction is rolled back and the
            // exception after the try is thrown.
            if (rs.next()) {
                int taskId = rs.getInt(1);
                statement.close();

                // insert into T_Firmware_Update_Task_Result
                int[] ids = task.getIds();
                // An empty id list inserts the task row with no result rows.
                if (ids != null && ids.length > 0) {
                    sql = "insert into \"T_Firmware_Update_Task_Result\"(task_id,entity_id) values (?,?);";
                    statement = conn.prepareStatement(sql);
                    for (int id : ids) {
                        index = 1;
                        statement.setInt(index++, taskId);
                        statement.setInt(index++, id);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }


                task.setTaskId(taskId);

                // Set just before returning, so finalizeOperation in finally commits; every
                // exception path leaves it false.
                isSuccess = true;
                return taskId;
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to addFirmwareUpdateTask");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            try {
                // The nested finally closes the statement and connection even if finalizing the
                // transaction throws.
                ConnectionProvider.finalizeOperation(conn, isSuccess, "addFirmwareUpdateTask");
            } finally {
                ConnectionProvider.close(conn, statement, rs);
            }
        }

        throw new ConsoleDbException("failed to get latest generated value for task_id of T_Firmware_Update_Task_Info", -1912078078);
    }

    /**
     * Runs at startup. Pending results of tasks whose begin date has passed become Fail_Other, and
     * those tasks get status 2, so interrupted runs do not stay open after a restart.
     */
    private void cleanTaskStatus() throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // Both updates are in one SQL string and use the database clock through now(), not the
            // JVM clock.
            String sql = "update \"T_Firmware_Update_Task_Result\" set result=" + FirmwareTaskResultCode.Fail_Other.value + " where result=0 and task_id in (select task_id from\"T_Firmware_Update_Task_Info\" where begin_date < now());" +
                    "update \"T_Firmware_Update_Task_Info\" set status=2 where begin_date < now();";
            statement = conn.prepareStatement(sql);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Gets a task ready for a rerun. Every result goes back to 0 with no message, and the status
     * becomes 0 with the begin date set to now. A task_type 1 row with no target file also loses
     * its file_name, so the next read records a fresh file.
     */
    private void resetTaskStatus(int taskId) throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // All three parameters are the same task id, bound in the order the statements appear.
            String sql = "update \"T_Firmware_Update_Task_Result\" set result=0,result_msg=null where task_id=?;" +
                    "update \"T_Firmware_Update_Task_Info\" set status=0,begin_date=now() where task_id=?;" +
                    "update \"T_Firmware_Update_Task_Info\" set file_name=null where task_id=? and task_type=1 and target_file_name is null;";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.setInt(2, taskId);
            statement.setInt(3, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setTaskStatus");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Marks the task finished, with status 2 and an end date, only when none of its result rows is
     * still 0. It returns 1 when that update happened and 0 otherwise. Synchronized so refreshes
     * from several workers on the same task run one at a time.
     */
    private synchronized int refreshTaskStatus(int taskId) throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // The NOT EXISTS check and the update run in one statement, so the task closes only
            // once the last pending device is settled.
            String sql = "update \"T_Firmware_Update_Task_Info\" set end_date=now(), status=2 where task_id=? and not exists (select task_id from \"T_Firmware_Update_Task_Result\" where task_id=? and result=0)";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.setInt(2, taskId);

            return statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to refreshTaskStatus");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Loads the tasks whose begin date, by the database clock, is still in the future. Status,
     * device ids and counts are not read, since a run loads its devices from the result table.
     */
    private LinkedList<FirmwareUpdateTaskInfo> getNotExecutedTaskList() throws ConsoleDbException {
        LinkedList<FirmwareUpdateTaskInfo> ret = new LinkedList<>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // Using a strict greater-than keeps every row apart from the earlier-or-equal rows
            // that cleanTaskStatus closes at startup.
            String query = "select * from \"T_Firmware_Update_Task_Info\" where begin_date > now()";
            statement = conn.prepareStatement(query);

            res = statement.executeQuery();

            while(res.next()) {
                FirmwareUpdateTaskInfo task = new FirmwareUpdateTaskInfo();
                task.setTaskId(res.getInt("task_id"));
                task.setBeginDate(new Date(res.getTimestamp("begin_date").getTime()));
                task.setCreateDate(new Date(res.getTimestamp("create_date").getTime()));
                task.setUpdateType(res.getInt("update_type"));
                task.setFileName(res.getString("file_name"));
                task.setFolderName(res.getString("folder_name"));
                task.setTaskType(res.getInt("task_type"));
                task.setTargetFileName(res.getString("target_file_name"));
                task.setSettingName(res.getString("setting_name"));
                task.setSettingValue(res.getString("setting_value"));
                task.setSettingValueDesc(res.getString("setting_value_desc"));

                ret.add(task);
            }
        } catch (SQLException sqlException) {
            final String msg = "Error while trying to getNotExecutedTaskList";
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912077824));
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret;
    }

    /**
     * The delete matches only task rows whose status is 0 or 2.
     */
    private void deleteTaskFromDB(int taskId) throws ConsoleDbException {
        //prepare SQL
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // Only the task table is touched here; any result rows for the task are not deleted by
            // this statement.
            String sql = "delete from \"T_Firmware_Update_Task_Info\" where (status=0 or status=2) and task_id=?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteTaskFromDB");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes every result row, in any task, of entities that no longer exist. A null or empty
     * list returns without touching the database.
     */
    private void cleanDirtyDevices(List<Integer> deviceIds) throws ConsoleDbException {
        //prepare SQL
        if(deviceIds==null || deviceIds.size() == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            String idPlace = DatabaseAccess.getIdsPlaceHolders(deviceIds.size());
            // Placeholders are built for the list size and bound in list order.
            String sql = "delete from \"T_Firmware_Update_Task_Result\" where entity_id in (" + idPlace+ ")";
            statement = conn.prepareStatement(sql);

            int index = 1;
            for (int deviceId : deviceIds) {
                statement.setInt(index++, deviceId);
            }

            statement.executeUpdate();

        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to cleanDirtyDevices");
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078));
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Reads one task row, or returns null if the id is unknown. Device ids and counts are not
     * loaded.
     */
    private FirmwareUpdateTaskInfo getFirmwareTaskInfo(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        FirmwareUpdateTaskInfo ret = null;

        try {
            String query = "SELECT * FROM \"T_Firmware_Update_Task_Info\" where task_id=?";
            statement = conn.prepareStatement(query);
            statement.setInt(1, taskId);

            res = statement.executeQuery();

            // task_id is used as a key, so at most one row is read.
            if(res.next()) {
                ret = new FirmwareUpdateTaskInfo();
                ret.setTaskId(res.getInt("task_id"));
                ret.setStatus(res.getInt("status"));
                ret.setBeginDate(new Date(res.getTimestamp("begin_date").getTime()));
                ret.setCreateDate(new Date(res.getTimestamp("create_date").getTime()));
                ret.setUpdateType(res.getInt("update_type"));
                ret.setFileName(res.getString("file_name"));
                ret.setFolderName(res.getString("folder_name"));
                ret.setTaskType(res.getInt("task_type"));
                ret.setTargetFileName(res.getString("target_file_name"));
                ret.setSettingName(res.getString("setting_name"));
                ret.setSettingValue(res.getString("setting_value"));
                ret.setSettingValueDesc(res.getString("setting_value_desc"));
            }

            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get task device list, taskId=%1$d", taskId);
            throw (new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079));
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * The true flag always wins as Success. Otherwise TASK_ALREADY_EXIST becomes Fail_duplicate,
     * UNSUPPORTED becomes Fail_Unsupport, and every other code, NONE included, becomes Fail_Other.
     */
    private static FirmwareTaskResultCode convertResult(boolean result, ProvisionResultCode code) {
        if(result) {
            return FirmwareTaskResultCode.Success;
        }

        switch (code) {
            case TASK_ALREADY_EXIST:
                return FirmwareTaskResultCode.Fail_duplicate;
            case UNSUPPORTED:
                return FirmwareTaskResultCode.Fail_Unsupport;
            default:
                return FirmwareTaskResultCode.Fail_Other;
        }
    }

    /**
     * Saves an uploaded archive under a random UUID name and refuses empty uploads. It unpacks the
     * archive into a folder under directoryName, deletes the archive and returns the folder name,
     * which the caller later gives a task as its folder name.
     */
    public String saveFirmwareFile(InputStream inputStream, String fileName) throws IOException, ConsoleFileNotFoundException, ConsoleIoException {
        InputStream uploadedInputStream = inputStream;
        FileOutputStream uploadFile = null;
        String saveFileName = null;

        try {
            // The random base name keeps concurrent uploads apart whatever the client called the
            // file.
            saveFileName = UUID.randomUUID().toString();
            //maintain the original file extension
            int pos = fileName.lastIndexOf(".zip");
            // The original name is kept from ".zip" onward, so "fw.zip" gives "<uuid>.zip". A name
            // without ".zip" gets the suffix added.
            if (pos != -1) {
                saveFileName = saveFileName.concat(fileName.substring(pos));
            } else {
                saveFileName = saveFileName.concat(".zip");
            }
            uploadFile = new FileOutputStream(directoryName + saveFileName);
            int b = -1;
            boolean hasData = false;
            // The copy goes byte by byte; hasData becomes true on the first byte read.
            while ((b = uploadedInputStream.read()) != -1) {
                uploadFile.write(b);
                hasData = true;
            }

            uploadFile.close();
            uploadFile = null;

            File savedFile = new File(directoryName+saveFileName);
            // A zero-byte upload is deleted and reported as an I/O error, so unZip is never run on
            // an empty file.
            if(!hasData) {
                savedFile.delete();
                throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), -1911291900);
            }

            //unzip file
            String targetFolderName = saveFileName;
            pos = targetFolderName.indexOf(".zip");
            if(pos >= 0) {
                targetFolderName = targetFolderName.substring(0, pos-1);
            }
            // The archive is deleted only after a successful extract. If unZip throws, the archive
            // stays and the error is rethrown as ConsoleIoException.
            unZip(directoryName+saveFileName, directoryName + targetFolderName);
            savedFile.delete();

            return targetFolderName;
        } catch (FileNotFoundException e) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"), -1911291886);
        } catch (IOException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), -1911291900);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Saves an uploaded INI as "<random UUID>.INI" under directoryName and returns that name.
     * Unlike firmware uploads, an empty stream is accepted.
     */
    public String saveSystemConfFile(InputStream inputStream) throws IOException, ConsoleFileNotFoundException, ConsoleIoException {
        InputStream uploadedInputStream = inputStream;
        FileOutputStream uploadFile = null;
        String saveFileName = null;

        try {
            // The client's file name is not used at all, so the stored name is always the UUID
            // with an INI suffix.
            saveFileName = UUID.randomUUID().toString()+".INI";

            uploadFile = new FileOutputStream(directoryName + saveFileName);
            int b = -1;
            while ((b = uploadedInputStream.read()) != -1) {
                uploadFile.write(b);
            }

            uploadFile.close();
            uploadFile = null;

            return saveFileName;
        } catch (FileNotFoundException e) {
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"), -1911291886);
        } catch (IOException e) {
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), -1911291900);
        } finally {
            try {
                if (uploadFile != null) {
                    uploadFile.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Extracts each zip entry under destDirectory and creates the destination folder if it is
     * missing. Any entry whose canonical path falls outside that folder stops the whole extraction
     * with an IOException.
     */
    private void unZip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }

        // Paths are compared in canonical form, so entries like "../x" or absolute names are
        // resolved before the check.
        String destCanonicalPath = destDir.getCanonicalPath();
        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIs.getNextEntry();
        while (entry != null) {
            String filePath = destDirectory + File.separator + entry.getName();
            String entryCanonicalPath = new File(filePath).getCanonicalPath();
            // An entry passes if it resolves to the folder itself or to a path under it. The
            // separator is appended so that a sibling such as "dest2" does not pass as being under
            // "dest".
            if (!entryCanonicalPath.equals(destCanonicalPath)
                    && !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                zipIs.close();
                throw new IOException("Zip entry is outside of the target folder: " + entry.getName());
            }
            // Directory entries are created with mkdir, which makes only the last level, so file
            // entries need their parent folders to come earlier in the archive.
            if (entry.isDirectory()) {
                File dir = new File(filePath);
                dir.mkdir();
            } else {
                extractFile(zipIs, filePath);
            }
            zipIs.closeEntry();
            entry = zipIs.getNextEntry();
        }
        zipIs.close();
    }

    /**
     * Copies the current zip entry into filePath through a 1 MB buffer. It reads until the entry
     * ends, not the whole stream, and leaves the zip stream open for the next entry.
     */
    private void extractFile(ZipInputStream in, String filePath) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[1024 * 1024];
        int count = 0;
        while ((count = in.read(bytesIn)) != -1) {
            out.write(bytesIn, 0, count);
        }
        out.close();
    }

    /**
     * Deletes a folder tree depth-first, files first, then subfolders recursively, then the folder
     * itself. A missing path or a plain file is ignored.
     */
    private void deleteDirectory(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory())
            return;

        File[] files = dirFile.listFiles();
        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            } else if (files[i].isDirectory()) {
                deleteDirectory(files[i].getAbsolutePath());
            }
        }
        // The folder delete only works once its contents are gone, which the loop above ensures.
        dirFile.delete();
    }

    /**
     * Removes what an upload produced for a refused task: the extracted folder of a firmware task,
     * or the target INI of a configuration task. Errors are logged and never thrown, so the
     * caller's own exception is the one reported.
     */
    private void deleteUploadedFile(FirmwareUpdateTaskInfo task) {
        try {
            if (task.getTaskType() == FirmwareUpdateTaskType.FIRMWARE_UPDATE.value) {
                String folder = task.getFolderName();
                if (folder != null) {
                    String fullDir = directoryName + folder + File.separator;
                    deleteDirectory(fullDir);
                }
            } else if (task.getTaskType() == FirmwareUpdateTaskType.SYS_CONF_UPDATE.value && task.getTargetFileName() != null) {
                File file = new File(directoryName + task.getTargetFileName());
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    /**
     * Writes one CSV line per device of the task, ending each line with CRLF. It goes through
     * getAndCleanFirmwareTaskDeviceList, so exporting also deletes result rows of devices that no
     * longer exist.
     */
    public void exportFirmwareResult(PrintWriter writer, FirmwareUpdateDeviceRequest req) throws ConsoleDbException, ConsoleStubException {
        // The header has seven columns, and each row below writes exactly seven fields separated
        // by commas.
        writer.println("Name, Address, Model, Serial Number, Firmware Version, Results, Detailed Info");

        Device[] devices = getAndCleanFirmwareTaskDeviceList(req);
        for (Device device : devices) {
            String model = device.getModel();
            if(model != null && model.contains(",")) {
                if (model.contains("\"")) {
                    model.replaceAll("\"", "\\\"");
                }
                model = "\"" + model + "\"";
            }

            StringBuilder sb = new StringBuilder();
            // The name is quoted and the asset tag is written in the serial-number column. Missing
            // values are written as N/A.
            sb.append(device.getName() != null ? "\"" +device.getName() + "\"" : "N/A");
            sb.append(',');
            sb.append(device.getIpAddress() != null ? device.getIpAddress() : "N/A");
            sb.append(',');
            sb.append(model != null ? "\"" +model + "\"" : "N/A");
            sb.append(',');
            sb.append(device.getAssetTag() != null ? device.getAssetTag() : "N/A");
            sb.append(',');

            // The version column is filled only when a BMC version exists. In that case the BIOS,
            // ME and SDR versions follow, separated by semicolons, each shown as N/A when missing.
            if(device.getBmcVersion() != null) {
                sb.append("BMC: " + device.getBmcVersion());
                sb.append(";BIOS: " + (device.getBiosVersion() == null ? "N/A" : device.getBiosVersion()));
                sb.append(";ME: " + (device.getMeVersion() == null ? "N/A" : device.getMeVersion()));
                sb.append(";SDR: " + (device.getSdrVersion() == null ? "N/A" : device.getSdrVersion()));
            } else {
                sb.append("N/A");
            }

            sb.append(',');
            String resultMsg = device.getFirmwareUpdateResultMsg();
            if(resultMsg != null) {
                // Double quotes in the message are doubled, as CSV quoting requires, before the
                // message is wrapped in quotes.
                resultMsg = resultMsg.replaceAll("\"", "\"\"");
            }
            // Duplicate and unsupported results get fixed text. Any other code, including a
            // pending 0, is written as Failed with the stored message.
            int result = device.getFirmwareUpdateResult();
            if(result == FirmwareTaskResultCode.Success.value) {
                sb.append("Succeed,");
                sb.append("\"" + resultMsg + "\"");
            } else if(result == FirmwareTaskResultCode.Fail_duplicate.value) {
                sb.append("Failed,");
                sb.append("\"This firmware update task is duplicate for this device\"");
            } else if(result == FirmwareTaskResultCode.Fail_Unsupport.value) {
                sb.append("Failed,");
                sb.append("\"The device doesn't support firmware update on console\"");
            } else {
                sb.append("Failed,");
                sb.append("\"" + resultMsg + "\"");
            }

            sb.append("\r\n");
            writer.print(sb.toString());
        }
        writer.flush();
    }

    /**
     * Streams a stored INI from directoryName to the caller's stream and always closes that
     * stream. On any error a fixed failure text is written in place of the file.
     */
    public synchronized void getSysConfResultFile(OutputStream os, String fileName) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(directoryName + fileName);
            byte buf[] = new byte[8 * 1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            try {
                // If the error happens partway through, the failure text follows the bytes already
                // sent.
                os.write(new String("Download import result data failed with exception, please check log for more information.").getBytes());
            } catch (IOException e2) {
            }
        } finally {
            try {
                // The output stream is closed even on success, so the caller must not write to it
                // afterward.
                os.close();
            } catch (IOException e1) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the single-setting choices from conf/system.setting.xml as XML properties. Each key is
     * a setting name, and each value is a list of "label=value" pairs separated by colons.
     */
    public FirmwareUpdateSetting[] getSingleSystemSettings(){
        List<FirmwareUpdateSetting> ret = new LinkedList<>();

        FileInputStream fis = null;
        try {
            // A missing or broken file is logged, and the settings read before the error are
            // returned, which may be none.
            fis = new FileInputStream(new File("." + File.separator + "conf" + File.separator + "system.setting.xml"));
            Properties props = new Properties();
            props.loadFromXML(fis);
            for(String name:props.stringPropertyNames()) {
                FirmwareUpdateSetting setting = new FirmwareUpdateSetting();
                List<PropertyBean> allOptions = new LinkedList<>();
                String value = props.getProperty(name);
                // For example, " On = 1 : Off = 0 : junk" gives the trimmed pairs (On, 1) and
                // (Off, 0). "junk" is dropped because it has no single '='.
                String[] options = value.split(":");
                if (options != null && options.length > 0) {
                    allOptions.clear();
                    for (String option : options) {
                        String[] optionPair = option.split("=");
                        // Only parts that split into exactly two pieces are kept, so "a=b=c" is
                        // skipped as well.
                        if (optionPair != null && optionPair.length == 2) {
                            allOptions.add(new PropertyBean(optionPair[0].trim(), optionPair[1].trim()));
                        }
                    }
                }
                setting.setName(name);
                setting.setOptions(allOptions.toArray(new PropertyBean[0]));

                ret.add(setting);
            }
        } catch (IOException e) {
            AppLogger.error("Failed to load system.setting.xml:"+e.getMessage(), e);
        } finally {
            if(null != fis) try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Order follows stringPropertyNames, which is a set, so the settings are not returned in
        // file order.
        return ret.toArray(new FirmwareUpdateSetting[ret.size()]);
    }
}
