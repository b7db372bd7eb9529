/*
 * Checked exception for a failed web socket subscribe or unsubscribe, built from a message or a
 * cause.
 */
package io.toro.coder.integrate.api.ws;

public class CoderWebSocketException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoderWebSocketException(String message) {
        super(message);
    }

    public CoderWebSocketException(Throwable cause) {
        super(cause);
    }
}
