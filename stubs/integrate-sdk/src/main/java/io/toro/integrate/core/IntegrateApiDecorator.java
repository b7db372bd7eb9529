/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core;

import io.toro.integrate.core.auth.SessionApi;

/**
 * Lets the caller wrap the APIs that a factory hands out.
 */
public interface IntegrateApiDecorator {

    SessionApi decorate(SessionApi api);
}
