/*
 * Wraps any JSON object as a Record, for JSON that Record.fromJSON cannot map to an event class,
 * and defines the exception fromJSON throws for unreadable JSON.
 */
package brilato.records;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class GenericRecord extends Record {

    private final ObjectNode json;

    public GenericRecord(ObjectNode json) {
        this.json = json;
    }

    @Override
    public ObjectNode toJSON() {
        // Returns the wrapped node itself, so changes made to it show in later calls.
        return json;
    }

    public static class JsonToGenericRecordException extends IOException {
        JsonToGenericRecordException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
