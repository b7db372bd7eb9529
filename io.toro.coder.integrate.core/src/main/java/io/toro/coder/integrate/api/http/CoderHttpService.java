/*
 * Creates CoderHttpClient instances, plain or bound to an Integrate instance given by object or by
 * name, and keeps a registry of CoderHttpDeserializer objects keyed by path, response class or
 * both.
 */
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.util.Optional;
import java.util.Set;

/**
 * Makes HTTP clients and keeps the deserializers of their responses.
 */
public interface CoderHttpService {

    CoderHttpClient make();

    CoderHttpClient from(IntegrateInstance integrateInstance);

    CoderHttpClient from(String integrateInstanceName);

    void registerDeserializer(String path, CoderHttpDeserializer deserializer);

    <T> void registerDeserializer(Class<T> clazz, CoderHttpDeserializer deserializer);

    <T> void registerDeserializer(String path, Class<T> clazz, CoderHttpDeserializer deserializer);

    void unregisterDeserializer(CoderHttpDeserializer deserializer);

    CoderHttpDeserializer getDefaultDeserializer();

    /**
     * Lookups by path or pattern alone may match several deserializers and return a set; the
     * overloads that also take a class return at most one, in an Optional.
     */
    Set<CoderHttpDeserializer> getDeserializerForPattern(String pathPattern);

    <T> Optional<CoderHttpDeserializer> getDeserializerForPattern(String pathPattern, Class<T> clazz);

    Optional<CoderHttpDeserializer> getDeserializer(String path);

    Set<CoderHttpDeserializer> getDeserializers(String path);

    <T> Optional<CoderHttpDeserializer> getDeserializer(Class<T> clazz);

    <T> Optional<CoderHttpDeserializer> getDeserializer(String path, Class<T> clazz);

    Set<CoderHttpDeserializer> getDeserializers();
}
