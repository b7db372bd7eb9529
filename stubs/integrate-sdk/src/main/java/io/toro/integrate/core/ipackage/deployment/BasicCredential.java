/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.ipackage.deployment;

public class BasicCredential implements AccessTokenCredential {

    private final String username;
    private final String password;

    private BasicCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static BasicCredential create(String username, String password) {
        return new BasicCredential(username, password);
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }
}
