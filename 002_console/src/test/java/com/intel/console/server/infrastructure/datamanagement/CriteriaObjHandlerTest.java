/*
 * Runs CriteriaObjHandler over an in-memory array of five firmware update tasks, with no database
 * or stub server. It checks filtering by field name with several targets, a date comparison,
 * case-insensitive name sorting, and paging that clamps a page past the end. It also checks that
 * sorting by date can run without paging, and that checkCriteriaObj reports the bad parts of a
 * criteria object.
 */
package com.intel.console.server.infrastructure.datamanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dcModel.FirmwareUpdateTaskInfo;

import java.util.Date;

import org.junit.Test;

public class CriteriaObjHandlerTest {

    /**
     * Only id, status, file name and creation time are set; the creation time is milliseconds
     * since the epoch.
     */
    private static FirmwareUpdateTaskInfo task(int id, int status, String file, long created) {
        FirmwareUpdateTaskInfo task = new FirmwareUpdateTaskInfo();
        task.setTaskId(id);
        task.setStatus(status);
        task.setFileName(file);
        task.setCreateDate(new Date(created));
        return task;
    }

    /**
     * Takes any number of targets; the test below passes two for "=" and expects a match on
     * either.
     */
    private static FilterDescriptor filter(String field, String op, String... targets) {
        FilterDescriptor fd = new FilterDescriptor();
        fd.setField(field);
        fd.setOp(op);
        fd.setOpTarget(targets);
        return fd;
    }

    /**
     * Builds one filter set, a single sort on one field, and a page index with rows per page.
     * Order 0 gives descending and order 1 ascending in the tests below.
     */
    private static CriteriaDescriptor criteria(int page, int size, String sortField, int order, FilterDescriptor... filters) {
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        crDes.setFilterObj(filters);
        SortDescriptor sd = new SortDescriptor();
        sd.setField(sortField);
        sd.setOrder(order);
        crDes.setSortObj(new SortDescriptor[] { sd });
        PaginationDescriptor pd = new PaginationDescriptor();
        pd.setCurrentPage(page);
        pd.setRowCountPerPage(size);
        crDes.setPaginationObj(pd);
        return crDes;
    }

    /**
     * Returns the task ids in the order the handler returned the tasks.
     */
    private static int[] ids(JobResponse response) {
        FirmwareUpdateTaskInfo[] tasks = (FirmwareUpdateTaskInfo[]) response.getResponseObj();
        int[] ids = new int[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            ids[i] = tasks[i].getTaskId();
        }
        return ids;
    }

    /**
     * Statuses 1, 2, 3, 1, 2. "A.zip" is the only capital name, to test case-insensitive sorting.
     * The creation times are out of id order, to test the date sort.
     */
    private final Object[] tasks = {
        task(1, 1, "b.zip", 1000), task(2, 2, "A.zip", 5000), task(3, 3, "c.zip", 2000),
        task(4, 1, "d.zip", 4000), task(5, 2, "e.zip", 3000) };

    @Test
    public void filtersByAnyTargetSortsAndPages() {
        // status 1 or 2, created after 1 s, by name descending (case ignored), two a page
        CriteriaDescriptor crDes = criteria(0, 2, "fileName", 0,
                filter("status", "=", "1", "2"), filter("createDate", ">", "1970-01-01 00:00:01GMT"));
        assertNull(CriteriaObjHandler.checkCriteriaObj(FirmwareUpdateTaskInfo.class, crDes));
        JobResponse response = CriteriaObjHandler.handleCriteriaObj(FirmwareUpdateTaskInfo.class, tasks, crDes);
        // Status 1 or 2 keeps tasks 1, 2, 4 and 5. After 1 s drops task 1, created at exactly 1000
        // ms. Names descending are e, d, A, which is tasks 5, 4, 2. Page 0 with 2 rows gives 5 and
        // 4.
        assertArrayEquals(new int[] { 5, 4 }, ids(response));
        // The total counts all three matching tasks, not just this page.
        assertEquals(3, response.getCriteriaObj().getPaginationObj().getTotalItemsCount());

        // a page past the end gives the last page
        crDes.getPaginationObj().setCurrentPage(7);
        response = CriteriaObjHandler.handleCriteriaObj(FirmwareUpdateTaskInfo.class, tasks, crDes);
        // Three items at two a page make pages 0 and 1, and page 1 holds only task 2.
        assertArrayEquals(new int[] { 2 }, ids(response));
        assertEquals(1, response.getCriteriaObj().getPaginationObj().getCurrentPage());
    }

    @Test
    public void sortsAscendingByDateWithoutPaging() {
        CriteriaDescriptor crDes = criteria(0, 2, "createDate", 1);
        crDes.setPaginationObj(null);
        JobResponse response = CriteriaObjHandler.handleCriteriaObj(FirmwareUpdateTaskInfo.class, tasks, crDes);
        // By creation time 1000, 2000, 3000, 4000, 5000 the tasks are 1, 3, 5, 4, 2; with no
        // pagination all five are returned.
        assertArrayEquals(new int[] { 1, 3, 5, 4, 2 }, ids(response));
    }

    @Test
    public void reportsEachBadPartOfTheCriteria() {
        // A negative page, a size of 0, an unknown sort field, "like" on status and a non-numeric
        // target for taskId are all in one criteria object.
        CriteriaDescriptor crDes = criteria(-1, 0, "noSuchField", 1,
                filter("status", "like", "1"), filter("taskId", "=", "one"));
        JobErrorResponse error = CriteriaObjHandler.checkCriteriaObj(FirmwareUpdateTaskInfo.class, crDes);
        assertEquals(-1912471549, error.getResponseCode());
        // Four field errors are expected for these bad parts.
        assertEquals(4, error.getErrorObj().getFieldErrors().length);
    }
}
