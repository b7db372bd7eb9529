package io.toro.coder.integrate.api;

import java.util.List;
import java.util.Optional;

/**
 * Keeps the Integrate instances and the user that is active on each.
 */
public interface IntegrateInstanceStore {

    void putInstance(IntegrateInstance instance);

    List<IntegrateInstance> getInstances();

    Optional<IntegrateInstance> getInstanceByName(String name);

    /**
     * @param location a workspace path whose first segment is the instance name
     */
    Optional<IntegrateInstance> getInstanceByLocation(String location);

    Optional<IntegrateUser> getActiveUser(IntegrateInstance instance);

    void addIntegrateInstanceListener(IntegrateInstanceListener listener);

    void removeIntegrateInstanceListener(IntegrateInstanceListener listener);
}
