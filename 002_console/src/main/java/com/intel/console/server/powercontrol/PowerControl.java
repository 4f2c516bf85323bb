/*
 * Runs scheduled power tasks on one background thread, keeping the pending run of each task in a
 * map keyed by task id. Public changes go through plan (checks the task and sets its date), then
 * the database, then schedule or cancel; runTask runs on the executor thread, powers the group's
 * servers, records each result and progress, and plans the next weekly run. The scheduled map and
 * executor are guarded by this instance's monitor, which runTask takes only around its
 * rescheduling. launch must be called first: until then, and after close, tasks are stored but
 * never scheduled.
 */
package com.intel.console.server.powercontrol;

import com.intel.console.server.bean.PowerControl.PowerControlTask;
import com.intel.console.server.bean.PowerControl.PowerControlTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scheduled power control: each task powers on (task_type 0) or off (task_type 1, option 0 soft,
 * 1 hard) every server of its group at its scheduled date. A task of schedule_type 2 repeats each
 * week on its days (1 Sunday .. 7 Saturday) at start_time (minutes after midnight), from its
 * start_date to its end_date; other tasks run once. The result of each server is kept as a
 * PowerControlTaskInfo (result 0 done, 1 failed), and the task's progress counts the servers done.
 */
public class PowerControl {

    public static final int POWER_ON = 0;
    public static final int POWER_OFF = 1;
    public static final int WEEKLY = 2;
    public static final int RESULT_DONE = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * Created lazily; getInstance holds the class lock so only one instance is ever made.
     */
    private static PowerControl instance;

    /**
     * Null before launch and after close; schedule does nothing while it is null. With one thread,
     * two runs never overlap.
     */
    private ScheduledExecutorService executor;
    /**
     * Pending run of each task by id; cancel removes and cancels it, and runTask removes its own
     * entry when it finishes.
     */
    private final Map<Integer, ScheduledFuture<?>> scheduled = new HashMap<Integer, ScheduledFuture<?>>();

    private PowerControl() {
    }

    public static synchronized PowerControl getInstance() {
        if (instance == null) {
            instance = new PowerControl();
        }
        return instance;
    }

    /**
     * Schedules every stored task that has still to run.
     */
    public synchronized void launch() throws ConsoleDbException {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        for (PowerControlTask task : DatabaseAccess.getInstance().getActivePowerControlTasks()) {
            // A stored weekly date may already be past, so it is recomputed from now; a weekly
            // task with no run left is skipped. Other tasks keep their stored date, and a past
            // date runs at once because schedule clamps the delay to zero.
            if (task.getSchedule_type() == WEEKLY) {
                Date next = nextRun(task, new Date());
                if (next == null) {
                    continue;
                }
                task.setScheduled_date(next);
            }
            schedule(task);
        }
        AppLogger.info("Power control launched.");
    }

    public synchronized void close() {
        if (executor != null) {
            // shutdownNow drops pending runs and interrupts one in progress; clearing the map
            // keeps old futures out after a later launch.
            executor.shutdownNow();
            executor = null;
        }
        scheduled.clear();
    }

    /**
     * Stores and schedules a new task; returns its id.
     */
    public synchronized int addPowerControlTask(PowerControlTask task) throws ConsoleException {
        task.setCreate_date(new Date());
        task.setProgress(0);
        // plan runs before the insert, so a rejected task is never stored.
        plan(task);
        DatabaseAccess.getInstance().addPowerControlTask(task);
        schedule(task);
        return task.getTask_id();
    }

    /**
     * Changes a task's name, schedule and option; its earlier results are dropped and it runs
     * again at its new date.
     */
    public synchronized void updatePowerControlTask(PowerControlTask task) throws ConsoleException {
        // Checked before anything is cancelled, so a rejected update leaves the old schedule and
        // stored data as they were.
        plan(task);
        cancel(task.getTask_id());
        DatabaseAccess db = DatabaseAccess.getInstance();
        db.updatePowerControlTask(task, true);
        db.removePowerControlTaskInfo(task.getTask_id());
        // Schedules the copy read back from the database, with the date plan computed; a task not
        // among the active ones stays unscheduled.
        for (PowerControlTask stored : db.getActivePowerControlTasks()) {
            if (stored.getTask_id() == task.getTask_id()) {
                stored.setScheduled_date(task.getScheduled_date());
                schedule(stored);
            }
        }
    }

