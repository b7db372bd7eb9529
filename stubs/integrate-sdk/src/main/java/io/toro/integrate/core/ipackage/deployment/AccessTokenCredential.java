/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.core.ipackage.deployment;

/**
 * A credential for a deployment target.
 */
public interface AccessTokenCredential {
}
