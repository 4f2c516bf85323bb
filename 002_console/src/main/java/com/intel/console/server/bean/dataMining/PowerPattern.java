/*
 * Ties one entity id to an int pattern value and a float score, all set through setters and
 * defaulting to 0.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;

public class PowerPattern extends BaseBean {

    private static final long serialVersionUID = -4392383395337527513L;

    private int entityId;
    /**
     * patternInt is stored as given; no range is checked here.
     */
    private int patternInt;
    private float score;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getPatternInt() {
        return patternInt;
    }

    public void setPatternInt(int patternInt) {
        this.patternInt = patternInt;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
