/*
 * Exercises IntegrateInstanceManagerImpl against a started server: connecting and disconnecting by
 * name, failure on a wrong password or an unknown name, and reconnection after a lost connection
 * when autoReconnect is set. Each test starts from an emptied store and records every instance
 * event through a listener added after the store is cleared.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.serverInstance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.startServer;
import static io.toro.coder.integrate.core.TestSupport.waitFor;
import static io.toro.coder.integrate.core.TestSupport.waitForJobs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceException;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectTest {

    private IntegrateInstanceManagerImpl manager;
    private PrefIntegrateInstanceStore store;
    /**
     * A CopyOnWriteArrayList, so the listener can add events while waitFor iterates the list.
     */
    private final List<IntegrateInstanceChangedEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field because removal needs the same listener object that was added.
     */
    private final IntegrateInstanceListener listener = events::add;

    @Before
    public void setUp() throws Exception {
        startServer();
        manager = (IntegrateInstanceManagerImpl) service(IntegrateInstanceManager.class);
        store = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        store.removeAll();
        // Waiting before the listener is added keeps events caused by the clearing out of the list
        // the tests inspect.
        waitForJobs();
        store.addIntegrateInstanceListener(listener);
    }

    @After
    public void tearDown() {
        // The store is a shared service, so listeners left registered would pile up across tests.
        store.removeIntegrateInstanceListener(listener);
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        serverInstance("dev", "changeit");

        assertTrue(manager.connect("dev"));
        assertTrue(connected("dev"));
        assertTrue(manager.getApiFactory(instance("dev", null)).get().available());
        // The first segment of /dev/packages/orders names instance dev.
        assertTrue(manager.getApiFactoryFromPath("/dev/packages/orders").isPresent());
        // The connected event may come later, so the test polls for one whose getConnected list is
        // not empty.
        waitFor(() -> events.stream().anyMatch(e -> !e.getConnected().isEmpty()), "connected event");

        assertTrue(manager.disconnect("dev"));
        IntegrateInstance dev = store.getInstanceByName("dev").get();
        assertFalse(dev.isConnected());
        // A manual disconnect must also leave autoReconnect false.
        assertFalse(dev.isAutoReconnect());
        // Once disconnected, the same path yields no factory.
        assertFalse(manager.getApiFactoryFromPath("/dev/packages/orders").isPresent());
    }

    @Test
    public void wrongPasswordOrUnknownNameFails() {
        serverInstance("dev", "wrong-password");
        // connect reports failure by throwing IntegrateInstanceException, not by returning false,
        // both for a rejected login and for a name not in the store.
        assertThrows(IntegrateInstanceException.class, () -> manager.connect("dev"));
        assertFalse(connected("dev"));
        assertThrows(IntegrateInstanceException.class, () -> manager.connect("unknown"));
        assertThrows(IntegrateInstanceException.class, () -> manager.disconnect("unknown"));
    }

    @Test
    public void lostConnectionIsConnectedAgain() throws Exception {
        // Lowers the autoReconnectDelay preference so reconnection happens within waitFor's wait.
        InstanceScope.INSTANCE.getNode("io.toro.coder").putLong("autoReconnectDelay", 200);
        IntegrateInstance dev = serverInstance("dev", "changeit");
        dev.setAutoReconnect(true);
        // The stored instance must carry autoReconnect before connect is called.
        store.putInstance(dev);
        assertTrue(manager.connect("dev"));

        // Simulates a lost connection by calling notifyDisconnected directly; the instance must
        // read as disconnected at once and connected again later with no further connect call.
        manager.notifyDisconnected(store.getInstanceByName("dev").get());
        assertFalse(connected("dev"));
        waitFor(() -> connected("dev"), "dev connected again");
    }

    private boolean connected(String name) {
        // Fetches the instance from the store on each call; Optional.get throws
        // NoSuchElementException for an unknown name.
        return store.getInstanceByName(name).get().isConnected();
    }
}
