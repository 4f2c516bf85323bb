/*
 * Describes one custom search condition: an attribute id, a type, an operator and a value, plus
 * start and end dates each paired with a boolean flag. Only the operator, type and value have
 * setters, so the other fields can only be read through methods here.
 */
package com.intel.console.server.bean.dcModel;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class DeviceCustomSearchReq extends BaseBean {

    private static final long serialVersionUID = 917702699573428213L;

    private int attrId;
    private Date end;
    private String selectedOperator;
    private Date start;
    private String type;
    private String value;
    /**
     * The flags default to false and the dates to null, so an instance that was never filled has
     * null dates and false flags.
     */
    private boolean endSelected;
    private boolean startSelected;

    public int getAttrId() {
        return attrId;
    }

    public Date getEnd() {
        return end;
    }

    public String getSelectedOperator() {
        return selectedOperator;
    }

    public Date getStart() {
        return start;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isEndSelected() {
        return endSelected;
    }

    public boolean isStartSelected() {
        return startSelected;
    }

    public void setSelectedOperator(String selectedOperator) {
        this.selectedOperator = selectedOperator;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
