package com.intel.dcm.vmpower.server.connector;

/**
 * Receives decoded VM power entries.
 */
public interface IPowerDataHandler {

    /**
     * process power data.
     * @param powerData to process
     */
    public void processPowerData(VmPowerData[] powerData);
}
