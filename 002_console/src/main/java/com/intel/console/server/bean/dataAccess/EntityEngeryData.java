/*
 * Holds an entity's id, name and a long value over a span from begin to end. Everything is set
 * once through the constructor, as the class has no setters.
 */
package com.intel.console.server.bean.dataAccess;

import java.util.Date;
import com.intel.console.server.bean.BaseBean;

public class EntityEngeryData extends BaseBean {

    private static final long serialVersionUID = -3527423489487198724L;

    private Date begin;
    private Date end;
    private String entityName;
    private long value;
    private int entityId;

    /**
     * The parameter order (id, name, value, begin, end) differs from the field order. Dates are
     * stored by reference.
     */
    public EntityEngeryData(int entityId, String entityName, long value, Date begin, Date end) {
        this.entityId = entityId;
        this.entityName = entityName;
        this.value = value;
        this.begin = begin;
        this.end = end;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public String getEntityName() {
        return entityName;
    }

    public long getValue() {
        return value;
    }

    public int getEntityId() {
        return entityId;
    }
}
