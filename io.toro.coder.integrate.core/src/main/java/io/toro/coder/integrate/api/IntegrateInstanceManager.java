package io.toro.coder.integrate.api;

import io.toro.integrate.core.AuthenticationException;
import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Optional;

/**
 * Holds the API factories of the connected Integrate instances and their connection state.
 */
public interface IntegrateInstanceManager {

    void notifyConnected(IntegrateInstance instance);

    void notifyDisconnected(IntegrateInstance instance);

    IntegrateInstanceStore getIntegrateInstanceStore();

    Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) throws AuthenticationException;
}
