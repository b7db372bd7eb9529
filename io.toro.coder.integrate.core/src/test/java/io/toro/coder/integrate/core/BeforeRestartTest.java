/*
 * Runs against the preference-backed implementations, casting the services to reach replaceAll and
 * setActiveUser, which the public interfaces lack.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.serverInstance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.startServer;
import static io.toro.coder.integrate.core.TestSupport.user;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import org.junit.Test;

/**
 * Stores a user, an instance with its active user, a credential and an instance to connect at start; {@link AfterRestartTest} runs in
 * the next start of the framework and finds them.
 */
public class BeforeRestartTest {

    @Test
    public void storeBeforeRestart() throws Exception {
        // Both casts throw ClassCastException if other implementations are registered for these
        // services.
        PrefIntegrateUserManager users = (PrefIntegrateUserManager) service(IntegrateUserManager.class);
        PrefIntegrateInstanceStore instances = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        users.replaceAll(java.util.Arrays.asList(user("keeper", "kept-secret")));
        instances.replaceAll(java.util.Arrays.asList(instance("kept", "localhost:1")));
        // The active user is given with a null password, yet AfterRestartTest expects kept-secret,
        // the password stored with user keeper.
        instances.setActiveUser(instance("kept", null), user("keeper", null));
        // startServer runs before serverInstance, the same order ConnectTest uses.
        startServer();
        IntegrateInstance auto = serverInstance("auto", "changeit");
        // autoReconnect is set before putInstance so the stored instance carries it;
        // AfterRestartTest expects auto to be connected after the restart.
        auto.setAutoReconnect(true);
        instances.putInstance(auto);
        // Saved under instance kept and target cloud, the pair AfterRestartTest reads back as
        // kept-token.
        service(DeploymentTargetCredentialStore.class).saveCredential("kept",
                new DeploymentTargetCredential("cloud", OAuth2Credential.create("kept-token")));
    }
}
