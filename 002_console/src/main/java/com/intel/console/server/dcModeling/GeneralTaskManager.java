/*
 * Gathers discovery tasks and Excel import tasks into one GeneralTaskInfo array and routes
 * deletions to the manager that owns each task type. Every lookup and delete goes through the
 * DiscoveryManager and ExcelImporter singletons. The class itself is reached through a lazily
 * created static instance.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;

import java.util.ArrayList;
import java.util.LinkedList;

public class GeneralTaskManager {

    LinkedList<GeneralTaskInfo> general_task_list = new LinkedList<>();

    /**
     * Returns discovery tasks followed by the import tasks fetched with user id -1. Any exception
     * from either lookup is swallowed, and null is returned instead of a partial list.
     */
    public GeneralTaskInfo[] getTaskList()
    {
        ArrayList<GeneralTaskInfo> taskList = new ArrayList<>();
        try {
            taskList.addAll(DiscoveryManager.getInstance().getDiscoveryTaskList());
            taskList.addAll(ExcelImporter.getInstance().getImportTaskList(-1));

            return taskList.toArray(new GeneralTaskInfo[taskList.size()]);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Gets task list, in case of non system level can get the user's import task.
     *
     * @param userId - user id (-1 for system level)
     * @return GeneralTaskInfo[] - task list
     */
    public GeneralTaskInfo[] getTaskList(int userId) {
        // Holds import tasks; discovery tasks are included only at system level.
        ArrayList<GeneralTaskInfo> taskList = new ArrayList<>();
        try {
            if (userId == -1)
                taskList.addAll(DiscoveryManager.getInstance().getDiscoveryTaskList());
            taskList.addAll(ExcelImporter.getInstance().getImportTaskList(userId));

            return taskList.toArray(new GeneralTaskInfo[taskList.size()]);
        } catch (Exception e) {
        }

        return null;
    }

    public void deleteTask(int taskId, GeneralTaskType type) throws ConsoleDbException, ConsoleSecurityException
    {

        // A type other than Discovery_Task or Import_Task falls to default and deletes nothing.
        // Exceptions from either delete propagate to the caller.
        switch (type)
        {
            case Discovery_Task:
                DiscoveryManager.getInstance().deleteTask(taskId);
                break;
            case Import_Task:
                ExcelImporter.getInstance().deleteImportTask(taskId);
                break;
            default:
                break;
        }
    }
    static GeneralTaskManager instance = null;

    public static GeneralTaskManager getInstance() throws ConsoleDbException, ConsoleSecurityException
    {
        // Created on the first call and reused by every later call.
        if (instance == null)
            instance = new GeneralTaskManager();

        return instance;
    }
}
