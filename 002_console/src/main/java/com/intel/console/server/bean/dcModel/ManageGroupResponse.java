package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

import java.util.LinkedList;

/**
 * Response bean with a type string and an int array of failed ids that addIds grows by copying
 * into a new array.
 */
public class ManageGroupResponse extends BaseBean {

    private static final long serialVersionUID = 778181541027694035L;

    private int[] failureIdList;
    private String type;

    public int[] getFailureIdList() {
        return failureIdList;
    }

    public void setFailureIdList(int[] failureIdList) {
        this.failureIdList = failureIdList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Adds the given ids to the failure list.
     */
    public void addIds(LinkedList<Integer> ids) {
        // A null list counts as length 0, so the first call works without setFailureIdList; a null
        // ids argument throws NullPointerException at size().
        int old = failureIdList == null ? 0 : failureIdList.length;
        int[] all = new int[old + ids.size()];
        for (int i = 0; i < old; i++) {
            all[i] = failureIdList[i];
        }
        // Appends after the old entries: with [4, 7] and ids [9], all becomes [4, 7, 9]. A null
        // element in ids fails when unboxed.
        int i = old;
        for (Integer id : ids) {
            all[i++] = id;
        }
        failureIdList = all;
    }
}
