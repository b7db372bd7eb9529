/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.auth;

/**
 * Logs in once through the wrapped API and hands out the same session afterwards.
 */
public class CachingSessionApi implements SessionApi {

    private final SessionApi api;
    private Session session;

    public CachingSessionApi(SessionApi api) {
        this.api = api;
    }

    @Override
    public synchronized Session getSession() {
        if (session == null) {
            session = api.getSession();
        }
        return session;
    }
}
