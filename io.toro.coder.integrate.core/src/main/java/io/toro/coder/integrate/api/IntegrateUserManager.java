package io.toro.coder.integrate.api;

import java.util.Optional;

/**
 * Keeps the users that log in to Integrate instances.
 */
public interface IntegrateUserManager {

    Optional<IntegrateUser> getUserByName(String name);

    void addIntegrateUserListener(IntegrateUserListener listener);

    void removeIntegrateUserListener(IntegrateUserListener listener);
}
