/*
 * Callback that receives each event of changes to the stored instances.
 */
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {

    void handleChanges(IntegrateInstanceChangedEvent event);
}
