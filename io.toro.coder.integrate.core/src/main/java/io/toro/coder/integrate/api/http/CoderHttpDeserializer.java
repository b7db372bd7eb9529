package io.toro.coder.integrate.api.http;

import java.io.IOException;

/**
 * Turns the content of a response into an object.
 */
public interface CoderHttpDeserializer {

    <T> T deserialize(String content, Class<T> type, String path, String contentType) throws IOException;

    <T> T deserialize(String content, CoderTypeReference<T> type, String path, String contentType) throws IOException;
}
