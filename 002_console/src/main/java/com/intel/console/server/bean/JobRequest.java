package com.intel.console.server.bean;

/**
 * The JSON request of every op: the anti-CSRF id, the op's own request object (bound to the
 * servlet's request class after parsing) and the optional filter, sort and paging criteria.
 */
public class JobRequest extends BaseBean {

    private static final long serialVersionUID = 6403920557264815315L;

    private String antiCSRFId;
    private Object requestObj;
    private CriteriaDescriptor criteriaObj;

    public String getAntiCSRFId() {
        return antiCSRFId;
    }

    public void setAntiCSRFId(String antiCSRFId) {
        this.antiCSRFId = antiCSRFId;
    }

    public Object getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(Object requestObj) {
        this.requestObj = requestObj;
    }

    public CriteriaDescriptor getCriteriaObj() {
        return criteriaObj;
    }

    public void setCriteriaObj(CriteriaDescriptor criteriaObj) {
        this.criteriaObj = criteriaObj;
    }

    @Override
    public String toString() {
        return "JobRequest [antiCSRFId=" + antiCSRFId + ", requestObj=" + requestObj + ", criteriaObj=" + criteriaObj + "]";
    }
}
