/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core;

/**
 * Thrown when the instance refuses the given user name and password.
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