    public synchronized void removePowerControlTask(int taskId) throws ConsoleDbException {
        // Cancelled before the rows go, so a pending run cannot start on a deleted task; a run
        // already going is not interrupted.
        cancel(taskId);
        DatabaseAccess.getInstance().removePowerControlTaskInfo(taskId);
        DatabaseAccess.getInstance().removePowerControlTask(taskId);
    }

    /**
     * Drops the tasks of the groups (when the groups are deleted).
     */
    public synchronized void removePowerControlTaskByGroup(int[] groupIds) throws ConsoleDbException {
        if (groupIds == null || groupIds.length == 0) {
            return;
        }
        for (int groupId : groupIds) {
            // Each task of each group loses its pending run and results before the tasks of all
            // the groups are deleted together.
            for (PowerControlTask task : DatabaseAccess.getInstance().getPowerControlTaskwithDetails(groupId)) {
                cancel(task.getTask_id());
                DatabaseAccess.getInstance().removePowerControlTaskInfo(task.getTask_id());
            }
        }
        DatabaseAccess.getInstance().removePowerControlTaskByGroup(groupIds);
    }

    public PowerControlTaskInfo[] getPowerControlTaskInfo(int taskId) throws ConsoleDbException {
        return DatabaseAccess.getInstance().getPowerControlTaskInfo(taskId);
    }

    /**
     * Checks the task and sets the date of its next run (the first weekly run for schedule type
     * 2).
     */
    private static void plan(PowerControlTask task) throws ConsoleIllegalArgumentException {
        if (task.getTask_type() != POWER_ON && task.getTask_type() != POWER_OFF) {
            throw new ConsoleIllegalArgumentException("unknown task type " + task.getTask_type(), -1895890944);
        }
        if (task.getTask_type() == POWER_OFF && task.getOption() != 0 && task.getOption() != 1) {
            throw new ConsoleIllegalArgumentException("unknown power off option " + task.getOption(), -1895890944);
        }
        if (task.getSchedule_type() == WEEKLY) {
            Date next = nextRun(task, new Date());
            if (next == null) {
                throw new ConsoleIllegalArgumentException("the weekly task has no run left", -1895890944);
            }
            task.setScheduled_date(next);
        } else if (task.getScheduled_date() == null) {
            throw new ConsoleIllegalArgumentException("no scheduled date", -1895890944);
        }
    }

    /**
     * The first weekly run of the task after the given time, or null when its days or dates leave
     * none.
     */
    public static Date nextRun(PowerControlTask task, Date after) {
        int[] days = task.getDays();
        // No days means no run: plan rejects the task and launch skips it.
        if (days == null || days.length == 0) {
            return null;
        }
        // Sorted on a copy so binarySearch works without reordering the task's own array.
        int[] weekdays = days.clone();
        Arrays.sort(weekdays);
        Calendar day = Calendar.getInstance();
        day.setTime(after);
        if (task.getStart_date() != null && task.getStart_date().after(after)) {
            day.setTime(task.getStart_date());
        }
        // Midnight of the first day; start_time is then added as minutes, so 480 means 08:00.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Eight days cover today through the same weekday next week. Example: after Monday 10:00,
        // days {2}, start_time 480: Monday 08:00 is not after 10:00, the next six days are not
        // Monday, and the eighth day gives next Monday 08:00.
        for (int i = 0; i < 8; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // end_date is compared with the day's midnight, so a run on the end day still counts
            // when end_date is at or after that midnight.
            if (task.getEnd_date() != null && day.getTime().after(task.getEnd_date())) {
                return null;
            }
            Calendar run = (Calendar) day.clone();
            run.add(Calendar.MINUTE, task.getStart_time());
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs 1 Sunday to 7 Saturday, the same numbering as days.
            if (run.getTime().after(after) && Arrays.binarySearch(weekdays, weekday) >= 0) {
                return run.getTime();
            }
        }
        return null;
    }

