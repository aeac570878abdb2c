/*
 * Base for JSON-backed objects. Each subclass gives its JSON as an ObjectNode, and fromJSON turns
 * text back into the matching Event subclass or else a GenericRecord.
 */
package brilato.records;

import brilato.event.Event;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object: an event, or a GenericRecord for JSON without a known event_name
 */
public abstract class Record {

    /**
     * Shared mapper that ignores fields the target class lacks, so extra keys in incoming JSON do
     * not make event parsing fail.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public abstract ObjectNode toJSON();

    public String getString(String key) {
        JsonNode value = toJSON().get(key);
        // A missing key and a JSON null both give null; scalar values come back as text, so 5
        // gives 5 and true gives true.
        return value == null || value.isNull() ? null : value.asText();
    }

    public static Record fromJSON(String json) throws GenericRecord.JsonToGenericRecordException {
        try {
            JsonNode node = MAPPER.readTree(json);
            // Arrays and scalars are rejected, since only an object can carry event_name.
            if (!(node instanceof ObjectNode))
                throw new GenericRecord.JsonToGenericRecordException("Not a JSON object: " + json, null);
            try {
                // event_name must be a fully qualified class name; a missing one, or one naming no
                // loadable class, raises ClassNotFoundException and falls through to a
                // GenericRecord.
                Class<?> type = Class.forName(node.path("event_name").asText());
                // A class that exists but is not an Event is never deserialized as that class and
                // also ends as a GenericRecord.
                if (Event.class.isAssignableFrom(type))
                    return (Record) MAPPER.treeToValue(node, type);
            } catch (ClassNotFoundException e) {
                // no known event: a generic record
            }
            return new GenericRecord((ObjectNode) node);
        } catch (JsonProcessingException e) {
            // Malformed text such as {status ends here with the parser's error as the cause, as
            // does event JSON that does not fit its class.
            throw new GenericRecord.JsonToGenericRecordException("Could not read JSON: " + json, e);
        }
    }
}
