package com.intel.console.server.infrastructure;

import java.io.PrintStream;
import java.util.ArrayDeque;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Keeps the latest log entries in memory, dropping the oldest once the buffer is full, so that
 * they can be printed on demand.
 */
public class CyclicAppender extends AbstractAppender {

    private final ArrayDeque<String> buffer;
    private final int capacity;

    public CyclicAppender(String name, Layout<String> layout, int capacity) {
        super(name, null, layout, true, Property.EMPTY_ARRAY);
        this.capacity = capacity;
        this.buffer = new ArrayDeque<String>(capacity);
    }

    @Override
    public synchronized void append(LogEvent event) {
        if (buffer.size() == capacity) {
            buffer.removeFirst();
        }
        buffer.addLast((String) getLayout().toSerializable(event));
    }

    /**
     * Prints the kept entries, oldest first.
     */
    public synchronized void dumpBuffer(PrintStream ps) {
        for (String entry : buffer) {
            ps.print(entry);
        }
        ps.flush();
    }
}
