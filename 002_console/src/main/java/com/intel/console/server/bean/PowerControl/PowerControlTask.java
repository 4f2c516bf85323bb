/*
 * Plain bean describing one scheduled power control task: its id, name, type, group, schedule
 * dates and days, progress, and whether it has a result. It holds no logic and checks nothing, so
 * every combination of values is accepted. The getters and setters keep the snake_case field
 * names, so bean introspection sees properties such as create_date and task_id.
 */
package com.intel.console.server.bean.PowerControl;

import com.intel.console.server.bean.BaseBean;
import java.util.Date;

public class PowerControlTask extends BaseBean {

    private static final long serialVersionUID = 1547443542771905240L;

    /**
     * Date objects are stored and returned as the same instances, so changing a Date after setting
     * it changes the task too.
     */
    private Date create_date;
    /**
     * The array is kept by reference, not copied; null until set.
     */
    private int[] days;
    private Date end_date;
    private int group_id;
    /**
     * Its getter is named getHasResult, which bean introspection accepts for a boolean property
     * named hasResult.
     */
    private boolean hasResult;
    /**
     * Ints such as option, progress and the type codes default to 0 and take any value.
     */
    private int option;
    private int progress;
    private int schedule_type;
    private Date scheduled_date;
    private Date start_date;
    private int start_time;
    private int task_id;
    private String task_name;
    private int task_type;
    /**
     * Read through isStart, which gives the property name start; false until set.
     */
    private boolean start;

    public Date getCreate_date() {
        return create_date;
    }

    public void setCreate_date(Date create_date) {
        this.create_date = create_date;
    }

    public int[] getDays() {
        return days;
    }

    public void setDays(int[] days) {
        this.days = days;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public boolean getHasResult() {
        return hasResult;
    }

    public void setHasResult(boolean hasResult) {
        this.hasResult = hasResult;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getSchedule_type() {
        return schedule_type;
    }

    public void setSchedule_type(int schedule_type) {
        this.schedule_type = schedule_type;
    }

    public Date getScheduled_date() {
        return scheduled_date;
    }

    public void setScheduled_date(Date scheduled_date) {
        this.scheduled_date = scheduled_date;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public int getStart_time() {
        return start_time;
    }

    public void setStart_time(int start_time) {
        this.start_time = start_time;
    }

    public int getTask_id() {
        return task_id;
    }

    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }

    public String getTask_name() {
        return task_name;
    }

    public void setTask_name(String task_name) {
        this.task_name = task_name;
    }

    public int getTask_type() {
        return task_type;
    }

    public void setTask_type(int task_type) {
        this.task_type = task_type;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }
}
