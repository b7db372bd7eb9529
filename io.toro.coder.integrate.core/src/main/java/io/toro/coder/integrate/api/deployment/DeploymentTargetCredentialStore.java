/*
 * Stores access token credentials keyed by Integrate instance name and deployment target name.
 */
package io.toro.coder.integrate.api.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

import java.util.List;
import java.util.Optional;

/**
 * Keeps the deployment target credentials of each Integrate instance.
 */
public interface DeploymentTargetCredentialStore {

    /**
     * Only saving and deleting declare DeploymentTargetCredentialException; the reads report a
     * missing credential through an empty Optional or list instead.
     */
    void saveCredential(String integrateInstanceName, DeploymentTargetCredential deploymentTargetCredential)
            throws DeploymentTargetCredentialException;

    Optional<AccessTokenCredential> getCredential(String integrateInstanceName, String deploymentTargetName);

    void deleteCredential(String integrateInstanceName, String deploymentTargetName)
            throws DeploymentTargetCredentialException;

    List<DeploymentTargetCredential> getAllCredentials(String integrateInstanceName);
}
