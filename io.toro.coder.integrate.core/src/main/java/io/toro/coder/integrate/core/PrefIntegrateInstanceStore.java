/*
 * Keeps the known Integrate instances, and the name of the user active on each, as two JSON
 * strings in the Eclipse instance-scope preference node, with a concurrent map of each held in
 * memory. Each mutator snapshots the cache, changes it, writes it back through storeInstances or
 * storeActiveUsers, diffs the snapshot against the new state and hands the diffs to listeners in a
 * background job. Both store methods first run verifyActiveInstanceUsers, which drops active-user
 * entries whose instance or user no longer exists. The component also listens to the injected
 * IntegrateUserManager and reloads from preferences whenever users change. init must run before
 * any other call, because it creates every map and queue.
 */
package io.toro.coder.integrate.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceDiff;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserChangedEvent;
import io.toro.coder.integrate.api.IntegrateUserListener;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = IntegrateInstanceStore.class, immediate = true)
public class PrefIntegrateInstanceStore implements IntegrateInstanceStore, IntegrateUserListener {
    private static final Logger logger = LoggerFactory.getLogger(PrefIntegrateInstanceStore.class);
    public static final String INTEGRATE_INSTANCES_PREF = "integrateInstances";
    public static final String ACTIVE_INSTANCE_USERS_PREF = "activeInstanceUsers";
    /**
     * Jackson needs these type tokens to read the stored JSON back as generic List and Map types
     * rather than raw collections.
     */
    private static TypeReference<List<IntegrateInstance>> listTypeRef = new TypeReference<List<IntegrateInstance>>() {};
    private static TypeReference<Map<String, String>> mapTypeRef = new TypeReference<Map<String, String>>() {};
    private IEclipsePreferences prefStore;
    /**
     * Keyed by instance name, so putting an instance whose name is already present replaces the
     * old entry.
     */
    private Map<String, IntegrateInstance> cachedInstances;
    /**
     * Maps instance name to user name; refreshCache, replaceAll and verifyActiveInstanceUsers keep
     * its keys limited to names present in cachedInstances.
     */
    private Map<String, String> cachedActiveInstanceUsers;
    private ObjectMapper mapper;
    /**
     * A concurrent queue, because listeners may be added or removed while a background job copies
     * it in fireEvent.
     */
    private Queue<IntegrateInstanceListener> listeners;
    @Reference
    private IntegrateUserManager userManager;

    @Activate
    public void init() {
        // The maps must exist before refreshCache fills them and before any user event can reach
        // handleChanges.
        cachedInstances = new ConcurrentHashMap<>();
        cachedActiveInstanceUsers = new ConcurrentHashMap<>();
        mapper = new ObjectMapper();
        listeners = new ConcurrentLinkedQueue<>();
        // PrefIntegrateUserManager reads this same plugin node, so the two classes rely on
        // different keys to avoid overwriting each other.
        prefStore = InstanceScope.INSTANCE.getNode(IntegrateCoreConstants.ID_PLUGIN);
        // Registered before the first refreshCache, so user changes made from here on trigger a
        // reload.
        userManager.addIntegrateUserListener(this);
        refreshCache();
        logger.info("Initialized");
    }

    @Deactivate
    public void dispose() {
        userManager.removeIntegrateUserListener(this);
    }

    @Override
    public void putInstance(IntegrateInstance instance) {
        Preconditions.checkNotNull(instance);
        // Snapshot taken before the change, so makeDiffs can report added, modified or
        // connection-changed entries against it.
        Map<String, IntegrateInstance> oldInstances = new HashMap<>(cachedInstances);
        cachedInstances.put(instance.getName(), new IntegrateInstance(instance));
        storeInstances();
        fireEvent(makeDiffs(oldInstances, cachedInstances));
    }

    public void putAll(List<IntegrateInstance> instances) {
        Preconditions.checkNotNull(instances);
        if(instances.isEmpty()) {
            return;
        }
        Map<String, IntegrateInstance> oldInstances = new HashMap<>(cachedInstances);
        // Entries in the list whose names match cached instances replace them; an empty list
        // returns early without storing or firing anything.
        instances.forEach((i) -> cachedInstances.put(i.getName(), new IntegrateInstance(i)));
        storeInstances();
        fireEvent(makeDiffs(oldInstances, cachedInstances));
    }

    public void replaceAll(List<IntegrateInstance> instances) {
        Preconditions.checkNotNull(instances);
        Map<String, IntegrateInstance> oldInstances = new HashMap<>(cachedInstances);
        // Cached instances missing from the new list show up as removed diffs. Their active-user
        // entries are then pruned by the verifyActiveInstanceUsers call inside storeInstances.
        cachedInstances.clear();
        instances.forEach((i) -> cachedInstances.put(i.getName(), new IntegrateInstance(i)));
        storeInstances();
        fireEvent(makeDiffs(oldInstances, cachedInstances));
    }

