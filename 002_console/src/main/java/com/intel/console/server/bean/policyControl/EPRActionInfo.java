/*
 * Carries four int values about an entity's action, set through the constructors or through
 * setters whose underscored names keep the field names.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class EPRActionInfo extends BaseBean {

    private static final long serialVersionUID = 4079337408311619236L;

    private int entity_id;
    private int epr_action;
    private int epr_room;
    private int user_action;

    /**
     * Parameters come in the order entity_id, user_action, epr_action, epr_room, which differs
     * from the field order; swapping any of the int arguments still compiles.
     */
    public EPRActionInfo(int entity_id, int user_action, int epr_action, int epr_room) {
        this.entity_id = entity_id;
        this.user_action = user_action;
        this.epr_action = epr_action;
        this.epr_room = epr_room;
    }

    public EPRActionInfo() {
    }

    /**
     * Leaves epr_action and epr_room at 0.
     */
    public EPRActionInfo(int entity_id, int user_action) {
        this.entity_id = entity_id;
        this.user_action = user_action;
    }

    /**
     * By JavaBeans naming getEntity_id exposes a property named entity_id; the other accessors map
     * the same way.
     */
    public int getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(int entity_id) {
        this.entity_id = entity_id;
    }

    public int getEpr_action() {
        return epr_action;
    }

    public void setEpr_action(int epr_action) {
        this.epr_action = epr_action;
    }

    public int getEpr_room() {
        return epr_room;
    }

    public void setEpr_room(int epr_room) {
        this.epr_room = epr_room;
    }

    public int getUser_action() {
        return user_action;
    }

    public void setUser_action(int user_action) {
        this.user_action = user_action;
    }
}
