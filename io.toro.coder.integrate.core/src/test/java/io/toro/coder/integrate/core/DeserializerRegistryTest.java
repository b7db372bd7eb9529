/*
 * Checks the HTTP service's deserializer registry: registering by path pattern, by class or by
 * both, looking up by exact pattern or by a path that matches, unregistering, and how the default
 * deserializer reads JSON. Named is an inert deserializer used only as a registration key, and the
 * three separate objects let the assertions tell registrations apart by identity.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderHttpDeserializer;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderTypeReference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

public class DeserializerRegistryTest {

    /**
     * Returns null from both forms, because the registry test never deserializes through it.
     */
    private static class Named implements CoderHttpDeserializer {
        @Override
        public <T> T deserialize(String content, Class<T> type, String path, String contentType) {
            return null;
        }

        @Override
        public <T> T deserialize(String content, CoderTypeReference<T> type, String path, String contentType) {
            return null;
        }
    }

    /**
     * Field initialisers run for each test instance, so each test gets new deserializer objects.
     */
    private final CoderHttpService http = service(CoderHttpService.class);
    private final CoderHttpDeserializer first = new Named();
    private final CoderHttpDeserializer second = new Named();
    private final CoderHttpDeserializer third = new Named();

    @Test
    public void lookUpsByPatternClassAndPath() {
        // Registering the same pattern and deserializer twice is expected to leave one entry,
        // because the set compared below holds only first.
        http.registerDeserializer("/a/**", first);
        http.registerDeserializer("/a/**", first);
        http.registerDeserializer("/b/*", String.class, second);
        http.registerDeserializer(List.class, third);

        assertEquals(new HashSet<>(Arrays.asList(first)), http.getDeserializerForPattern("/a/**"));
        assertTrue(http.getDeserializerForPattern("/a/x").isEmpty());
        assertEquals(Optional.of(second), http.getDeserializerForPattern("/b/*", String.class));
        assertFalse(http.getDeserializerForPattern("/a/**", List.class).isPresent());
        assertEquals(Optional.of(first), http.getDeserializer("/a/x/y"));
        assertEquals(new HashSet<>(Arrays.asList(second)), http.getDeserializers("/b/c"));
        assertEquals(Optional.of(third), http.getDeserializer(List.class));
        assertFalse(http.getDeserializer(Object.class).isPresent());
        assertEquals(Optional.of(second), http.getDeserializer("/b/c", String.class));
        assertFalse(http.getDeserializer("/a/x", String.class).isPresent());
        assertEquals(new HashSet<>(Arrays.asList(first, second, third)), http.getDeserializers());
        assertFalse(http.getDeserializers().contains(http.getDefaultDeserializer()));
        // Registering for Map is expected to be rejected, unlike the registration for List.
        assertThrows(IllegalArgumentException.class, () -> http.registerDeserializer(Map.class, third));

        http.unregisterDeserializer(first);
        http.unregisterDeserializer(second);
        assertTrue(http.getDeserializerForPattern("/a/**").isEmpty());
        // second was the only deserializer registered for String, so after it is unregistered no
        // String lookup succeeds.
        assertFalse(http.getDeserializer(String.class).isPresent());
        assertEquals(new HashSet<>(Arrays.asList(third)), http.getDeserializers());
    }

    @Test
    public void defaultDeserializerIsLenientJackson() throws Exception {
        // The unknown property is ignored instead of failing the read, and the type-reference form
        // keeps the generic element type, giving Integer values 1 and 2.
        assertEquals("admin", http.getDefaultDeserializer().deserialize("{\"name\":\"admin\",\"unknown\":1}",
                IntegrateUser.class, "/x", "application/json").getName());
        List<Integer> list = http.getDefaultDeserializer().deserialize("[1,2]", new CoderTypeReference<List<Integer>>() {},
                "/x", "application/json");
        assertEquals(Arrays.asList(1, 2), list);
    }
}
