/*
 * Keeps one STOMP-over-SockJS session per Integrate instance, keyed by instance name, and runs
 * subscriptions and sends over those sessions. connect opens a session and authenticates with the
 * instance's API session id. subscribe and send connect on demand when no live session exists.
 * Subscriptions are tracked twice: a per-instance list of CoderWebSocketSubscription, and a flat
 * map from STOMP subscription id to the STOMP Subscription, which disconnect and unsubscribe use
 * to release them. A self-rescheduling job pings connected instances every minute, instance-store
 * change events drive connects and disconnects, and a lost connection clears an instance's
 * bookkeeping and notifies the instance manager.
 */
package io.toro.coder.integrate.core.ws;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.ws.CoderMessageHandler;
import io.toro.coder.integrate.api.ws.CoderWebSocketException;
import io.toro.coder.integrate.api.ws.CoderWebSocketManager;
import io.toro.coder.integrate.api.ws.CoderWebSocketSubscription;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.Session;
import io.toro.integrate.core.auth.SessionApi;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.AbstractMessageConverter;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSession.Subscription;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.DefaultManagedTaskScheduler;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MimeType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

@Component(service = CoderWebSocketManager.class)
public class CoderWebSocketManagerImpl extends StompSessionHandlerAdapter
    implements CoderWebSocketManager, IntegrateInstanceListener {

  /**
   * Destination the refresh job sends a single newline to, so each live session keeps getting
   * traffic.
   */
  private static final String REFRESH_PATH = "/app/debug/ping";
  /**
   * Milliseconds between refresh runs: 60 * 1000 = 60000, one minute.
   */
  private static final long REFRESH_INTERVAL = 60 * 1000;
  /**
   * 1024000 bytes, applied both to the WebSocket container's text buffer and to the STOMP client's
   * inbound limit so both layers accept the same maximum size.
   */
  private static final int MAX_MESSAGE_SIZE = 1024000; // 1 MB

  private static final Logger logger = LoggerFactory
      .getLogger(CoderWebSocketManagerImpl.class);

  @Reference
  private IntegrateInstanceManager instanceManager;

  /**
   * Single client built in init; every session in the sessions map is created through it.
   */
  private WebSocketStompClient stompClient;
  /**
   * Instance name to open STOMP session; an entry whose session has dropped still counts as not
   * connected, because isConnected also checks the session itself.
   */
  private Map<String, StompSession> sessions;
  /**
   * Instance name to the subscriptions created through subscribe, backed by a ConcurrentHashMap.
   */
  private MultiValueMap<String, CoderWebSocketSubscription> coderSubscriptions;
  /**
   * STOMP subscription id to the STOMP Subscription; callers remove an entry before unsubscribing,
   * so a second teardown path finds nothing and skips the STOMP call.
   */
  private Map<String, Subscription> stompSubscriptions;
  private Job refreshSessionsJob;

  /**
   * The maps are created before the listener is registered at the end, so handleChanges and the
   * refresh job never see them as null.
   */
  @Activate
  public void init() {
    this.sessions = new ConcurrentHashMap<>();
    this.coderSubscriptions = CollectionUtils.toMultiValueMap(new ConcurrentHashMap<>());
    this.stompSubscriptions = new ConcurrentHashMap<>();

    //
    // Initialize web socket client
    //
    WebSocketContainer container = ContainerProvider.getWebSocketContainer();
    // Raised together with the STOMP client's inbound limit below, so large text frames are not
    // cut off by the container before STOMP sees them.
    container.setDefaultMaxTextMessageBufferSize(MAX_MESSAGE_SIZE);
    // 30 minutes, which is 1800000 ms of idle time before the container closes a session.
    container
        .setDefaultMaxSessionIdleTimeout(TimeUnit.MINUTES.toMillis(30));

    WebSocketTransport standardTransport = new WebSocketTransport(
        new StandardWebSocketClient(container));

    SockJsClient sockJsClient = new SockJsClient(
        Collections.singletonList(standardTransport));

    // STOMP runs over SockJS, and the standard WebSocket transport is its only transport.
    this.stompClient = new WebSocketStompClient(sockJsClient);
    this.stompClient.setInboundMessageSizeLimit(MAX_MESSAGE_SIZE);
    // Payloads travel as strings, matching the String payload type that CoderStompFrameHandler
    // asks for.
    this.stompClient.setMessageConverter(new StringMessageConverter());
    // Heartbeats need a task scheduler; without one the default heartbeat below could not be sent
    // or checked.
    this.stompClient.setTaskScheduler(new DefaultManagedTaskScheduler());
    // Send and receive heartbeats of 10 seconds each, in milliseconds.
    this.stompClient.setDefaultHeartbeat(new long[] {
        10 * 1000, 10 * 1000
    });

    /**
     * Create a job to regularly refresh web socket sessions
     */
    this.refreshSessionsJob =
        Job.create("Refresh WebSocket session", monitor -> {
          logger.debug("Refreshing websocket sessions");
          this.instanceManager.getIntegrateInstanceStore().getInstances()
              .forEach(i -> {
                // Requires both the instance's own connected flag and a live STOMP session, so the
                // ping never opens a new session through send's on-demand connect.
                if (i.isConnected() && isConnected(i)) {
                  try {
                    // Empty headers and a body of "\n"; a failure is logged and the loop moves on
                    // to the next instance.
                    send(i, Collections.emptyMap(), REFRESH_PATH, "\n");
                  } catch (CoderWebSocketException e) {
                    logger.error("Failed to send message to refresh websocket session", e);
                  }
                }
              });
          // The job reschedules itself after each run instead of using a fixed-rate timer; once
          // dispose cancels it, the chain stops.
          if (!monitor.isCanceled()) {
            refreshSessionsJob.schedule(REFRESH_INTERVAL);
          }
        });
    // Marks it as a system job, so the Eclipse jobs framework keeps it out of the user's progress
    // view.
    this.refreshSessionsJob.setSystem(true);
    this.refreshSessionsJob.schedule(REFRESH_INTERVAL);

    this.instanceManager.getIntegrateInstanceStore().addIntegrateInstanceListener(this);
  }

  @Deactivate
  public void dispose() {

    // Removing the listener first stops change events from reopening sessions while shutdown
    // closes them.
    this.instanceManager.getIntegrateInstanceStore().removeIntegrateInstanceListener(this);
    this.refreshSessionsJob.cancel();

    // Only sessions that still report connected are closed; a failure is logged so the remaining
    // sessions are still closed.
    for (StompSession session : sessions.values()) {
      if (session.isConnected()) {
        try {
          session.disconnect();
        } catch (Exception e) {
          logger.error("Failed to disconnect websocket session", e);
        }
      }
    }
    sessions.clear();
  }

  /**
   * Returns at once if a live session is stored for the instance. Otherwise it gets the auth
   * session through the instance manager's API factory, blocks on the connect future, and stores
   * the new session under the instance name, replacing any stale entry. Throws
   * CoderWebSocketException when there is no factory or session, and wraps interruption or
   * handshake failure.
   */
  public void connect(IntegrateInstance instance)
      throws CoderWebSocketException {

    if (isConnected(instance)) {
      return;
    }

    Optional<Session> session =
        this.instanceManager.getApiFactory(instance)
            .map(IntegrateApiFactory::getSessionApi)
            .map(SessionApi::getSession);

    // Empty both when no API factory exists for the instance and when a mapping step returns null,
    // because Optional.map turns null into empty.
    if (!session.isPresent()) {
      throw new CoderWebSocketException(String.format(
          "Could not establish session to '%s'", instance.getName()));
    }

    // Provide auth header
    WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
    // The API session id goes into the handshake as the x-auth-token header.
    headers.add("x-auth-token", session.get().id());

    try {
      String protocol = "ws";
      if (instance.isSecured()) {
        protocol = "wss";
      }

      // Connect
      StompSession stompSession =
          this.stompClient
              .connect(String.format("%s://%s/esbws", protocol,
                  instance.getAddress()),
                  headers, this)
              .get();

      // Save session
      this.sessions.put(instance.getName(), stompSession);

    } catch (InterruptedException | ExecutionException e) {
      throw new CoderWebSocketException(e);
    }
  }

  /**
   * Does nothing unless a live session exists. It unsubscribes every tracked subscription of the
   * instance, drops the instance's list, and then disconnects; the session entry is removed even
   * if disconnect throws.
   */
  public void disconnect(IntegrateInstance instance)
      throws CoderWebSocketException {

    if (!isConnected(instance)) {
      return;
    }
    StompSession session = this.sessions.get(instance.getName());

    // Disconnect all existing subscriptions
    if (this.coderSubscriptions.containsKey(instance.getName())) {
      this.coderSubscriptions.get(instance.getName())
          .forEach(coderSubscription -> {
            // Removing from the flat map first means a later unsubscribe call with this
            // subscription finds nothing and makes no STOMP call.
            Subscription stompSubscription = this.stompSubscriptions
                .remove(coderSubscription.getSubscriptionId());
            if (stompSubscription != null) {
              try {
                stompSubscription.unsubscribe();
              } catch (Exception e) {
                logger.error("Failed to unsubscribe", e);
              }
            }
          });
    }
    this.coderSubscriptions.remove(instance.getName());

    // Disconnect session
    try {
      // Runs after the unsubscribes, because unsubscribing sends frames over this session.
      session.disconnect();
    } catch (Exception e) {
      logger.error("Failed to disconnect session", e);
    } finally {
      this.sessions.remove(instance.getName());
    }
  }

  /**
   * Connects on demand, then subscribes with one STOMP header per header value and a frame handler
   * that wraps messageHandler. The STOMP subscription is stored by its id, and the returned object
   * carries the same id for unsubscribe. Any exception in these steps, including one caused by a
   * null headers map, is rethrown as CoderWebSocketException.
   */
  @Override
  public CoderWebSocketSubscription subscribe(IntegrateInstance instance,
      String topic, final Map<String, List<String>> headers,
      final CoderMessageHandler messageHandler)
      throws CoderWebSocketException {

    if (!isConnected(instance)) {
      connect(instance);
    }

    try {

      StompSession session = this.sessions.get(instance.getName());

      StompHeaders stompHeaders = new StompHeaders();
      stompHeaders.setDestination(topic);
      // Each value becomes its own header entry: {"x": ["a", "b"]} adds x:a and x:b.
      headers.forEach((key, values) -> values
          .forEach(value -> stompHeaders.add(key, value)));

      // Subscribe
      Subscription stompSubscription =
          session.subscribe(stompHeaders, new CoderStompFrameHandler(
              messageHandler));
      this.stompSubscriptions.put(stompSubscription.getSubscriptionId(),
          stompSubscription);

      CoderWebSocketSubscription coderSubscription =
          new CoderWebSocketSubscription(stompSubscription.getSubscriptionId(),
              instance, topic, messageHandler);

      // Create and save subscription
      this.coderSubscriptions.add(instance.getName(),
          coderSubscription);

      return coderSubscription;

    } catch (Exception e) {
      throw new CoderWebSocketException(e);
    }
  }

  /**
   * A null subscription and an instance without a live session are both no-ops. The STOMP
   * unsubscribe is attempted first, and a failure is only logged. The object is then removed from
   * the instance's list with the list's remove(Object).
   */
  @Override
  public void unsubscribe(CoderWebSocketSubscription subscription)
      throws CoderWebSocketException {
    if (subscription == null) {
      return;
    }
    if (!isConnected(subscription.getInstance())) {
      return;
    }

    List<CoderWebSocketSubscription> subscriptions =
        this.coderSubscriptions.get(subscription.getInstance().getName());

    // When the instance has no list, nothing is released, even if the flat map still holds a STOMP
    // subscription for the id.
    if (subscriptions != null) {
      Subscription stompSubscription = this.stompSubscriptions
          .remove(subscription.getSubscriptionId());
      if (stompSubscription != null) {
        try {
          stompSubscription.unsubscribe();
        } catch (Exception e) {
          logger.error("Failed to unsubscribe", e);
        }
      }
      // Remove subscription
      subscriptions.remove(subscription);
    }
  }

  /**
   * Detaches the instance's whole list from the map first, then unsubscribes each entry; each
   * failure is logged so the rest are still released.
   */
  public void unsubscribeAll(IntegrateInstance instance)
      throws CoderWebSocketException {

    if (!isConnected(instance)) {
      return;
    }

    List<CoderWebSocketSubscription> subscriptions =
        this.coderSubscriptions.remove(instance.getName());

    if (subscriptions != null) {
      subscriptions.forEach(coderSubscription -> {
        Subscription stompSubscription = this.stompSubscriptions
            .remove(coderSubscription.getSubscriptionId());
        if (stompSubscription != null) {
          try {
            stompSubscription.unsubscribe();
          } catch (Exception e) {
            logger.error("Failed to unsubscribe", e);
          }
        }
      });

      subscriptions.clear();
    }
  }

  /**
   * Connects on demand like subscribe. Header building happens outside the try, so a null headers
   * map throws NullPointerException directly, while errors from session.send are wrapped in
   * CoderWebSocketException.
   */
  public void send(IntegrateInstance instance,
      Map<String, List<String>> headers, String destination, String message)
      throws CoderWebSocketException {

    if (!isConnected(instance)) {
      connect(instance);
    }
    StompSession session = this.sessions.get(instance.getName());

    StompHeaders stompHeaders = new StompHeaders();
    stompHeaders.setDestination(destination);
    headers.forEach((key, values) -> values
        .forEach(value -> stompHeaders.add(key, value)));

    // Send message
    try {
      // The String body is turned into bytes by StringMessageConverter.
      session.send(stompHeaders, message);
    } catch (Exception e) {
      throw new CoderWebSocketException(e);
    }
  }

  /**
   * Handles the event's groups in a fixed order. Added instances connect, removed ones disconnect,
   * and user-changed and modified ones reconnect. Connection-changed ones follow
   * instance.isConnected(). A failure for one instance is logged and the loop goes on, and an
   * instance listed in several groups is handled once per group.
   */
  @Override
  public void handleChanges(IntegrateInstanceChangedEvent event) {
    // Added
    for (IntegrateInstance instance : event.getAdded()) {
      try {
        connect(instance);
      } catch (CoderWebSocketException e) {
        logger.error("Error occured when handling Integrate instance event", e);
      }
    }

    // Removed
    for (IntegrateInstance instance : event.getRemoved()) {
      try {
        disconnect(instance);
      } catch (CoderWebSocketException e) {
        logger.error("Error occured when handling Integrate instance event", e);
      }
    }

    // User changed
    for (IntegrateInstance instance : event.getChangedUser()) {
      try {
        // Disconnect must come first: connect returns early while a live session exists, so
        // without it the session opened for the previous user would be kept.
        disconnect(instance);
        connect(instance);
      } catch (CoderWebSocketException e) {
        logger.error("Error occured when handling Integrate instance event", e);
      }
    }

    // Connection changed
    for (IntegrateInstance instance : event.getConnectionChanged()) {
      try {
        if (!instance.isConnected()) {
          disconnect(instance);
        } else {
          connect(instance);
        }
      } catch (CoderWebSocketException e) {
        logger.error("Error occured when handling Integrate instance event", e);
      }
    }

    // Changed
    for (IntegrateInstance instance : event.getModified()) {
      try {
        disconnect(instance);
        connect(instance);
      } catch (CoderWebSocketException e) {
        logger.error("Error occured when handling Integrate instance event", e);
      }
    }
  }

  /**
   * Reacts only to ConnectionLostException; other transport errors are ignored here. For each
   * stored session whose id matches, it clears the instance's bookkeeping with the private dispose
   * and then always calls notifyDisconnected, even if clearing failed.
   */
  @Override
  public void handleTransportError(StompSession session, Throwable exception) {
    // seek for connection lost exception
    if (exception instanceof ConnectionLostException) {
      this.sessions.forEach((instanceName, s) -> {
        // Matches by session id rather than by object identity.
        if (s.getSessionId().equals(session.getSessionId())) {
          this.instanceManager.getIntegrateInstanceStore()
              .getInstanceByName(instanceName).ifPresent(i -> {
                try {
                  dispose(i);
                } catch (Exception e) {
                  e.printStackTrace();
                } finally {
                  // notify disconnect
                  this.instanceManager.notifyDisconnected(i);
                }
              });
        }
      });
    }
  }

  /**
   * Only clears local maps for the instance and sends no unsubscribe or disconnect frames, because
   * it is used after the connection is already gone.
   */
  private void dispose(IntegrateInstance instance) {
    // Remove session
    this.sessions.remove(instance.getName());
    // Remove subscriptions
    if (this.coderSubscriptions.containsKey(instance.getName())) {
      this.coderSubscriptions.remove(instance.getName()).forEach(s -> {
        this.stompSubscriptions.remove(s.getSubscriptionId());
      });
    }
  }

  /**
   * True only when a session is stored under the instance name and that session reports connected.
   */
  private boolean isConnected(IntegrateInstance instance) {

    StompSession session = this.sessions.get(instance.getName());
    if (session != null && session.isConnected()) {
      return true;
    }

    return false;
  }

  /**
   * Passes each incoming frame to a CoderMessageHandler with its destination, the raw STOMP
   * headers, and the payload as a string.
   */
  private class CoderStompFrameHandler implements StompFrameHandler {

    private CoderMessageHandler messageHandler;

    public CoderStompFrameHandler(CoderMessageHandler messageHandler) {
      this.messageHandler = messageHandler;
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
      // Asks the converter for a String; StringMessageConverter supports only that class.
      return String.class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
      this.messageHandler.handleMessage(headers.getDestination(), headers,
          payload.toString());
    }

  }

  /**
   * Converts between String and raw payloads for text/plain, application/json and application/xml,
   * using the charset from the message's content type and falling back to the constructor's
   * charset, which is UTF-8 by default.
   */
  public class StringMessageConverter extends AbstractMessageConverter {

    private final Charset defaultCharset;

    public StringMessageConverter() {
      this(Charset.forName("UTF-8"));
    }

    public StringMessageConverter(Charset defaultCharset) {
      super(Arrays.asList(new MimeType("text", "plain", defaultCharset),
          new MimeType("application", "json", defaultCharset),
          new MimeType("application", "xml", defaultCharset)));
      this.defaultCharset = defaultCharset;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
      if (String.class == clazz) {
        return true;
      }
      return false;
    }

    @Override
    protected Object convertFromInternal(Message<?> message, Class<?> targetClass, Object conversionHint) {
      Charset charset = getContentTypeCharset(getMimeType(message.getHeaders()));
      Object payload = message.getPayload();
      // The payload is either already a String or bytes, and bytes are decoded with the resolved
      // charset.
      return (payload instanceof String ? payload : new String((byte[]) payload, charset));
    }

    @Override
    protected Object convertToInternal(Object payload, MessageHeaders headers, Object conversionHint) {
      // Encodes to bytes only when the serialized payload class is byte[], which is the
      // AbstractMessageConverter default; otherwise the String passes through unchanged.
      if (byte[].class == getSerializedPayloadClass()) {
        Charset charset = getContentTypeCharset(getMimeType(headers));
        payload = ((String) payload).getBytes(charset);
      }
      return payload;
    }

    /**
     * A missing content type or a content type without a charset both resolve to the default
     * charset.
     */
    private Charset getContentTypeCharset(MimeType mimeType) {
      if (mimeType != null && mimeType.getCharset() != null) {
        return mimeType.getCharset();
      }
      else {
        return this.defaultCharset;
      }
    }
  }
}