    private void schedule(final PowerControlTask task) {
        if (executor == null) {
            return;
        }
        long delay = Math.max(0, task.getScheduled_date().getTime() - System.currentTimeMillis());
        // The task object is captured, so runTask changes and reschedules this same instance.
        scheduled.put(task.getTask_id(), executor.schedule(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        }, delay, TimeUnit.MILLISECONDS));
    }

    private void cancel(int taskId) {
        ScheduledFuture<?> future = scheduled.remove(taskId);
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }

    /**
     * Powers each server of the group that has no result yet and records the progress; a weekly
     * run starts afresh and then plans the next one.
     */
    void runTask(PowerControlTask task) {
        int taskId = task.getTask_id();
        // Kept before rescheduling changes the task's date, for the failure path below.
        Date runDate = task.getScheduled_date();
        DatabaseAccess db = DatabaseAccess.getInstance();
        try {
            // A weekly run drops the last run's results so every server is powered again; a
            // one-off run keeps them, so a repeated run skips servers already recorded.
            if (task.getSchedule_type() == WEEKLY) {
                db.removePowerControlTaskInfo(taskId);
                db.updatePowerControlTaskProgress(taskId, 0);
            }
            int[] servers = DcmStub.enumerateEntitiesRecursively(task.getGroup_id(), EntityType.NODE);
            LinkedList<Integer> finished = db.getFinishedPowerControlTaskInfo(taskId);
            // Servers already recorded count as done, so progress resumes where it stopped.
            int done = finished.size();
            for (int server : servers) {
                if (finished.contains(server)) {
                    continue;
                }
                PowerControlTaskInfo info = new PowerControlTaskInfo();
                info.setEntity_id(server);
                info.setResult(RESULT_DONE);
                // A stub failure marks only this server failed and the loop goes on; a database
                // ConsoleException leaves the loop for the outer catch.
                try {
                    info.setIp(DcmStub.getEntityProperty(server, EntityProperty.BMC_ADDRESS));
                    if (task.getTask_type() == POWER_ON) {
                        DcmStub.powerOnServer(server);
                    } else {
                        DcmStub.powerOffServer(server,
                                task.getOption() == 1 ? PowerOffOption.HARD_OFF : PowerOffOption.SOFT_OFF);
                    }
                } catch (ConsoleStubException e) {
                    AppLogger.warn("power control task " + taskId + " failed on server " + server + ": "
                            + e.getMessage());
                    info.setResult(RESULT_FAILED);
                }
                db.addPowerControlTaskInfo(taskId, info);
                done++;
                // Whole percents below 100 are written as servers finish, e.g. 3 servers give 33
                // and 66; the last server and an empty group are covered by the 100 written below.
                if (done < servers.length) {
                    db.updatePowerControlTaskProgress(taskId, done * 100 / servers.length);
                }
            }
            db.updatePowerControlTaskProgress(taskId, 100);
            // Taken because the public methods change the same map and executor from other
            // threads.
            synchronized (this) {
                scheduled.remove(taskId);
                if (task.getSchedule_type() == WEEKLY) {
                    // Searching from the later of now and this run's date keeps this run from
                    // being found again.
                    Date next = nextRun(task, new Date(Math.max(System.currentTimeMillis(),
                            task.getScheduled_date().getTime())));
                    if (next != null) {
                        task.setScheduled_date(next);
                        // Progress and hasResult go with the new date, so the stored task shows
                        // the last run's outcome until the next run; with no run left the task is
                        // simply not scheduled again.
                        task.setProgress(100);
                        task.setHasResult(true);
                        db.updatePowerControlTask(task, false);
                        schedule(task);
                    }
                }
            }
        } catch (ConsoleException e) {
            AppLogger.error("power control task " + taskId + " failed: " + e.getMessage());
            // Only weekly tasks are planned again after a failure, and the new date is not stored.
            if (task.getSchedule_type() == WEEKLY) {
                synchronized (this) {
                    scheduled.remove(taskId);
                    Date next = nextRun(task, new Date(Math.max(System.currentTimeMillis(), runDate.getTime())));
                    if (next != null) {
                        task.setScheduled_date(next);
                        schedule(task);
                    }
                }
            }
        }
    }
}
