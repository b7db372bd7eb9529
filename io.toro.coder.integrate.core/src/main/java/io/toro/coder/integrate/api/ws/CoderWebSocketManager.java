package io.toro.coder.integrate.api.ws;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.util.List;
import java.util.Map;

/**
 * Keeps one STOMP session per Integrate instance and the subscriptions made on it.
 */
public interface CoderWebSocketManager {

    CoderWebSocketSubscription subscribe(IntegrateInstance instance, String topic, Map<String, List<String>> headers,
            CoderMessageHandler messageHandler) throws CoderWebSocketException;

    void unsubscribe(CoderWebSocketSubscription subscription) throws CoderWebSocketException;
}
