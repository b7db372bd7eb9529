/*
 * Pairs an abortable Apache request with a consumer callback and holds the response once it is
 * set. cancel and isCancelled delegate to the request's abort state.
 */
package io.toro.coder.integrate.core.http;

import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpResponseCallback;

import java.util.Optional;
import java.util.function.Consumer;

import org.apache.http.client.methods.AbstractExecutionAwareRequest;

public class CoderHttpResponseCallbackImpl<T> implements CoderHttpResponseCallback<T> {

	private Consumer<CoderHttpResponse<T>> callback;
	private CoderHttpResponse<T> response;
	private AbstractExecutionAwareRequest request;
	
	public CoderHttpResponseCallbackImpl(AbstractExecutionAwareRequest request, Consumer<CoderHttpResponse<T>> callback) {
		this.request = request;
		this.callback = callback;
	}
	
	public void setResponse(CoderHttpResponse<T> response) {
		this.response = response;
	}
	
	@Override
	public Optional<CoderHttpResponse<T>> getResponse() {
		// Empty until setResponse has been called; the consumer is only stored here and returned
		// by getCallback.
		return (response != null) ? Optional.of(response) : Optional.empty();
	}
	
	public Consumer<CoderHttpResponse<T>> getCallback() {
		return callback;
	}
	
	@Override
	public void cancel() {
		request.abort();
	}
	
	@Override
	public boolean isCancelled() {
		return request.isAborted();
	}
	
}
