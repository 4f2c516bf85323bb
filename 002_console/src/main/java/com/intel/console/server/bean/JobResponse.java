package com.intel.console.server.bean;

/**
 * The answer of an op that succeeded: its result object and the criteria applied to it.
 */
public class JobResponse extends JobBaseResponse {

    private static final long serialVersionUID = 5829530613326616052L;

    private Object responseObj;
    private CriteriaDescriptor criteriaObj;

    public Object getResponseObj() {
        return responseObj;
    }

    public void setResponseObj(Object responseObj) {
        this.responseObj = responseObj;
    }

    public CriteriaDescriptor getCriteriaObj() {
        return criteriaObj;
    }

    public void setCriteriaObj(CriteriaDescriptor criteriaObj) {
        this.criteriaObj = criteriaObj;
    }
}
