/*
 * Runs the WebSocket manager against a live server: before each test the server is started, the
 * instance store is emptied, an instance named dev is set up and connected, so each test can read
 * dev back from the store. Subscriptions share one handler that appends "topic message" strings to
 * received. The tests cover which subscriptions survive unsubscribe, unsubscribeAll and
 * disconnect, that only handlers whose support accepts an event get it, and only while connected.
 * They also cover reconnecting after the server stops and comes back, and the exception for an
 * instance without a session or one not in the store.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.context;
import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.serverInstance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.startServer;
import static io.toro.coder.integrate.core.TestSupport.stopServer;
import static io.toro.coder.integrate.core.TestSupport.waitFor;
import static io.toro.coder.integrate.core.TestSupport.waitForJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.ws.CoderMessageHandler;
import io.toro.coder.integrate.api.ws.CoderWebSocketException;
import io.toro.coder.integrate.api.ws.CoderWebSocketManager;
import io.toro.coder.integrate.core.ws.CoderWebSocketManagerImpl;
import io.toro.integrate.core.event.IntegrateEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Before;
import org.junit.Test;

public class WebSocketTest {

    private IntegrateInstanceManagerImpl manager;
    private PrefIntegrateInstanceStore store;
    private CoderWebSocketManagerImpl ws;
    /**
     * Messages arrive on the thread that delivers them while the test thread reads the list, so a
     * copy-on-write list lets both proceed without locking.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * For a message "hello" on /topic/four this records "/topic/four hello", the form the
     * assertions compare against.
     */
    private final CoderMessageHandler handler = (topic, headers, message) -> received.add(topic + " " + message);

    @Before
    public void setUp() throws Exception {
        startServer();
        manager = (IntegrateInstanceManagerImpl) service(IntegrateInstanceManager.class);
        store = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        ws = (CoderWebSocketManagerImpl) service(CoderWebSocketManager.class);
        // The store keeps instances between tests, so it is emptied before dev is set up again.
        store.removeAll();
        serverInstance("dev", "changeit");
        waitForJobs();
        manager.connect("dev");
        waitForJobs();
    }

    @Test
    public void subscribeSendUnsubscribeAndDisconnect() throws Exception {
        IntegrateInstance dev = store.getInstanceByName("dev").get();
        // The handle that subscribe returns is passed straight to unsubscribe, so /topic/one has
        // no listener before anything is sent.
        ws.unsubscribe(ws.subscribe(dev, "/topic/one", Collections.emptyMap(), handler));
        ws.subscribe(dev, "/topic/two", Collections.emptyMap(), handler);
        ws.unsubscribeAll(dev);
        ws.subscribe(dev, "/topic/three", Collections.emptyMap(), handler);
        // Disconnect drops /topic/three; the next subscribe must still deliver messages, since the
        // test waits for /topic/four.
        ws.disconnect(dev);
        ws.subscribe(dev, "/topic/four", Collections.emptyMap(), handler);
        // Sends to all four topics, but only /topic/four still has a subscription, so only its
        // message may come back.
        for (String topic : Arrays.asList("/topic/one", "/topic/two", "/topic/three", "/topic/four")) {
            ws.send(dev, Collections.emptyMap(), topic, "hello");
        }
        waitFor(() -> received.contains("/topic/four hello"), "message back");
        // waitFor returns as soon as /topic/four arrives; the pause gives any message from the
        // other topics time to show up before the list is checked to hold exactly one entry.
        Thread.sleep(500);
        assertEquals(Arrays.asList("/topic/four hello"), received);
    }

    @Test
    public void eventsReachTheHandlersThatSupportThem() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // The handler accepts only DOCUMENT_PUT, so the PUT below reaches handle and the DELETE's
        // event is turned away by support.
        context().registerService(CoderEventHandler.class, new CoderEventHandler() {
            @Override
            public boolean support(IntegrateEvent event) {
                return "DOCUMENT_PUT".equals(event.getType());
            }

            @Override
            public void handle(IntegrateInstance instance, IntegrateEvent event) {
                events.add(instance.getName() + " " + event.getType() + " " + event.getPath());
            }
        }, null);
        CoderHttpService http = service(CoderHttpService.class);
        http.from("dev").url(b -> b.withIntegrateApi().path("docs/a")).put().bodyJSON("{}").execute(Void.class);
        http.from("dev").url(b -> b.withIntegrateApi().path("docs/a")).delete().execute(Void.class);
        waitFor(() -> events.size() == 1, "event handled");
        // The recorded path carries the /esbapi prefix although only docs/a was given to the URL
        // builder.
        assertEquals("dev DOCUMENT_PUT /esbapi/docs/a", events.get(0));

        // After disconnect the PUT below is still sent over HTTP, but its event must not reach the
        // handler; the pause before the check lets a late event arrive if one were delivered.
        manager.disconnect("dev");
        waitForJobs();
        http.from("dev").url(b -> b.withIntegrateApi().path("docs/b")).put().bodyJSON("{}").execute(Void.class);
        Thread.sleep(500);
        assertEquals(1, events.size());
    }

    @Test
    public void lostConnectionDisconnectsUntilTheServerIsBack() throws Exception {
        // A short reconnect delay keeps the wait for "connected again" brief.
        InstanceScope.INSTANCE.getNode("io.toro.coder").putLong("autoReconnectDelay", 200);
        IntegrateInstance dev = store.getInstanceByName("dev").get();
        dev.setAutoReconnect(true);
        // The changed instance is written back so the setting is held by the store, not only by
        // this copy.
        store.putInstance(dev);
        // The subscription opens the WebSocket, so stopping the server cuts a live connection.
        ws.subscribe(dev, "/topic/one", Collections.emptyMap(), handler);
        stopServer();
        // The instance is read from the store on each poll, since the connected flag is checked on
        // the stored copy.
        waitFor(() -> !store.getInstanceByName("dev").get().isConnected(), "dev disconnected");
        startServer();
        waitFor(() -> store.getInstanceByName("dev").get().isConnected(), "dev connected again");
    }

    @Test
    public void noSessionOrUnknownInstance() {
        // no-user is stored but never connected, so it has no session; unknown below is not in the
        // store at all; both must throw CoderWebSocketException.
        store.putInstance(instance("no-user", "127.0.0.1:1"));
        assertThrows(CoderWebSocketException.class, () -> ws.subscribe(store.getInstanceByName("no-user").get(),
                "/topic/one", Collections.emptyMap(), handler));
        assertThrows(CoderWebSocketException.class, () -> ws.send(instance("unknown", "127.0.0.1:1"),
                Collections.emptyMap(), "/topic/one", "x"));
    }
}
