/*
 * Checked exception for a failed operation on an Integrate instance, with or without a cause.
 */
package io.toro.coder.integrate.api;

public class IntegrateInstanceException extends Exception {

    private static final long serialVersionUID = 1L;

    public IntegrateInstanceException(String message) {
        super(message);
    }

    public IntegrateInstanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