    /**
     * Replaces instances and active users in one step. Active users are kept only for instances in
     * the new list, e.g. {dev: alice, old: bob} with only "dev" in the list keeps dev -> alice.
     */
    public void replaceAll(List<IntegrateInstance> instances, Map<String, String> activeInstanceUsers) {
        Map<String, IntegrateInstance> oldInstances = new HashMap<>(cachedInstances);
        Map<String, String> oldActiveInstanceUsers = new HashMap<>(cachedActiveInstanceUsers);
        cachedInstances.clear();
        cachedActiveInstanceUsers.clear();
        instances.forEach((i) -> cachedInstances.put(i.getName(), new IntegrateInstance(i)));
        activeInstanceUsers.forEach((instanceName, userName) -> {
            if(cachedInstances.containsKey(instanceName)) {
                cachedActiveInstanceUsers.put(instanceName, userName);
            }
        });

        // Diffs are built before storing. The store calls run verifyActiveInstanceUsers, which may
        // fire its own separate changedUser event for users that no longer exist.
        List<IntegrateInstanceDiff> diffs = makeDiffs(oldInstances, cachedInstances);
        diffs.addAll(makeActiveUserDiffs(oldActiveInstanceUsers, cachedActiveInstanceUsers));
        storeInstances();
        storeActiveUsers();
        fireEvent(diffs);
    }

    public void removeInstance(IntegrateInstance instance) {
        if(!cachedInstances.containsKey(instance.getName())) {
            return;
        }
        // Removal goes by name, and the removed event carries the caller's object, not the cached
        // one.
        cachedInstances.remove(instance.getName());
        storeInstances();
        fireEvent(IntegrateInstanceDiff.removed(instance));
    }

    public void removeAll(List<IntegrateInstance> instances) {
        if(instances.isEmpty()) {
            return;
        }
        Map<String, IntegrateInstance> oldInstances = new HashMap<>(cachedInstances);
        // Names that are not cached are skipped, so makeDiffs reports removals only for instances
        // that were really present.
        instances.stream()
                .map(IntegrateInstance::getName)
                .forEach(cachedInstances::remove);
        storeInstances();
        fireEvent(makeDiffs(oldInstances, cachedInstances));
    }

    public void removeAll() {
        // Removed diffs are built from the current values before clear, since nothing is left to
        // diff against afterwards.
        List<IntegrateInstanceDiff> diffs = cachedInstances.values().stream()
                .map(IntegrateInstanceDiff::removed)
                .collect(Collectors.toList());
        cachedInstances.clear();
        storeInstances();
        fireEvent(diffs);
    }

    @Override
    public List<IntegrateInstance> getInstances() {
        // Each caller gets new IntegrateInstance objects built from the cached ones. Map iteration
        // order is not specified.
        return cachedInstances.values().stream()
                .map(IntegrateInstance::new)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<IntegrateInstance> getInstanceByName(String name) {
        // The null check is needed because ConcurrentHashMap.containsKey throws
        // NullPointerException on a null key.
        if(name != null && cachedInstances.containsKey(name)) {
            return Optional.ofNullable(new IntegrateInstance(cachedInstances.get(name)));
        }
        return Optional.empty();
    }

    @Override
    public Optional<IntegrateInstance> getInstanceByLocation(String location) {
        // The first path segment is taken as the instance name, e.g. "/dev/services/a" looks up
        // "dev". A location with no segments yields empty.
        IPath path = new Path(location);
        if (path.segmentCount() > 0) {
            String instanceName = path.segment(0);
            return getInstanceByName(instanceName);
        }
        return Optional.empty();
    }

    /**
     * Calls for an instance that is not cached are ignored. A null user clears that instance's
     * active user. Setting the user already active returns before storing or firing anything.
     */
    public void setActiveUser(IntegrateInstance instance, IntegrateUser user) {
        Preconditions.checkNotNull(instance);
        Preconditions.checkNotNull(instance.getName(), "instance name cannot be null");
        if(!cachedInstances.containsKey(instance.getName())) {
            return;
        }
        if(user == null) {
            cachedActiveInstanceUsers.remove(instance.getName());
        } else {
            if(cachedActiveInstanceUsers.containsKey(instance.getName()) &&
                    cachedActiveInstanceUsers.get(instance.getName()).equals(user.getName())) {
                // do not do anything if user is already active for this instance
                return;
            }
            cachedActiveInstanceUsers.put(instance.getName(), user.getName());
        }
        storeActiveUsers();
        fireEvent(IntegrateInstanceDiff.changedUser(instance));
    }

    @Override
    public Optional<IntegrateUser> getActiveUser(IntegrateInstance instance) {
        Preconditions.checkNotNull(instance);
        // Only the user name is cached. The user itself comes from the user manager, so a name
        // whose user was deleted gives empty.
        String username = cachedActiveInstanceUsers.get(instance.getName());
        if(username == null) {
            return Optional.empty();
        }
        Optional<IntegrateUser> user = userManager.getUserByName(cachedActiveInstanceUsers.get(instance.getName()));
        if(user.isPresent()) {
            return Optional.of(new IntegrateUser(user.get()));
        }
        return Optional.empty();
    }

    @Override
    public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
        Preconditions.checkNotNull(listener);
        // An equal listener is registered only once.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
        Preconditions.checkNotNull(listener);
        listeners.remove(listener);
    }

