/*
 * Immutable pairing of a deployment target's name with its access token credential, as saved and
 * listed by DeploymentTargetCredentialStore.
 */
package io.toro.coder.integrate.api.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

/**
 * The credential used to deploy to one deployment target of an Integrate instance.
 */
public class DeploymentTargetCredential {

    public enum CredentialType {
        BASIC, OAUTH2
    }

    private final String deploymentTargetName;
    private final AccessTokenCredential credential;

    /**
     * Stores both values as given; the tests save one holding an OAuth2Credential for a target
     * named cloud.
     */
    public DeploymentTargetCredential(String deploymentTargetName, AccessTokenCredential credential) {
        this.deploymentTargetName = deploymentTargetName;
        this.credential = credential;
    }

    public String getDeploymentTargetName() {
        return deploymentTargetName;
    }

    public AccessTokenCredential getCredential() {
        return credential;
    }
}
