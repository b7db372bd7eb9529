/*
 * Hands out HTTP clients aimed at Integrate instances and keeps a registry of response
 * deserializers, keyed by Ant-style path pattern and by target class. init builds the pattern
 * matcher, a lenient Jackson mapper, the Jackson-backed default deserializer and one Apache
 * client. Every client from make or from shares that one client and mapper, and receives this
 * service so it can look deserializers up later. dispose empties both registries and closes the
 * shared client, so clients handed out earlier are left holding a closed client.
 */
package io.toro.coder.integrate.core.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpDeserializer;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderTypeReference;
import io.toro.coder.integrate.api.http.CoderURIBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * HTTP service for Coder that incorporates http client, http deserializer and http request/response data.
 */
@Component
public class CoderHttpServiceImpl implements CoderHttpService {

    private static final Logger logger = LoggerFactory.getLogger(CoderHttpServiceImpl.class);

    @Reference
    private IntegrateInstanceManager instanceManager;

    /**
     * Maps each Ant-style pattern to the mutable set of deserializers registered under it. The
     * sets are changed in place after insertion, and unregisterDeserializer removes a pattern once
     * its set becomes empty.
     */
    private BiMap<String, Set<CoderHttpDeserializer>> pathToDeserializer;
    /**
     * Binds each class to one deserializer. The inverse view lets lookups find a class from its
     * deserializer, so a deserializer can be bound to at most one class; Guava's put throws
     * IllegalArgumentException if it is already bound to another.
     */
    private BiMap<Class<?>, CoderHttpDeserializer> classToDeserializer;

    private AntPathMatcher pathMatcher;
    private ObjectMapper mapper;
    private CloseableHttpClient httpClient;

    private JacksonCoderDeserializer defaultDeserializer;

    @Activate
    public void init() {
        pathToDeserializer = HashBiMap.create();
        classToDeserializer = HashBiMap.create();
        pathMatcher = new AntPathMatcher();

        // lenient deserialization: unknown properties are ignored
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        defaultDeserializer = new JacksonCoderDeserializer();
        // This single client is shared by every CoderHttpClientImpl created here and is closed
        // only in dispose.
        httpClient = HttpClients.createDefault();
        logger.info("Initialiazed");
    }

    @Deactivate
    private void dispose() {
        pathToDeserializer.clear();
        classToDeserializer.clear();
        // Any IOException from close is dropped so that deactivation always completes.
        try {
            httpClient.close();
        } catch (IOException e) {
        }
    }

    /**
     * Create a CoderHttpClient client.
     *
     * @return the CoderHttpClient
     */
    @Override
    public CoderHttpClient make() {
        // The returned client has no URL set; the caller must give it a target before sending.
        return new CoderHttpClientImpl(httpClient, mapper, this, instanceManager);
    }

    /**
     * Creates an instance of the CoderHttpClient with the URI of the given {@code IntegrateInstance} instance.
     *
     * @param integrateInstance the Integrate instance to use to create the URI
     * @return the CoderHttpClient with the URI of the given {@code IntegrateInstance}
     */
    @Override
    public CoderHttpClient from(IntegrateInstance integrateInstance) {
        CoderHttpClientImpl httpClientImpl = new CoderHttpClientImpl(httpClient, mapper, this, instanceManager);
        // The base URI holds only the scheme, the host and an optional port taken from the
        // instance; the path is left to the caller.
        return httpClientImpl.url(CoderURIBuilder.make().instance(integrateInstance).build())
                             .forInstance(integrateInstance)
                             .acceptJSON();
    }

    /**
     * Creates an instance of the CoderHttpClient with the URI of the Integrate instance that has the given name.
     *
     * @param integrateInstanceName the name of an Integrate instance to use to create the URI
     * @return the CoderHttpClient with the URI of the Integrate instance with the given name
     * @throws IllegalArgumentException if no Integrate instance is found
     */
    @Override
    public CoderHttpClient from(String integrateInstanceName) {
        // An empty lookup result becomes IllegalArgumentException rather than a client without a
        // URL.
        Optional<IntegrateInstance> integrateInstance =
                instanceManager.getIntegrateInstanceStore().getInstanceByName(integrateInstanceName);
        if (!integrateInstance.isPresent()) {
            throw new IllegalArgumentException(String.format("No Integrate instance with name '%s' was found",
                                                             integrateInstanceName));
        }
        CoderHttpClientImpl httpClientImpl = new CoderHttpClientImpl(httpClient, mapper, this, instanceManager);
        return httpClientImpl.url(CoderURIBuilder.make().instance(integrateInstance.get()).build())
                             .forInstance(integrateInstance.get())
                             .acceptJSON();
    }

    @Override
    public void registerDeserializer(String path, CoderHttpDeserializer deserializer) {
        // The pattern's set is created on first use. Registering the same deserializer twice for
        // one pattern keeps a single entry, because the set is a HashSet.
        Set<CoderHttpDeserializer> deserializers = pathToDeserializer.get(path);
        if (deserializers == null) {
            deserializers = new HashSet<>();
            pathToDeserializer.put(path, deserializers);
        }
        deserializers.add(deserializer);
    }

    @Override
    public <T> void registerDeserializer(Class<T> clazz, CoderHttpDeserializer deserializer) {
        // Replaces any deserializer already bound to clazz, and throws if this deserializer is
        // already bound to a different class.
        classToDeserializer.put(clazz, deserializer);
    }

    @Override
    public <T> void registerDeserializer(String path, Class<T> clazz, CoderHttpDeserializer deserializer) {
        // The pattern registration happens first, so if the class put throws, the deserializer
        // stays registered under the pattern.
        registerDeserializer(path, deserializer);
        classToDeserializer.put(clazz, deserializer);
    }