    private void fireEvent(List<IntegrateInstanceDiff> diffs) {
        if(diffs.isEmpty()) {
            return;
        }
        // Listeners run in a background job, so callers of the mutators return before any listener
        // sees the change.
        CoderJobRunner.getInstance().runJob("Updating Integrate instance",
                AbstractCoderJob.createSimpleJob(
                        (monitor) -> {
                            IntegrateInstanceChangedEvent event = new IntegrateInstanceChangedEvent(diffs);
                            // The listener queue is copied when the job runs, and each call is
                            // wrapped so one failing listener does not keep the rest from being
                            // called.
                            new ArrayList<>(listeners).forEach((l) -> {
                                try {
                                    l.handleChanges(event);
                                } catch (Exception e) {
                                    // catch any exception in the listeners
                                    logger.error("Error while calling Integrate instance listener", e);
                                }
                            });
                        })
        );
    }

    private void fireEvent(IntegrateInstanceDiff diff) {
        fireEvent(Arrays.asList(diff));
    }

    @Override
    public void handleChanges(IntegrateUserChangedEvent event) {
        // something changed with users, so refresh cache and verify active users
        if(!event.getChanges().isEmpty()) {
            // Mutators flush preferences after every change, so reloading from them rebuilds the
            // current state. The reload runs verifyActiveInstanceUsers, which drops entries for
            // users that no longer exist and fires changedUser for them.
            refreshCache();
            // ...emit events, any active user has been changed/removed by this
            storeActiveUsers();
        }
    }

    /**
     * Removing through keySet removes the whole map entry. Entries for missing instances are
     * dropped without an event, since that instance already got a removed diff; entries whose user
     * is gone fire changedUser diffs in one batch.
     */
    private void verifyActiveInstanceUsers() {
        List<IntegrateInstanceDiff> diffs = new ArrayList<>();
        cachedActiveInstanceUsers.keySet().removeIf((instanceName) -> {
            if(!cachedInstances.containsKey(instanceName)) {
                // cached active user for non-existing instance, just flush it
                return true;
            } else {
                // if the cached active user for an instance doesn't exist anymore, flush it
                if(!userManager.getUserByName(cachedActiveInstanceUsers.get(instanceName)).isPresent()) {
                    diffs.add(IntegrateInstanceDiff.changedUser(cachedInstances.get(instanceName)));
                    return true;
                }
                return false;
            }
        });
        fireEvent(diffs);
    }

    private void refreshCache() {
        // A missing key reads as the empty string, which leaves the matching cache empty.
        String instancePrefs = prefStore.get(INTEGRATE_INSTANCES_PREF, "");
        String activeUsersPrefs = prefStore.get(ACTIVE_INSTANCE_USERS_PREF, "");
        try {
            // Both clears happen inside the try. If parsing fails, the error is only logged and
            // the cache keeps what was loaded before the failure, e.g. no instances when the
            // instance JSON cannot be read.
            cachedInstances.clear();
            if(!instancePrefs.isEmpty()) {
                List<IntegrateInstance> instances = mapper.readValue(instancePrefs, listTypeRef);
                // Deserialized objects are stored directly, since nothing else holds them.
                instances.forEach((i) -> cachedInstances.put(i.getName(), i));
            }
            cachedActiveInstanceUsers.clear();
            if(!activeUsersPrefs.isEmpty()) {
                Map<String, String> activeUsers = mapper.readValue(activeUsersPrefs, mapTypeRef);
                // don't load cached users for instances that don't exist anymore
                activeUsers.entrySet().stream()
                        .filter((e) -> cachedInstances.containsKey(e.getKey()))
                        .forEach((e) -> cachedActiveInstanceUsers.put(e.getKey(), e.getValue()));
            }
            // Runs after both maps are loaded, because checking a user needs the instance map
            // filled.
            verifyActiveInstanceUsers();
        } catch (IOException e) {
            logger.error("Failed to retrieve Integrate instances information", e);
        }
    }

