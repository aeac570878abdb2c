package brilato.event;

import brilato.records.Record;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * An event; on the wire one JSON object of its public fields, event_name being its class's full name
 */
public abstract class Event extends Record {

    /**
     * Public so it is written to JSON; set from the concrete class at construction.
     */
    public String event_name = getClass().getName();

    @Override
    public ObjectNode toJSON() {
        return MAPPER.valueToTree(this);
    }

    /**
     * Calls the consumer with this event only when the event is of the consumer's parameter type
     */
    @SuppressWarnings("unchecked")
    public <T extends Event> void match(Matcher<T> consumer) {
        // A Matcher that is no lambda has no writeReplace, which ends in IllegalStateException.
        try {
            // A serializable lambda tells the type that it was made for
            Method writeReplace = consumer.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            // For a Matcher<ActionSkillRun> the type reads
            // "(Lbrilato/event/actions/ActionSkillRun;)V", so index 2 up to the first ';' gives
            // the class name.
            String type = ((SerializedLambda) writeReplace.invoke(consumer)).getInstantiatedMethodType();
            if (Class.forName(type.substring(2, type.indexOf(';')).replace('/', '.')).isInstance(this))
                consumer.accept((T) this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Matcher<T extends Event> extends Consumer<T>, Serializable {
    }

    public static class Builder<E extends Event> {

        protected final E event;

        /**
         * Builds an event of the class that the builder is nested in
         */
        @SuppressWarnings("unchecked")
        protected Builder() {
            try {
                // The builder must be nested in its event class, which needs a no-arg constructor.
                event = (E) getClass().getEnclosingClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Returns the same instance on every call; later setter calls still change it.
         */
        public E buildEvent() {
            return event;
        }
    }
}
