package com.intel.console.server.infrastructure;

/**
 * Base of the console's own background threads.
 */
public class ConsoleThread extends Thread {

    /**
     * Waits at most millis ms for this thread to end. A call from this thread itself returns at
     * once instead of waiting for its own end.
     */
    public void safeJoin(long millis) throws InterruptedException {
        if (Thread.currentThread() == this) {
            return;
        }
        join(millis);
    }
}