    private void storeInstances() {
        // Pruning here changes only the in-memory active-user map; this method writes just the
        // instance key. Stale entries left in the active-user preference are filtered out again by
        // the next refreshCache.
        verifyActiveInstanceUsers();
        try {
            // The values are written as a JSON array, which is the shape listTypeRef reads back.
            String prefs = mapper.writeValueAsString(cachedInstances.values());
            prefStore.put(INTEGRATE_INSTANCES_PREF, prefs);
            // A write or flush failure is only logged. The in-memory change stays and events are
            // still fired.
            prefStore.flush();
        } catch (JsonProcessingException | BackingStoreException e) {
            logger.error("Failed to store Integrate instances information", e);
        }
    }

    private void storeActiveUsers() {
        verifyActiveInstanceUsers();
        try {
            String prefs = mapper.writeValueAsString(cachedActiveInstanceUsers);
            prefStore.put(ACTIVE_INSTANCE_USERS_PREF, prefs);
            prefStore.flush();
        } catch (JsonProcessingException | BackingStoreException e) {
            logger.error("Failed to store Integrate instances active user information", e);
        }
    }

    /**
     * Maps.difference compares values with equals. A changed address, name or secured flag gives a
     * modified diff, and a flipped connected flag gives a connectionChanged diff, so one entry can
     * produce both. Order: modified, connection changes, removed, added.
     */
    private List<IntegrateInstanceDiff> makeDiffs(Map<String, IntegrateInstance> oldInstances,
                                                  Map<String, IntegrateInstance> newInstances) {
        List<IntegrateInstanceDiff> diffs = new ArrayList<>();
        MapDifference<String, IntegrateInstance> differences = Maps.difference(oldInstances, newInstances);

        differences.entriesDiffering().values().stream()
                .filter((diff) -> {
                    if(diff.leftValue().getAddress().equals(diff.rightValue().getAddress()) &&
                            diff.leftValue().getName().equals(diff.rightValue().getName()) &&
                            diff.leftValue().isSecured() == diff.rightValue().isSecured()) {
                        // the only change is connection status, which is in a different event
                        return false;
                    }
                    return true;
                })
                .map((diff) -> IntegrateInstanceDiff.modified(diff.leftValue(), diff.rightValue()))
                .forEach(diffs::add);
        // XOR keeps only entries whose connected flag differs, e.g. false -> true gives one
        // connectionChanged and, if nothing else changed, no modified diff.
        differences.entriesDiffering().values().stream()
                .filter((diff) -> diff.leftValue().isConnected() ^ diff.rightValue().isConnected())
                .map((diff) -> IntegrateInstanceDiff.connectionChanged(diff.leftValue(), diff.rightValue()))
                .forEach(diffs::add);
        differences.entriesOnlyOnLeft().values().stream()
                .map(IntegrateInstanceDiff::removed)
                .forEach(diffs::add);
        differences.entriesOnlyOnRight().values().stream()
                .map(IntegrateInstanceDiff::added)
                .forEach(diffs::add);
        return diffs;
    }

    /**
     * Any added, removed or changed user name gives one changedUser diff for that instance, e.g.
     * {dev: alice} -> {dev: bob} gives changedUser(dev). Instances no longer cached are skipped,
     * since makeDiffs already reports their removal.
     */
    private List<IntegrateInstanceDiff> makeActiveUserDiffs(Map<String, String> oldActiveUsers,
                                                  Map<String, String> newActiveUsers) {
        List<IntegrateInstanceDiff> diffs = new ArrayList<>();
        MapDifference<String, String> differences = Maps.difference(oldActiveUsers, newActiveUsers);
        differences.entriesDiffering().entrySet().stream()
                .filter((entry) -> cachedInstances.containsKey(entry.getKey()))
                .map(Map.Entry::getKey)
                .map(cachedInstances::get)
                .map(IntegrateInstanceDiff::changedUser)
                .forEach(diffs::add);
        differences.entriesOnlyOnLeft().entrySet().stream()
                .filter((entry) -> cachedInstances.containsKey(entry.getKey()))
                .map(Map.Entry::getKey)
                .map(cachedInstances::get)
                .map(IntegrateInstanceDiff::changedUser)
                .forEach(diffs::add);
        differences.entriesOnlyOnRight().entrySet().stream()
                .filter((entry) -> cachedInstances.containsKey(entry.getKey()))
                .map(Map.Entry::getKey)
                .map(cachedInstances::get)
                .map(IntegrateInstanceDiff::changedUser)
                .forEach(diffs::add);
        return diffs;
    }
}
