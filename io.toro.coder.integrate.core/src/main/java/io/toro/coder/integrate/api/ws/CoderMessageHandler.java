/*
 * Receives each message on a subscribed topic, with its headers.
 */
package io.toro.coder.integrate.api.ws;

import java.util.List;
import java.util.Map;

public interface CoderMessageHandler {

    void handleMessage(String topic, Map<String, List<String>> headers, String message);
}
