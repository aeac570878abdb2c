/*
 * Carries one port number; a primitive int, so it is 0 when the Builder's port is never called.
 */
package brilato.event.responses;

import brilato.event.Event;

public class ResponseWebServerPort extends Event {

    public int port;

    public static class Builder extends Event.Builder<ResponseWebServerPort> {

        public Builder port(int port) {
            event.port = port;
            return this;
        }
    }
}
