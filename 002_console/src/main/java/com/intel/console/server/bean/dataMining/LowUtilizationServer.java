/*
 * Holds the results for one entity from a utilization analysis: estimated active idle power,
 * average and distribution utilization, a potential energy saving and a score. Every field is
 * written through setters and none is computed here, so a new instance holds 0, 0.0f and null
 * until it is filled.
 */
package com.intel.console.server.bean.dataMining;

import com.intel.console.server.bean.BaseBean;

public class LowUtilizationServer extends BaseBean {

    private static final long serialVersionUID = 4091667420559849972L;

    private int entityId;
    /**
     * This is an int, while the utilization estimates and the score are float; passing a double to
     * those setters needs an explicit cast.
     */
    private int estimatedActiveIdlePower;
    private float estimatedAverageUtilization;
    private float estimatedDistributionUtilization;
    /**
     * The saving is kept as a String, so no arithmetic is done on it here.
     */
    private String potentialEnergySave;
    private float score;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEstimatedActiveIdlePower() {
        return estimatedActiveIdlePower;
    }

    public void setEstimatedActiveIdlePower(int estimatedActiveIdlePower) {
        this.estimatedActiveIdlePower = estimatedActiveIdlePower;
    }

    public float getEstimatedAverageUtilization() {
        return estimatedAverageUtilization;
    }

    public void setEstimatedAverageUtilization(float estimatedAverageUtilization) {
        this.estimatedAverageUtilization = estimatedAverageUtilization;
    }

    public float getEstimatedDistributionUtilization() {
        return estimatedDistributionUtilization;
    }

    public void setEstimatedDistributionUtilization(float estimatedDistributionUtilization) {
        this.estimatedDistributionUtilization = estimatedDistributionUtilization;
    }

    public String getPotentialEnergySave() {
        return potentialEnergySave;
    }

    public void setPotentialEnergySave(String potentialEnergySave) {
        this.potentialEnergySave = potentialEnergySave;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
