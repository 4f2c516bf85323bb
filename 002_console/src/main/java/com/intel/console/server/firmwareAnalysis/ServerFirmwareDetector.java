package com.intel.console.server.firmwareAnalysis;

/**
 * Marks the items of one group (the firmware versions of one model) whose count lies below the
 * group's average count: the versions few servers run next to the ones most servers run.
 */
public class ServerFirmwareDetector {

    /**
     * A group of one item, or of items with equal counts, has no anomaly. Null slots are skipped.
     */
    public static void detect(Detectable[] items) {
        int total = 0;
        int n = 0;
        for (Detectable item : items) {
            if (item != null) {
                total += item.count();
                n++;
            }
        }
        for (Detectable item : items) {
            if (item == null) {
                continue;
            }
            // count < total / n, kept in integers
            if ((long) item.count() * n < total) {
                item.setAnomaly();
            } else {
                item.setNormally();
            }
        }
    }
}
