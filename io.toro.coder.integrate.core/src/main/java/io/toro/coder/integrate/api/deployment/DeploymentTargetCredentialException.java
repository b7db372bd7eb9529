/*
 * Checked exception wrapping the cause of a failed save or delete of a deployment target
 * credential.
 */
package io.toro.coder.integrate.api.deployment;

public class DeploymentTargetCredentialException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentTargetCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
