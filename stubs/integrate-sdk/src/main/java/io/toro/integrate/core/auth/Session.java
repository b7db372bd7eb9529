/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.auth;

/**
 * A session on an instance; its id is the token sent in the x-auth-token header.
 */
public class Session {

    private final String id;

    public Session(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
