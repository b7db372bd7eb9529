/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.ipackage.deployment;

public class OAuth2Credential implements AccessTokenCredential {

    private final String accessToken;

    private OAuth2Credential(String accessToken) {
        this.accessToken = accessToken;
    }

    public static OAuth2Credential create(String accessToken) {
        return new OAuth2Credential(accessToken);
    }

    public String accessToken() {
        return accessToken;
    }
}
