package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/**
 * A service that receives the events of the monitored Integrate instances that it supports.
 */
public interface CoderEventHandler {

    boolean support(IntegrateEvent event);

    void handle(IntegrateInstance instance, IntegrateEvent event);
}
