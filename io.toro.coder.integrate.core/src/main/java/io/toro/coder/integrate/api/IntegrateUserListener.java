/*
 * Callback that receives each event of changes to the stored users.
 */
package io.toro.coder.integrate.api;

public interface IntegrateUserListener {

    void handleChanges(IntegrateUserChangedEvent event);
}
