/*
 * Checks the deployment target credential store for the instance "dev": saving, reading, listing
 * and deleting credentials, replacing one kind of credential with another, and losing them when
 * the instance is removed. setUp fetches both services and deletes every credential stored under
 * "dev", so each test starts with none whatever an earlier test or class left behind. The third
 * test expects the credentials to be gone only after the jobs started by the instance removal have
 * finished, so it waits for those jobs before it checks.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.waitForJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class CredentialsTest {

    private PrefIntegrateInstanceStore instances;
    private DeploymentTargetCredentialStore credentials;

    @Before
    public void setUp() throws Exception {
        instances = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        credentials = service(DeploymentTargetCredentialStore.class);
        // Clears all credentials of "dev" so that the counts and absence checks in each test see
        // only what that test saved.
        for (DeploymentTargetCredential credential : credentials.getAllCredentials("dev")) {
            credentials.deleteCredential("dev", credential.getDeploymentTargetName());
        }
    }

    @Test
    public void saveReadListAndDeleteCredentials() throws Exception {
        // Two targets under the same instance, each with a different credential kind; each must be
        // read back as its own concrete type.
        credentials.saveCredential("dev", new DeploymentTargetCredential("staging", BasicCredential.create("deployer", "pw")));
        credentials.saveCredential("dev", new DeploymentTargetCredential("cloud", OAuth2Credential.create("token-1")));

        // getCredential returns an Optional, and get() fails the test with NoSuchElementException
        // if the save did not take.
        BasicCredential basic = (BasicCredential) credentials.getCredential("dev", "staging").get();
        assertEquals("deployer", basic.username());
        assertEquals("pw", basic.password());
        assertEquals("token-1", ((OAuth2Credential) credentials.getCredential("dev", "cloud").get()).accessToken());
        // Names are sorted before comparing, so the assertion holds in any order the store lists
        // them: "cloud" and "staging" give "[cloud, staging]".
        assertEquals("[cloud, staging]", credentials.getAllCredentials("dev").stream()
                .map(DeploymentTargetCredential::getDeploymentTargetName).sorted().collect(Collectors.toList()).toString());

        // Deleting one target leaves the other, so the list drops from 2 to 1.
        credentials.deleteCredential("dev", "staging");
        assertFalse(credentials.getCredential("dev", "staging").isPresent());
        assertEquals(1, credentials.getAllCredentials("dev").size());
    }

    @Test
    public void savingAnotherKindReplacesTheCredential() throws Exception {
        credentials.saveCredential("dev", new DeploymentTargetCredential("staging", BasicCredential.create("deployer", "pw")));
        // Same target name with a new kind: the store is expected to keep one credential per
        // target, the latest saved, so OAuth2 replaces basic and then basic replaces OAuth2.
        credentials.saveCredential("dev", new DeploymentTargetCredential("staging", OAuth2Credential.create("token-2")));
        assertTrue(credentials.getCredential("dev", "staging").get() instanceof OAuth2Credential);
        credentials.saveCredential("dev", new DeploymentTargetCredential("staging", BasicCredential.create("other", "pw2")));
        assertEquals("other", ((BasicCredential) credentials.getCredential("dev", "staging").get()).username());
        // A target never saved yields an empty Optional, not an exception.
        assertFalse(credentials.getCredential("dev", "unknown").isPresent());
    }

    @Test
    public void credentialsGoWithTheirInstance() throws Exception {
        // The instance is stored first so that its removal has something to carry the credentials
        // away with.
        instances.putInstance(instance("dev", "localhost:8080"));
        credentials.saveCredential("dev", new DeploymentTargetCredential("staging", BasicCredential.create("deployer", "pw")));
        instances.removeInstance(instance("dev", "localhost:8080"));
        // Checking before the jobs finish could still find "staging".
        waitForJobs();
        assertTrue(credentials.getAllCredentials("dev").isEmpty());
    }
}
