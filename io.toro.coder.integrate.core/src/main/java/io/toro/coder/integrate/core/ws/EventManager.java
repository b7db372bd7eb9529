/*
 * Keeps at most one subscription to a fixed event topic per connected Integrate instance, created
 * through CoderWebSocketManager. Each message on that topic is decoded into an IntegrateEvent with
 * Jackson, ignoring unknown properties, and passed to every registered CoderEventHandler that
 * accepts it. The subscriptions map, keyed by instance name, records which instances are
 * monitored, and monitor skips names already in it. Instance-store change events drop or rebuild
 * subscriptions, and a background job subscribes the instances that exist at activation.
 */
package io.toro.coder.integrate.core.ws;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.ws.CoderMessageHandler;
import io.toro.coder.integrate.api.ws.CoderWebSocketException;
import io.toro.coder.integrate.api.ws.CoderWebSocketManager;
import io.toro.coder.integrate.api.ws.CoderWebSocketSubscription;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.jackson.ModelsJacksonModule;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This event monitor subscribes to the event topic of all Integrate instances
 * that get connected, and dispatches their events to the registered event
 * handlers.
 */
@Component(service = EventManager.class, immediate = true)
public class EventManager implements IntegrateInstanceListener {
  
  /**
   * Topic that every monitored instance is subscribed to.
   */
  private static final String EVENT_TOPIC = "/topic/io/toro/integrate/events";
  
  private static final Logger logger =
      LoggerFactory.getLogger(EventManager.class);

  private IntegrateInstanceStore instanceStore;
  private CoderWebSocketManager wsManager;

  private ObjectMapper mapper;
  /**
   * Instance name to its live subscription; a key's presence means the instance is monitored.
   */
  private Map<String, CoderWebSocketSubscription> subscriptions;
  /**
   * Copy-on-write so handlers added or removed by the dynamic OSGi reference do not disturb
   * iteration in handleMessage.
   */
  private List<CoderEventHandler> eventHandlers =
      new CopyOnWriteArrayList<>();

  @Activate
  public void init() {
    this.subscriptions = new ConcurrentHashMap<>();

    this.mapper = new ObjectMapper();
    this.mapper
        .registerModule(new ModelsJacksonModule());
    this.mapper.configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // add listener
    this.instanceStore.addIntegrateInstanceListener(this);
    
    // Initial subscriptions run in a background system job, because subscribe may open a
    // connection and block until it is established.
    Job.createSystem("Initialize monitoring of TORO Integrate instances",
        (m) -> {
          // Monitor all connected instances
          this.instanceStore.getInstances().forEach(this::monitor);
        }).schedule();

    logger.info("Initialized");
  }

  @Deactivate
  public void dispose() {
    this.instanceStore.removeIntegrateInstanceListener(this);
    // Passes true so each subscription is released on the server, not only forgotten locally.
    this.instanceStore.getInstances().forEach(instance -> unmonitor(instance, true));

    logger.info("Disposed");
  }

  @Reference
  public void setIntegrateInstanceStore(IntegrateInstanceStore instanceStore) {
    this.instanceStore = instanceStore;
  }

  public void unsetIntegrateInstanceStore(
      IntegrateInstanceStore instanceStore) {}

  @Reference
  public void setCoderWebSocketManager(CoderWebSocketManager wsManager) {
    this.wsManager = wsManager;
  }

  public void unsetCoderWebSocketManager(CoderWebSocketManager wsManager) {}

  /**
   * Dynamic with multiple cardinality, so handlers can arrive and leave at runtime while messages
   * are being dispatched.
   */
  @Reference(
      policy = ReferencePolicy.DYNAMIC,
      cardinality = ReferenceCardinality.MULTIPLE)
  public void addEventHandler(CoderEventHandler eventHandler) {
    this.eventHandlers.add(eventHandler);
  }

  public void removeEventHandler(CoderEventHandler eventHandler) {
    this.eventHandlers.remove(eventHandler);
  }

  /**
   * A failed subscribe is only logged at debug level, and the instance stays unmonitored until a
   * later change event retries it.
   */
  private void monitor(IntegrateInstance instance) {

    // skip disconnected or already monitored instances
    if (!instance.isConnected()
        || this.subscriptions.containsKey(instance.getName())) {
      return;
    }

    try {
      // Create monitor
      CoderWebSocketSubscription subscription =
          this.wsManager.subscribe(instance, EVENT_TOPIC, Collections.emptyMap(),
              new EventMessageHandler(instance));
      this.subscriptions.put(instance.getName(), subscription);

      logger.info("Started monitoring Integrate instance '{}'", instance.getName());

    } catch (CoderWebSocketException e) {
      logger.debug("Failed to monitor Integrate instance "+instance.getName(), e);
    }
  }

  /**
   * With unsubscribe false only the local entry is dropped; this is used for instances whose
   * connection is already gone. The entry is removed in the finally block even if unsubscribing
   * throws.
   */
  private void unmonitor(IntegrateInstance instance, boolean unsubscribe) {
    // Get subscription
    CoderWebSocketSubscription subscription =
        this.subscriptions.get(instance.getName());
    if (subscription == null) {
      return;
    }
    // Dispose subscription
    try {
      if (unsubscribe) {
        this.wsManager.unsubscribe(subscription);
      }
    } catch (CoderWebSocketException e) {
      logger.error("Failed to unsubscribe websocket", e);
    } finally {
      this.subscriptions.remove(instance.getName());
      
      logger.info("Unmonitoring Integrate instance '{}'", instance.getName());
    }
  }

  /**
   * Disconnected and removed instances lose only their local entry. Connected, added, user-changed
   * and modified instances are deduplicated by name and fetched again from the store, and names no
   * longer there are skipped. Each is then unsubscribed and subscribed again only if the store
   * reports an active user.
   */
  @Override
  public void handleChanges(IntegrateInstanceChangedEvent event) {

    // Dispose disconnected instances
    Iterables.concat(event.getDisconnected(), event.getRemoved())
        .forEach(instance -> unmonitor(instance, false));

    // Re-monitor connected instances
    StreamSupport.stream(Iterables
        .concat(event.getConnected(), event.getAdded(), 
            event.getChangedUser(), event.getModified())
        .spliterator(), false)
        .map(IntegrateInstance::getName)
        .distinct()
        .map(this.instanceStore::getInstanceByName)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .forEach(instance -> {
          // Dispose instances
          unmonitor(instance, true);
          
          // Monitor instances
          if (this.instanceStore.getActiveUser(instance).isPresent()) {
            // Without an active user the instance stays unmonitored after the old subscription was
            // released.
            monitor(instance);
          }
        });
  }
  
  /**
   * Bound to one instance, so each handler is told which instance an event came from.
   */
  private class EventMessageHandler implements CoderMessageHandler {

    private IntegrateInstance instance;
    
    public EventMessageHandler(IntegrateInstance instance) {
      this.instance = instance;
    }
    
    @Override
    public void handleMessage(String topic, Map<String, List<String>> headers,
        String message) {
      try {
        // A message Jackson cannot read is logged and dropped; exceptions thrown by a handler are
        // not caught here.
        IntegrateEvent event =
            EventManager.this.mapper.readValue(message, IntegrateEvent.class);

        // Every handler whose support accepts the event receives it, in registration order.
        for (CoderEventHandler eventHandler : eventHandlers) {
          if (eventHandler.support(event)) {
            eventHandler.handle(instance, event);
          }
        }
      } catch (IOException e) {
        logger.error("Failed to read websocket message", e);
      }
    }
  }
}
