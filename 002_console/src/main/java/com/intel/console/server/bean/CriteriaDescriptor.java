package com.intel.console.server.bean;

import java.util.ArrayList;

/**
 * Filter, sort and paging criteria that a request may attach to a list op.
 */
public class CriteriaDescriptor extends BaseBean {

    private static final long serialVersionUID = -896212790140766713L;

    private FilterDescriptor[] filterObj;
    private SortDescriptor[] sortObj;
    private PaginationDescriptor paginationObj;

    public FilterDescriptor[] getFilterObj() {
        return filterObj;
    }

    public void setFilterObj(FilterDescriptor[] filterObj) {
        this.filterObj = filterObj;
    }

    public SortDescriptor[] getSortObj() {
        return sortObj;
    }

    public void setSortObj(SortDescriptor[] sortObj) {
        this.sortObj = sortObj;
    }

    public PaginationDescriptor getPaginationObj() {
        return paginationObj;
    }

    public void setPaginationObj(PaginationDescriptor paginationObj) {
        this.paginationObj = paginationObj;
    }

    /**
     * Drops the null entries that a JSON filter array may hold, so that every filter left names a
     * field to filter on.
     */
    public void fixFilterDescriptor() {
        if (filterObj == null) {
            return;
        }
        ArrayList<FilterDescriptor> fixed = new ArrayList<FilterDescriptor>();
        for (FilterDescriptor fd : filterObj) {
            if (fd != null && fd.getField() != null) {
                fixed.add(fd);
            }
        }
        filterObj = fixed.toArray(new FilterDescriptor[fixed.size()]);
    }
}
