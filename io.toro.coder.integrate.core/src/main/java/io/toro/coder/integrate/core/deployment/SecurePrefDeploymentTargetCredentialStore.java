/*
 * Stores deployment target credentials in Eclipse secure preferences, in a tree of plugin id, then
 * deploymentTargetCredentials, then one node per Integrate instance name, then one node per
 * deployment target name. saveCredential, getCredential, deleteCredential and getAllCredentials
 * all resolve that tree through getSecurePreferenceNode, and the writing methods flush the root
 * afterwards. The component registers itself as an instance listener on activation and removes
 * itself on deactivation. While registered, handleChanges deletes the whole subtree of any removed
 * instance, so its credentials go with it.
 */
package io.toro.coder.integrate.core.deployment;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential.CredentialType;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialException;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.integrate.core.IntegrateCoreConstants;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses Eclipse Secure Preference API to store deployment target credentials
 */
@Component(service = DeploymentTargetCredentialStore.class)
public class SecurePrefDeploymentTargetCredentialStore implements DeploymentTargetCredentialStore,
													              IntegrateInstanceListener {
	
	private static final Logger logger = LoggerFactory.getLogger(DeploymentTargetCredentialStore.class);
	
	/**
	 * Child of the plugin's secure-preference node that holds every stored credential; below it
	 * sit instance-name nodes, and below those, target-name nodes.
	 */
	private static final String PREF_DEPLOYMENT_TARGET_CREDENTIALS = "deploymentTargetCredentials";
	
	/**
	 * Keys used inside each target node; only the type is written unencrypted, while username,
	 * password and token are written with encryption on.
	 */
	private static final String PREF_CREDENTIAL_TYPE = "credentialType";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_ACCESS_TOKEN = "accessToken";

	/**
	 * Injected by the component runtime; init and dispose use it to subscribe to and unsubscribe
	 * from instance changes.
	 */
	@Reference
	private IntegrateInstanceStore instanceStore;

	@Activate
	private void init() {
		instanceStore.addIntegrateInstanceListener(this);
	}
	
	@Deactivate
	private void dispose() {
		instanceStore.removeIntegrateInstanceListener(this);
	}
	
	/**
	 * Writes the type flag and the secrets for one target, then removes the keys of the other
	 * credential type, and persists the change. Storage or IO failures are logged and rethrown as
	 * DeploymentTargetCredentialException.
	 */
	@Override
	public void saveCredential(String integrateInstanceName, DeploymentTargetCredential deploymentTargetCredential) throws DeploymentTargetCredentialException {
		String deploymentTargetName = deploymentTargetCredential.getDeploymentTargetName();
		AccessTokenCredential credential = deploymentTargetCredential.getCredential();
		try {
			final ISecurePreferences rootNode = getSecurePreferenceNode();
			// node() creates the instance and target nodes when they are absent, so a first save
			// needs no setup.
			final ISecurePreferences prefNode = rootNode.node(integrateInstanceName).node(deploymentTargetName);
						
			// Any credential that is not a BasicCredential is tagged OAUTH2, including one that is
			// neither type; for such a credential no secret key below is written or removed.
			CredentialType credentialType = (credential instanceof BasicCredential) ? CredentialType.BASIC : CredentialType.OAUTH2;
			// The encrypt flag is false for the type, while the secrets below pass true.
			prefNode.put(PREF_CREDENTIAL_TYPE, credentialType.toString(), false);
			
			if (credential instanceof BasicCredential) {
				final BasicCredential basicCredential = (BasicCredential) credential;
				prefNode.put(PREF_USERNAME, basicCredential.username(), true);
				prefNode.put(PREF_PASSWORD, basicCredential.password(), true);
				// Removing the other type's keys keeps a node from holding both kinds of secret: a
				// target switched from BASIC to OAUTH2 loses its old username and password.
				prefNode.remove(PREF_ACCESS_TOKEN);
			} else if (credential instanceof OAuth2Credential) {
				final String accessToken = ((OAuth2Credential) credential).accessToken();
				prefNode.put(PREF_ACCESS_TOKEN, accessToken, true);				
				prefNode.remove(PREF_USERNAME);
				prefNode.remove(PREF_PASSWORD);
			}
			
			// Flushing the root persists the whole tree, including nodes created just above.
			rootNode.flush();
		} catch (StorageException | IOException e) {
			String msg = String.format("Failed to save deployment target '%s' credential to secured storage for Integrate instance '%s'",
					deploymentTargetName, integrateInstanceName);
			logger.error(msg, e);
			throw new DeploymentTargetCredentialException(msg, e);
		}
	}

	/**
	 * Never throws to the caller. Any failure, such as a StorageException on decryption or an
	 * IllegalArgumentException from an unknown stored type, is logged and reported as empty. A
	 * target with no stored type also yields empty.
	 */
	@Override
	public Optional<AccessTokenCredential> getCredential(String integrateInstanceName, String deploymentTargetName) {
		try {
			ISecurePreferences prefNode = getSecurePreferenceNode().node(integrateInstanceName).node(deploymentTargetName);
			return Optional.ofNullable(getCredential(prefNode));
		} catch (Exception e) {
			logger.error(String.format("Failed to retrieve deployment target '%s' credential from secured storage for Integrate instance '%s'",
					deploymentTargetName, integrateInstanceName), e);
			return Optional.empty();
		}
	}

	/**
	 * Removes the target node with all its keys and flushes. For a target never saved, node()
	 * creates the node just before removeNode deletes it.
	 */
	@Override
	public void deleteCredential(String integrateInstanceName, String deploymentTargetName) throws DeploymentTargetCredentialException {
		try {
			final ISecurePreferences rootNode = getSecurePreferenceNode();
			final ISecurePreferences prefNode = rootNode.node(integrateInstanceName).node(deploymentTargetName);
			prefNode.removeNode();
			rootNode.flush();
		} catch (IOException e) {
			String msg = String.format("Failed to delete deployment target '%s' credential from secured storage for Integrate instance '%s'",
					deploymentTargetName, integrateInstanceName);
			logger.error(msg, e);
			throw new DeploymentTargetCredentialException(msg, e);
		}
	}

	/**
	 * Treats each child of the instance node as a target name. Children without a complete
	 * credential are skipped. A child whose secrets raise StorageException is logged and skipped,
	 * so the rest of the list is still returned.
	 */
	@Override
	public List<DeploymentTargetCredential> getAllCredentials(String integrateInstanceName) {
		List<DeploymentTargetCredential> credentials = new ArrayList<DeploymentTargetCredential>();
		ISecurePreferences prefNode = getSecurePreferenceNode().node(integrateInstanceName);		
		for (String nodeName : prefNode.childrenNames()) {
			try {
				AccessTokenCredential credential = getCredential(prefNode.node(nodeName));
				if (credential != null) credentials.add(new DeploymentTargetCredential(nodeName, credential));
			} catch (StorageException e) {
				logger.error(String.format("Failed to retrieve deployment target '%s' credential from secured storage for Integrate instance '%s'",
						nodeName, integrateInstanceName), e);
			}
		}
		return credentials;
	}
		
	/**
	 * Deletes the subtree of each removed instance. nodeExists is checked first because node()
	 * would otherwise create an empty node only to delete it. One flush covers all removals, and a
	 * flush failure is logged, not thrown.
	 */
	@Override
	public void handleChanges(IntegrateInstanceChangedEvent event) {
		final ISecurePreferences rootNode = getSecurePreferenceNode();
		for (IntegrateInstance instance : event.getRemoved()) {
			if (rootNode.nodeExists(instance.getName())) rootNode.node(instance.getName()).removeNode();
		}
		
		try {
			rootNode.flush();
		} catch (IOException ex) {
			logger.error("Failed to delete all deployment target credentials from secured storage for Integrate instance", ex);
		}
	}
	
	/**
	 * Resolves the root node from the default secure preferences on every call; the node is not
	 * cached in a field.
	 */
	private ISecurePreferences getSecurePreferenceNode() {
		return SecurePreferencesFactory.getDefault().node(IntegrateCoreConstants.ID_PLUGIN).node(PREF_DEPLOYMENT_TARGET_CREDENTIALS);
	}
	
	/**
	 * Returns null when the type is missing or blank (the default is ""), when BASIC lacks a
	 * username or password, or when OAUTH2 lacks a token. valueOf throws IllegalArgumentException
	 * for a string naming no CredentialType constant, and get throws StorageException when a value
	 * can't be decrypted.
	 */
	private AccessTokenCredential getCredential(ISecurePreferences prefNode) throws StorageException {
		String credentialTypeStr = prefNode.get(PREF_CREDENTIAL_TYPE, "");
		if (StringUtils.isBlank(credentialTypeStr)) return null;
		
		CredentialType credentialType = CredentialType.valueOf(credentialTypeStr);
		switch (credentialType) {
			case BASIC:				
				final String username = prefNode.get(PREF_USERNAME, null);
				final String password = prefNode.get(PREF_PASSWORD, null);
				return (username != null && password != null) ? BasicCredential.create(username, password) : null;
				
			case OAUTH2:
				final String accessToken = prefNode.get(PREF_ACCESS_TOKEN, null);
				return (accessToken != null) ?  OAuth2Credential.create(accessToken) : null;

			default:
				return null;
		}
	}

}
