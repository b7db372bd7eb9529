/*
 * Keeps Integrate users (name and password) as a JSON array under "integrateUsers" in the plugin's
 * instance-scope preference node, with a concurrent map keyed by user name held in memory. The
 * mapper built in init uses a custom serializer and deserializer, so passwords pass through
 * EncryptionUtil.encrypt on write and EncryptionUtil.decrypt on read. Mutators update the map,
 * persist it, then notify listeners on the caller's thread with a list of added, modified or
 * removed diffs. init must run before any other call.
 */
package io.toro.coder.integrate.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserChangedEvent;
import io.toro.coder.integrate.api.IntegrateUserDiff;
import io.toro.coder.integrate.api.IntegrateUserListener;
import io.toro.coder.integrate.api.IntegrateUserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class PrefIntegrateUserManager implements IntegrateUserManager {

    /**
     * Rebuilds a user from only the "name" and "password" fields. A decryption failure becomes an
     * IOException, so mapper.readValue fails and refreshCache handles it.
     */
    public static class DecryptedIntegrateUserDeserializer extends StdDeserializer<IntegrateUser> {
        private static final long serialVersionUID = 1L;

        protected DecryptedIntegrateUserDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public IntegrateUser deserialize(JsonParser json, DeserializationContext context)
                throws IOException, JsonProcessingException {
            IntegrateUser user = new IntegrateUser();
            ObjectNode node = json.readValueAsTree();
            user.setName(node.get("name").asText());

            try {
                user.setPassword(EncryptionUtil.decrypt(node.get("password").asText()));
            } catch (Exception e) {
                throw new IOException("Failed to decrypt password", e);
            }

            return user;
        }
    }

    /**
     * Writes only "name" and "password", with the password encrypted. Other IntegrateUser fields
     * are not stored.
     */
    public static class EncryptedIntegrateUserSerializer extends StdSerializer<IntegrateUser> {
        private static final long serialVersionUID = 1L;

        protected EncryptedIntegrateUserSerializer(Class<IntegrateUser> t) {
            super(t);
        }

        @Override
        public void serialize(IntegrateUser user, JsonGenerator json, SerializerProvider provider)
                throws IOException {
            json.writeStartObject();
            json.writeStringField("name", user.getName());

            try {
                json.writeStringField("password", EncryptionUtil.encrypt(user.getPassword()));
            } catch (Exception e) {
                throw new IOException("Failed to encrypt password", e);
            }

            json.writeEndObject();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(PrefIntegrateUserManager.class);
    public static final String INTEGRATE_USERS_PREF = "integrateUsers";
    private TypeReference<List<IntegrateUser> > listTypeRef = new TypeReference<List<IntegrateUser> >() {};
    private IEclipsePreferences prefStore;
    private Map<String, IntegrateUser> cachedUsers;
    /**
     * A plain list, so listeners are called on whatever thread runs the mutator.
     */
    private List<IntegrateUserListener> listeners;
    private ObjectMapper mapper;

    @Activate
    public void init() {
        cachedUsers = new ConcurrentHashMap<>();
        this.mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        // Both must be registered before refreshCache, otherwise stored passwords would be read
        // without being decrypted.
        module.addSerializer(IntegrateUser.class, new EncryptedIntegrateUserSerializer(IntegrateUser.class));
        module.addDeserializer(IntegrateUser.class, new DecryptedIntegrateUserDeserializer(IntegrateUser.class));
        this.mapper.registerModule(module);
        prefStore = InstanceScope.INSTANCE.getNode(IntegrateCoreConstants.ID_PLUGIN);
        listeners = new ArrayList<>();
        refreshCache();
        logger.info("Initialized");
    }

    public void putUser(IntegrateUser user) {
        IntegrateUserDiff diff;
        // A new name gives an added diff. An equal cached user returns without storing or firing.
        // Anything else is a modified diff carrying the new user.
        if(!cachedUsers.containsKey(user.getName())) {
            diff = IntegrateUserDiff.added(user);
        } else {
            if(cachedUsers.get(user.getName()).equals(user)) {
                // do not do anything if the user is the same as the cached one
                return;
            }
            diff = IntegrateUserDiff.modified(user);
        }
        // A new IntegrateUser built from the argument is cached, not the caller's object.
        cachedUsers.put(user.getName(), new IntegrateUser(user));
        storeUsers();
        fireEvent(diff);
    }

    public void putAll(List<IntegrateUser> users) {
        if(users.isEmpty()) {
            return;
        }
        // Users with existing names replace cached ones. makeDiffs reports only names whose value
        // changed or is new, and an empty list returns early.
        Map<String, IntegrateUser> oldUsers = new HashMap<>(cachedUsers);
        users.forEach((u) -> cachedUsers.put(u.getName(), new IntegrateUser(u)));
        storeUsers();
        fireEvent(makeDiffs(oldUsers, cachedUsers));
    }

    public void replaceAll(List<IntegrateUser> users) {
        Map<String, IntegrateUser> oldUsers = new HashMap<>(cachedUsers);
        cachedUsers.clear();
        // Cached users missing from the list are reported as removed; an empty list removes every
        // user.
        users.forEach((u) -> cachedUsers.put(u.getName(), new IntegrateUser(u)));
        storeUsers();
        fireEvent(makeDiffs(oldUsers, cachedUsers));
    }

    public void removeUser(IntegrateUser user) {
        if(!cachedUsers.containsKey(user.getName())) {
            return;
        }
        // The removed event carries the caller's object, not the cached one.
        cachedUsers.remove(user.getName());
        storeUsers();
        fireEvent(IntegrateUserDiff.removed(user));
    }

    public void removeAll() {
        // Removed diffs are built before clear, since nothing is left to diff against afterwards.
        List<IntegrateUserDiff> diffs = cachedUsers.values().stream()
                .map(IntegrateUserDiff::removed)
                .collect(Collectors.toList());
        cachedUsers.clear();
        storeUsers();
        fireEvent(diffs);
    }

    public List<IntegrateUser> getUsers() {
        return cachedUsers.values().stream()
                .map(IntegrateUser::new)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<IntegrateUser> getUserByName(String name) {
        if(cachedUsers.containsKey(name)) {
            // Callers get a new IntegrateUser built from the cached one.
            return Optional.of(new IntegrateUser(cachedUsers.get(name)));
        }
        return Optional.empty();
    }

    @Override
    public void addIntegrateUserListener(IntegrateUserListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeIntegrateUserListener(IntegrateUserListener listener) {
        listeners.remove(listener);
    }

    private void fireEvent(List<IntegrateUserDiff> diffs) {
        if(diffs.isEmpty()) {
            return;
        }
        IntegrateUserChangedEvent event = new IntegrateUserChangedEvent(diffs);
        // Listeners run synchronously after the store, so an exception from a listener reaches the
        // mutator's caller with the change already persisted. PrefIntegrateInstanceStore registers
        // here, and its reload runs inside this call.
        listeners.forEach((l) -> l.handleChanges(event));
    }

    private void fireEvent(IntegrateUserDiff diff) {
        fireEvent(Arrays.asList(diff));
    }

    private void refreshCache() {
        // A missing key reads as the empty string and leaves the cache empty.
        String prefs = prefStore.get(INTEGRATE_USERS_PREF,"");
        try {
            cachedUsers.clear();
            if(!prefs.isEmpty()) {
                List<IntegrateUser> users = mapper.readValue(prefs, listTypeRef);
                users.forEach((u) -> cachedUsers.put(u.getName(), u));
            }
        } catch (IOException e) {
            logger.error("Failed to retrieve Integrate users information", e);
            // On a read or decrypt failure, the raw text is copied under the key
            // "integrateUsers.unreadable" (not flushed here), and the cache stays empty.
            prefStore.put(INTEGRATE_USERS_PREF + ".unreadable", prefs);
        }
    }

    private void storeUsers() {
        try {
            // Serializing the values goes through EncryptedIntegrateUserSerializer, so each stored
            // password is encrypted.
            String prefs = mapper.writeValueAsString(cachedUsers.values());
            prefStore.put(INTEGRATE_USERS_PREF, prefs);
            prefStore.flush();
        } catch (JsonProcessingException | BackingStoreException e) {
            logger.error("Failed to store Integrate users information", e);
        }
    }

    /**
     * Compares values with equals. Changed users give modified diffs with the new value, missing
     * ones give removed with the old, new ones give added, e.g. {a, b} -> {b', c} gives
     * modified(b'), removed(a), added(c).
     */
    private List<IntegrateUserDiff> makeDiffs(Map<String, IntegrateUser> oldUsers,
                                                  Map<String, IntegrateUser> newUsers) {
        List<IntegrateUserDiff> diffs = new ArrayList<>();
        MapDifference<String, IntegrateUser> differences = Maps.difference(oldUsers, newUsers);

        differences.entriesDiffering().values().stream()
                .map(MapDifference.ValueDifference::rightValue)
                .map(IntegrateUserDiff::modified)
                .forEach(diffs::add);
        differences.entriesOnlyOnLeft().values().stream()
                .map(IntegrateUserDiff::removed)
                .forEach(diffs::add);
        differences.entriesOnlyOnRight().values().stream()
                .map(IntegrateUserDiff::added)
                .forEach(diffs::add);
        return diffs;
    }
}
