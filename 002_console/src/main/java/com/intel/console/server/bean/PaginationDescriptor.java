/*
 * Paging part of CriteriaDescriptor. The fields are plain ints with no range checks, so zero or
 * negative pages and row counts pass through as sent.
 */
package com.intel.console.server.bean;

public class PaginationDescriptor extends BaseBean {

    private static final long serialVersionUID = 1255969192337042983L;

    /**
     * Taken as sent; whether counting starts at 0 or 1 is not fixed here.
     */
    private int currentPage;
    private int rowCountPerPage;
    private int totalItemsCount;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getRowCountPerPage() {
        return rowCountPerPage;
    }

    public void setRowCountPerPage(int rowCountPerPage) {
        this.rowCountPerPage = rowCountPerPage;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }
}