    @Override
    public void unregisterDeserializer(CoderHttpDeserializer deserializer) {
        // Removes the deserializer from every pattern's set and drops any pattern left empty, so
        // later pattern scans never meet sets emptied this way.
        Iterator<Set<CoderHttpDeserializer>> iter = pathToDeserializer.values().iterator();
        while (iter.hasNext()) {
            Set<CoderHttpDeserializer> set = iter.next();
            if (set.contains(deserializer)) {
                set.remove(deserializer);
                if (set.isEmpty()) {
                    iter.remove();
                }
            }
        }
        // Removes the deserializer's class binding through the inverse view; nothing changes if it
        // has none.
        classToDeserializer.inverse().remove(deserializer);
    }

    @Override
    public CoderHttpDeserializer getDefaultDeserializer() {
        return defaultDeserializer;
    }

    @Override
    public Set<CoderHttpDeserializer> getDeserializerForPattern(String pathPattern) {
        // Looks the pattern up as an exact key, with no pattern matching. The immutable copy stops
        // callers from changing the registry.
        Set<CoderHttpDeserializer> deserializers = pathToDeserializer.get(pathPattern);
        if (deserializers == null)
            return Collections.emptySet();
        return ImmutableSet.copyOf(deserializers);
    }

    @Override
    public <T> Optional<CoderHttpDeserializer> getDeserializerForPattern(String pathPattern, Class<T> clazz) {
        Set<CoderHttpDeserializer> deserializers = pathToDeserializer.get(pathPattern);
        if (deserializers == null || deserializers.isEmpty()) {
            return Optional.empty();
        }

        // the deserializer registered for the class must also be registered for the pattern
        if (deserializers.contains(classToDeserializer.get(clazz))) {
            return Optional.of(classToDeserializer.get(clazz));
        }
        return Optional.empty();
    }

    @Override
    public Optional<CoderHttpDeserializer> getDeserializer(String path) {
        CoderHttpDeserializer deserializer = null;
        Iterator<Map.Entry<String, Set<CoderHttpDeserializer>>> it = pathToDeserializer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<CoderHttpDeserializer>> entry = it.next();
            if (pathMatcher.match(entry.getKey(), path) && !entry.getValue().isEmpty()) {
                deserializer = entry.getValue().iterator().next();
                break;
            }
        }
        return Optional.ofNullable(deserializer);
    }

    @Override
    public Set<CoderHttpDeserializer> getDeserializers(String path) {
        Set<CoderHttpDeserializer> deserializers = new HashSet<>();
        // Because of the break, only the first matching pattern's set is collected, not the union
        // over all matching patterns.
        Iterator<Map.Entry<String, Set<CoderHttpDeserializer>>> it = pathToDeserializer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<CoderHttpDeserializer>> entry = it.next();
            if (pathMatcher.match(entry.getKey(), path) && !entry.getValue().isEmpty()) {
                deserializers.addAll(entry.getValue());
                break;
            }
        }
        return deserializers;
    }

    @Override
    public <T> Optional<CoderHttpDeserializer> getDeserializer(Class<T> clazz) {
        // Looks the class up as an exact key, with no superclass or interface matching.
        return Optional.ofNullable(classToDeserializer.get(clazz));
    }

    @Override
    public <T> Optional<CoderHttpDeserializer> getDeserializer(String path, Class<T> clazz) {
        CoderHttpDeserializer deserializer = null;
        Iterator<Map.Entry<String, Set<CoderHttpDeserializer>>> it = pathToDeserializer.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Set<CoderHttpDeserializer>> entry = it.next();
            if (pathMatcher.match(entry.getKey(), path) && !entry.getValue().isEmpty()) {
                deserializer = entry.getValue().iterator().next();
                // only the first deserializer of a matching pattern is checked against the class
                if (classToDeserializer.inverse().get(deserializer) == clazz) {
                    break;
                }
                // Clears the candidate so that a failed check on the last matching pattern yields
                // empty; the loop goes on to later patterns.
                deserializer = null;
            }
        }
        return Optional.ofNullable(deserializer);
    }

    @Override
    public Set<CoderHttpDeserializer> getDeserializers() {
        // Unions the pattern and class registrations, so a deserializer present in both appears
        // once. defaultDeserializer is not included unless it was registered.
        Set<CoderHttpDeserializer> deserializers = new HashSet<>();
        for (Set<CoderHttpDeserializer> set : pathToDeserializer.values()) {
            deserializers.addAll(set);
        }
        deserializers.addAll(classToDeserializer.values());
        return deserializers;
    }

    /**
     * Fallback deserializer reached through getDefaultDeserializer. It ignores path and
     * contentType and reads content with the shared mapper, so unknown JSON properties are
     * skipped.
     */
    private class JacksonCoderDeserializer implements CoderHttpDeserializer {
        @Override
        public <T> T deserialize(String content, Class<T> type, String path, String contentType) throws IOException {
            return mapper.readValue(content, type);
        }

        @Override
        public <T> T deserialize(String content, CoderTypeReference<T> type, final String path, final String contentType)
                throws IOException {
            return mapper.readValue(content, new TypeReferenceWrapper<>(type));
        }
    }

    /**
     * Adapts CoderTypeReference to Jackson's TypeReference by overriding getType, so generic
     * targets such as List<Foo> reach readValue with their full type arguments.
     */
    private class TypeReferenceWrapper<T> extends TypeReference<T> {

        private CoderTypeReference<T> typeRef;

        public TypeReferenceWrapper(CoderTypeReference<T> typeRef) {
            this.typeRef = typeRef;
        }

        @Override
        public Type getType() {
            return typeRef.getType();
        }
    }
}
