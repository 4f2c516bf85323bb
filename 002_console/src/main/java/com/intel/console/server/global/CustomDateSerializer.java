/*
 * Formats each Date in a JSON response through the shared ConsoleConstants.DATE_FORMAT object and
 * writes the result as a JSON string.
 */
package com.intel.console.server.global;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.intel.console.server.infrastructure.ConsoleConstants;

import java.io.IOException;
import java.util.Date;

/**
 * Writes the dates of a response in the console's date format (ConsoleConstants.DATE_FORMAT, GMT).
 */
public class CustomDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The lock on the shared format object means two responses serialised at the same time
        // never use it at the same moment.
        synchronized (ConsoleConstants.DATE_FORMAT) {
            gen.writeString(ConsoleConstants.DATE_FORMAT.format(value));
        }
    }
}
