package io.toro.coder.integrate.api.http;

import java.util.Optional;

/**
 * A handle on a request: it cancels the request and holds its response.
 */
public interface CoderHttpResponseCallback<T> {

    Optional<CoderHttpResponse<T>> getResponse();

    void cancel();

    boolean isCancelled();
}
