/*
 * Describes a fluent builder for one HTTP request: each setter returns the client so calls chain,
 * then execute or executeAsync sends it and turns the body into the given class or
 * CoderTypeReference type.
 */
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A fluent HTTP client; a client made for an Integrate instance sends that instance's session token.
 */
public interface CoderHttpClient {

    CoderHttpClient url(URI url);

    /**
     * Builds the URL through a CoderURIBuilder handed to the consumer, instead of taking a
     * finished URI.
     */
    CoderHttpClient url(Consumer<CoderURIBuilder> uriConsumer);

    CoderHttpClient method(String method);

    CoderHttpClient header(String name, Object value);

    CoderHttpClient headers(Map<String, Object> headers);

    CoderHttpClient contentJSON();

    CoderHttpClient contentXML();

    CoderHttpClient contentText();

    CoderHttpClient contentUrlEncoded();

    CoderHttpClient acceptJSON();

    CoderHttpClient acceptXML();

    CoderHttpClient acceptYAML();

    CoderHttpClient forInstance(IntegrateInstance integrateInstance);

    /**
     * bodyJSON and bodyXML take an object rather than text, bodyString takes text as is, and
     * bodyURLEncoded takes name-value pairs.
     */
    CoderHttpClient bodyJSON(Object body);

    CoderHttpClient bodyXML(Object body);

    CoderHttpClient bodyString(String body);

    CoderHttpClient bodyURLEncoded(Map<String, Object> nameValuePairs);

    CoderHttpClient get();

    CoderHttpClient post();

    CoderHttpClient delete();

    CoderHttpClient put();

    URI getUrl();

    void reset();

    <T> CoderHttpResponse<T> execute(Class<T> responseType) throws IOException;

    <T> CoderHttpResponse<T> execute(CoderTypeReference<T> responseType) throws IOException;

    <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(Class<T> responseType);

    <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(CoderTypeReference<T> responseType);
}
