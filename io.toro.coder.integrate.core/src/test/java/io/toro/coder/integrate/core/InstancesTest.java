/*
 * Checks the instance store: putting, looking up and removing instances, telling different kinds
 * of change apart in its events, dropping an active user when that user is deleted, and lookups
 * that find nothing. setUp clears instances and users and waits for the jobs this starts before it
 * adds the listener, so events from the clearing are not counted. Events arrive from jobs on other
 * threads, which is why the list is copy-on-write and why every event check first polls with
 * waitFor.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.user;
import static io.toro.coder.integrate.core.TestSupport.waitFor;
import static io.toro.coder.integrate.core.TestSupport.waitForJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUserManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InstancesTest {

    private PrefIntegrateUserManager users;
    private PrefIntegrateInstanceStore store;
    /**
     * Written by job threads and read by the test thread.
     */
    private final List<IntegrateInstanceChangedEvent> events = new CopyOnWriteArrayList<>();
    private final IntegrateInstanceListener listener = events::add;

    @Before
    public void setUp() {
        users = (PrefIntegrateUserManager) service(IntegrateUserManager.class);
        store = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        store.removeAll();
        users.removeAll();
        waitForJobs();
        store.addIntegrateInstanceListener(listener);
    }

    @After
    public void tearDown() {
        store.removeIntegrateInstanceListener(listener);
    }

    @Test
    public void putLookUpAndRemoveInstances() {
        users.putUser(user("admin", "secret"));
        store.putInstance(instance("dev", "localhost:8080"));
        store.putAll(Arrays.asList(instance("test", "test:8080"), instance("prod", "prod:443")));
        // The user was stored through the user manager first; only the instance name is needed to
        // pick the instance.
        store.setActiveUser(instance("dev", null), user("admin", "secret"));

        assertEquals("localhost:8080", store.getInstanceByName("dev").get().getAddress());
        // A location whose first path segment is the instance name resolves to that instance.
        assertEquals("dev", store.getInstanceByLocation("/dev/packages/orders").get().getName());
        assertEquals("secret", store.getActiveUser(instance("dev", null)).get().getPassword());
        assertEquals(3, store.getInstances().size());

        store.removeInstance(instance("test", "test:8080"));
        store.removeAll(Arrays.asList(instance("prod", "prod:443")));
        assertEquals(Arrays.asList("dev"), names(store.getInstances()));
        // replaceAll drops "dev" and adds "qa".
        store.replaceAll(Arrays.asList(instance("qa", "qa:8080")));
        assertEquals(Arrays.asList("qa"), names(store.getInstances()));

        // Six events, one for each store call: putInstance, putAll, setActiveUser, removeInstance,
        // removeAll and replaceAll; putAll and replaceAll each report all their instances in a
        // single event.
        waitFor(() -> events.size() == 6, "six events");
        assertEquals(Arrays.asList("dev", "prod", "qa", "test"), all(IntegrateInstanceChangedEvent::getAdded));
        assertEquals(Arrays.asList("dev", "prod", "test"), all(IntegrateInstanceChangedEvent::getRemoved));
        assertEquals(Arrays.asList("dev"), all(IntegrateInstanceChangedEvent::getChangedUser));
    }

    @Test
    public void changesAreToldApart() {
        IntegrateInstance dev = instance("dev", "localhost:8080");
        store.putInstance(dev);
        dev.setConnected(true);
        store.putInstance(dev);
        dev.setAddress("localhost:9090");
        store.putInstance(dev);
        // A change to auto-reconnect alone is stored but raises no event, which is why four puts
        // give three events.
        dev.setAutoReconnect(true);
        store.putInstance(dev);

        waitFor(() -> events.size() == 3, "three events");
        // The change to the connected flag is reported under both getConnected and
        // getConnectionChanged.
        assertEquals(Arrays.asList("dev"), all(IntegrateInstanceChangedEvent::getConnected));
        assertEquals(Arrays.asList("dev"), all(IntegrateInstanceChangedEvent::getConnectionChanged));
        // Only the address change counts as a modification, so there is one modified instance and
        // it carries the new address.
        List<IntegrateInstance> modified = events.stream().flatMap(e -> e.getModified().stream())
                .collect(Collectors.toList());
        assertEquals(1, modified.size());
        assertEquals("localhost:9090", modified.get(0).getAddress());
        assertTrue(store.getInstanceByName("dev").get().isAutoReconnect());
    }

    @Test
    public void deletedActiveUserIsDropped() {
        users.putUser(user("admin", "secret"));
        store.putInstance(instance("dev", "localhost:8080"));
        store.setActiveUser(instance("dev", null), user("admin", "secret"));

        // Removing the user clears it as the active user of "dev" before the call returns, and a
        // second user-change event follows from a job.
        users.removeUser(user("admin", "secret"));

        assertFalse(store.getActiveUser(instance("dev", null)).isPresent());
        waitFor(() -> events.stream().filter(e -> !e.getChangedUser().isEmpty()).count() == 2, "user change events");
    }

    @Test
    public void unknownNamesAndLocationsFindNothing() {
        store.putInstance(instance("dev", "localhost:8080"));
        // Setting an active user on an instance that is not stored changes nothing: "ghost" stays
        // unknown.
        store.setActiveUser(instance("ghost", null), user("admin", "secret"));
        assertFalse(store.getInstanceByName("ghost").isPresent());
        // A null name gives an empty Optional rather than an exception.
        assertFalse(store.getInstanceByName(null).isPresent());
        assertFalse(store.getInstanceByLocation("/").isPresent());
        assertFalse(store.getActiveUser(instance("dev", null)).isPresent());
    }

    /** The names in one part of all events so far, sorted: the events come from jobs, in any order. */
    private List<String> all(Function<IntegrateInstanceChangedEvent, List<IntegrateInstance>> part) {
        return events.stream().flatMap(e -> part.apply(e).stream()).map(IntegrateInstance::getName).sorted()
                .collect(Collectors.toList());
    }

    /**
     * Sorted so that the comparison does not depend on the order the store returns.
     */
    private static List<String> names(List<IntegrateInstance> instances) {
        return instances.stream().map(IntegrateInstance::getName).sorted().collect(Collectors.toList());
    }
}
