/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.auth;

public interface SessionApi {

    Session getSession();
}
