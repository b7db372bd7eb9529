/*
 * Runs in the framework start after BeforeRestartTest and checks that the stored address, the
 * active user's password, the deployment credential and the autoReconnect flag all persisted.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import org.junit.Test;

public class AfterRestartTest {

    @Test
    public void keptAcrossRestart() {
        IntegrateInstanceStore instances = service(IntegrateInstanceStore.class);
        assertEquals("localhost:1", instances.getInstanceByName("kept").get().getAddress());
        assertEquals("kept-secret", instances.getActiveUser(instance("kept", null)).get().getPassword());
        assertEquals("kept-token", ((OAuth2Credential) service(DeploymentTargetCredentialStore.class)
                .getCredential("kept", "cloud").get()).accessToken());
        // auto, stored with autoReconnect set, must come up connected without any connect call,
        // while kept, stored without it, stays disconnected.
        waitFor(() -> instances.getInstanceByName("auto").get().isConnected(), "auto connected at start");
        assertFalse(instances.getInstanceByName("kept").get().isConnected());
    }
}
