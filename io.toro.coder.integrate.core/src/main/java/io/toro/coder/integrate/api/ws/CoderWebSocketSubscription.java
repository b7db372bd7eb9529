/*
 * Immutable record of one subscription: its id, the instance and topic it belongs to and the
 * handler of its messages; CoderWebSocketManager returns it from subscribe and takes it back in
 * unsubscribe.
 */
package io.toro.coder.integrate.api.ws;

import io.toro.coder.integrate.api.IntegrateInstance;

/**
 * A subscription to a topic of an Integrate instance.
 */
public class CoderWebSocketSubscription {

    private final String subscriptionId;
    private final IntegrateInstance instance;
    private final String topic;
    private final CoderMessageHandler messageHandler;

    /**
     * All fields are final with no setters, so a subscription can't be moved to another topic or
     * handler once made.
     */
    public CoderWebSocketSubscription(String subscriptionId, IntegrateInstance instance, String topic,
            CoderMessageHandler messageHandler) {
        this.subscriptionId = subscriptionId;
        this.instance = instance;
        this.topic = topic;
        this.messageHandler = messageHandler;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }

    public String getTopic() {
        return topic;
    }

    public CoderMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
