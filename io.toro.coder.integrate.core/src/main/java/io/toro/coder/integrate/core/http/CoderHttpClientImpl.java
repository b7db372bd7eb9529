/*
 * A fluent HTTP client that collects method, URL, headers and body in fields, then sends them
 * through a shared Apache CloseableHttpClient. execute adds a session token header when an
 * Integrate instance is set, builds a fresh request in makeRequest, and on a 401 closes the
 * instance's API factory and re-runs itself once. The response body is then returned raw or
 * decoded by a deserializer chosen from restService by request path and target type. The builder
 * state lives in the object and persists across calls until reset, and the async variants run
 * execute on the CoderJobRunner executor.
 */
package io.toro.coder.integrate.core.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Strings;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpDeserializer;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderTypeReference;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.job.CoderJobRunner;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.Session;
import io.toro.integrate.core.auth.SessionApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoderHttpClientImpl implements CoderHttpClient {
	
	private static final Logger logger = LoggerFactory.getLogger(CoderHttpClientImpl.class);

	/**
	 * Internal verb codes; a method value of -1 means no verb is set, and makeRequest builds
	 * nothing for it.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	
	/**
	 * Allows one re-run after a 401, so a call makes at most two requests.
	 */
	private static final int MAX_RETRIES = 1;

	/**
	 * Supplies the path- and type-specific deserializers plus the default one used for response
	 * bodies.
	 */
	private final CoderHttpService restService;
	/**
	 * Gives the API factory, and through it the session, of an instance, and is notified when no
	 * session can be obtained.
	 */
	private final IntegrateInstanceManager instanceManager;
	
	private final CloseableHttpClient httpClient;
	private final ObjectMapper mapper;

	/**
	 * Builder state kept between execute calls until reset, so the same request can be sent again.
	 */
	private int method = -1;
	private URI url;
	private List<Header> headers;
	private AbstractHttpEntity entity;
	
	/**
	 * Last request built by makeRequest; deserialize reads its path, and the async failure handler
	 * aborts it.
	 */
	private HttpRequestBase httpRequest;
	private IntegrateInstance integrateInstance;
	/**
	 * Counts 401 retries; only reset sets it back to zero, so a client that has retried once does
	 * not retry again until reset.
	 */
	private int retryCount = 0;
	
	public CoderHttpClientImpl(CloseableHttpClient httpClient, ObjectMapper mapper, 
							   CoderHttpService restService, IntegrateInstanceManager instanceManager) {
		this.restService = restService;
		this.instanceManager = instanceManager;
		this.httpClient = httpClient;
		this.mapper = mapper;		
		this.headers = new ArrayList<>();
	}
	
	@Override
	public CoderHttpClient url(URI url) {
		this.url = url;
		return this;
	}
	
	/**
	 * Starts the builder from the current URL when one is set, so the consumer edits that URL
	 * instead of starting from an empty one.
	 */
	@Override
	public CoderHttpClient url(Consumer<CoderURIBuilder> uriConsumer) {
		CoderURIBuilder builder = CoderURIBuilder.make();		
		if (url != null) {
			builder.fromURI(url);
		}
		uriConsumer.accept(builder);
		url = builder.build();
		return this;
	}
	
	/**
	 * Matches case-insensitively; a name other than get, post, put or delete leaves the current
	 * method unchanged.
	 */
	@Override
	public CoderHttpClient method(String method) {
		switch (method.toLowerCase()) {
			case "get":
				this.method = GET;
				break;
				
			case "post":
				this.method = POST;
				break;
				
			case "delete":
				this.method = DELETE;
				break;

			case "put":
				this.method = PUT;
				break;
		}
		return this;
	}
	
	/**
	 * Headers are appended, never replaced, so adding the same name twice sends it twice; a null
	 * value throws NullPointerException from toString.
	 */
	@Override
	public CoderHttpClient header(String name, Object value) {
		headers.add(new BasicHeader(name, value.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient headers(Map<String, Object> headers) {
		headers.forEach((name, value) -> {
			this.headers.add(new BasicHeader(name, value.toString()));
		});
		return this;
	}
	
	/**
	 * Like the other content and accept helpers, this appends a header, so calling two of them
	 * sends two Content-Type headers.
	 */
	@Override
	public CoderHttpClient contentJSON() {
		headers.add(new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient contentXML() {
		headers.add(new BasicHeader("Content-Type", ContentType.APPLICATION_XML.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient contentText() {
		headers.add(new BasicHeader("Content-Type", ContentType.TEXT_PLAIN.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient contentUrlEncoded() {
		headers.add(new BasicHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient acceptJSON() {
		headers.add(new BasicHeader("Accept", ContentType.APPLICATION_JSON.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient acceptXML() {
		headers.add(new BasicHeader("Accept", ContentType.APPLICATION_XML.toString()));
		return this;
	}
	
	@Override
	public CoderHttpClient acceptYAML() {
		headers.add(new BasicHeader("Accept", "application/x-yaml"));
		return this;
	}
	
	@Override
	public CoderHttpClient forInstance(IntegrateInstance integrateInstance) {
		this.integrateInstance = integrateInstance;
		return this;
	}
	
	/**
	 * A String body is sent unchanged and any other object is serialized with the mapper.
	 * Serialization errors surface as UncheckedIOException. The JSON Content-Type header is
	 * appended as well.
	 */
	@Override
	public CoderHttpClient bodyJSON(Object body) {
		try {
			String content;
			if (body instanceof String) {
				content = (String) body;
			} else {				
				content = mapper.writeValueAsString(body);
			}
			entity = new StringEntity(content, "UTF-8");
			contentJSON();
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}
	
	@Override
	public CoderHttpClient bodyXML(Object body) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CoderHttpClient bodyString(String body) {
		try {
			entity = new StringEntity(body);
			contentText();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Copies the stream's bytes into the entity right away, so later writes to the stream are not
	 * sent.
	 */
	public CoderHttpClient bodyByteArray(ByteArrayOutputStream outputStream) {
		entity = new ByteArrayEntity(outputStream.toByteArray());
		headers.add(new BasicHeader("Content-Type", ContentType.APPLICATION_OCTET_STREAM.toString()));
		return this;
	}
	
	/**
	 * Each value becomes a string via toString, so a null value throws NullPointerException.
	 */
	@Override
	public CoderHttpClient bodyURLEncoded(Map<String, Object> nameValuePairs) {
		List<BasicNameValuePair> pairs = nameValuePairs.entrySet().stream()
				.map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue().toString()))
				.collect(Collectors.toList());
		try {
			entity = new UrlEncodedFormEntity(pairs);
			contentUrlEncoded();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	@Override
	public CoderHttpClient get() {
		method = GET;
		return this;
	}
	
	@Override
	public CoderHttpClient post() {
		method = POST;
		return this;
	}

	@Override
	public CoderHttpClient delete() {
		method = DELETE;
		return this;
	}
	
	@Override
	public CoderHttpClient put() {
		method = PUT;
		return this;
	}
	
	@Override
	public URI getUrl() {
		return url;
	}
	
	/**
	 * Clears all request state, including the retry counter and the last built request. The
	 * instance set by forInstance is kept.
	 */
	@Override
	public void reset() {
		httpRequest = null;
		method = -1;
		headers.clear();
		url = null;
		entity = null;
		retryCount = 0;
	}

	/**
	 * Sends the request and converts the body according to responseType: Void gives no content,
	 * String gives the raw text, InputStream gives a buffered stream, and any other type goes to a
	 * deserializer.
	 */
	@Override
	public <T> CoderHttpResponse<T> execute(Class<T> responseType) throws IOException {
		// Runs before the request is built, so the fresh token is among the headers copied into
		// it.
		setSessionHeader();
		
		int status = -1;		
		T content = null;
		
		CloseableHttpResponse response = executeRequest();
		try {
			 status = response.getStatusLine().getStatusCode();
			 
			 // If unauthorized, retry
			 if (status == HttpStatus.SC_UNAUTHORIZED && integrateInstance != null && retryCount < MAX_RETRIES) {
				 // Trace: a first 401 with retryCount 0 closes the factory and re-runs with
				 // retryCount 1. A second 401 fails the 1 < 1 check, and its status is returned
				 // with null content.
				 renewApiFactory();
				 retryCount++;
				 try {
					// Re-run API call
					return forInstance(integrateInstance).execute(responseType);
				} finally {
					response.close();
				}
			 }
			 
			 // Void or a response without an entity returns only the status, with content still
			 // null.
			 if (responseType == Void.class || response.getEntity() == null) return new CoderHttpResponse<>(status, content);			 
			 
			 if (responseType == String.class) {
				 content = (T) EntityUtils.toString(response.getEntity());
				 
			 } else if (responseType == InputStream.class) {
				 // Reads the whole body into memory, so the stream stays readable after the
				 // response is closed below.
				 content = (T) new ByteArrayInputStream(IOUtils.toByteArray(response.getEntity().getContent()));
				 
			 } else {				 
				 String responseContent = EntityUtils.toString(response.getEntity());
				 // Deserializes only when the body is non-empty and the server sent a
				 // Content-Type; otherwise content stays null and only the status is returned.
				 if (!Strings.isNullOrEmpty(responseContent) && response.getFirstHeader("Content-Type") != null) {
					 content = deserialize(responseContent, responseType, httpRequest.getURI().getPath(), 
							 					response.getFirstHeader("Content-Type").getValue());
				 }
			 }
		} finally {
			response.close();
		}
		return new CoderHttpResponse<>(status, content);
	}
	
	/**
	 * Same flow as the Class variant, but without the Void, String or InputStream shortcuts: every
	 * non-empty body with a Content-Type goes to a deserializer.
	 */
	@Override
	public <T> CoderHttpResponse<T> execute(CoderTypeReference<T> responseType) throws IOException {
		setSessionHeader();
		
		int status = -1;		
		T content = null;
		
		CloseableHttpResponse response = executeRequest();				 
		try {
		 status = response.getStatusLine().getStatusCode();
		 
		 // If unauthorized, retry
		 if (status == HttpStatus.SC_UNAUTHORIZED && integrateInstance != null && retryCount < MAX_RETRIES) {
			 renewApiFactory();
			 retryCount++;
			 try {
				// Re-run API call
				return forInstance(integrateInstance).execute(responseType);
			} finally {
				response.close();
			}
		 }
		 		 			 
		 String responseContent = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
		 if (!Strings.isNullOrEmpty(responseContent) && response.getFirstHeader("Content-Type") != null) {
			 content = deserialize(responseContent, responseType, httpRequest.getURI().getPath(), 
					 				response.getFirstHeader("Content-Type").getValue());
		 }
		} finally {
		 response.close();
		}
		 return new CoderHttpResponse<>(status, content);
	}

	/**
	 * Wraps checked exceptions in CompletionException so that they reach the exceptionally handler
	 * of the private executeAsync.
	 */
	@Override
	public <T> CompletableFuture<CoderHttpResponse<T>>  executeAsync(Class<T> responseType) {
		return executeAsync(() -> {
			try {
				return execute(responseType);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}

	@Override
	public <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(CoderTypeReference<T> responseType) {
		return executeAsync(() -> {
			try {
				return execute(responseType);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}
	
	/**
	 * Closes the instance's API factory, if one exists, before the retry fetches the session
	 * again; a close failure is only logged at debug level.
	 */
	private void renewApiFactory() {
		instanceManager.getApiFactory(integrateInstance).ifPresent(apiFactory -> {
			try {
				apiFactory.close();
			} catch (Exception e) {
				logger.debug("Failed to close api factory", e);
			}
		});
	}
	
	/**
	 * Without an instance, no token is added. With one whose factory or session is absent, the
	 * manager is told the instance is disconnected and an IOException stops the call before any
	 * request is sent.
	 */
	private void setSessionHeader() throws IOException {
		if (integrateInstance == null) {
			return;
		}
		Optional<Session> session = instanceManager.getApiFactory(integrateInstance).map(IntegrateApiFactory::getSessionApi).map(SessionApi::getSession);
		if (!session.isPresent()) {
			instanceManager.notifyDisconnected(integrateInstance);
			throw new IOException(String.format("Failed to establish session to %s", integrateInstance.getName()));
		}
		// Drops any earlier token first, so a retry or a repeated execute sends exactly one
		// x-auth-token.
		headers.removeIf(h -> "x-auth-token".equals(h.getName()));
		header("x-auth-token", session.get().id());
	}
	
	/**
	 * Any failure aborts the request held in httpRequest, unless it is already aborted. The future
	 * then completes normally with a failed response instead of completing exceptionally.
	 */
	private <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(Supplier<CoderHttpResponse<T>> responseSupplier) {
		return CompletableFuture.supplyAsync(responseSupplier, CoderJobRunner.getInstance().getExecutor())
				.exceptionally(e -> {
					if (httpRequest != null && !httpRequest.isAborted()) {
						httpRequest.abort();
					}
					return CoderHttpResponse.failed(e);
				});
	}
	
	/**
	 * Builds a new Apache request from the stored state on every call. Only POST and PUT carry the
	 * entity, so a body set for GET or DELETE is not sent.
	 */
	private void makeRequest() throws IOException {
		switch (method) {
			case GET: {
					httpRequest = new HttpGet(url);
					break;
			}
				
			case POST: {
					HttpPost postRequest = new HttpPost(url);
					postRequest.setEntity(entity);
					httpRequest = postRequest;
					break;
			}
				
			case PUT: {
				HttpPut putRequest = new HttpPut(url);
				putRequest.setEntity(entity);
				httpRequest = putRequest;
				break;
			}
				
			case DELETE: {
					httpRequest = new HttpDelete(url);
					break;
			}
		}
		
		// After construction or reset no request exists yet, so an unset method ends here.
		if (httpRequest == null) {
			throw new IOException("HTTP method is not set");
		}
		
		// set the headers
		headers.forEach(httpRequest::addHeader);
	}
	
	private CloseableHttpResponse executeRequest() throws IOException {
		makeRequest();
		return httpClient.execute(httpRequest);
	}
		
	/**
	 * Uses the deserializer registered for the request path and target type, or the default one
	 * when the lookup finds none.
	 */
	private <T> T deserialize(String content, Class<T> type, String path, String contentType) throws IOException {
		Optional<CoderHttpDeserializer> deserializerOpt = restService.getDeserializer(httpRequest.getURI().getPath(), type);
        CoderHttpDeserializer deserializer;
        if(!deserializerOpt.isPresent()) {
        	deserializer = restService.getDefaultDeserializer();
        } else {
        	deserializer = deserializerOpt.get();
        }
        return deserializer.deserialize(content, type, path, contentType);
	}
	
	private <T> T deserialize(String content, CoderTypeReference<T> typeReference, String path, String contentType) throws IOException {
		// The lookup uses the raw class of the generic type, for example List for List<String>,
		// while the full reference is passed to the deserializer.
		Optional<CoderHttpDeserializer> deserializerOpt = restService.getDeserializer(httpRequest.getURI().getPath(), TypeFactory.rawClass(typeReference.getType()));
        CoderHttpDeserializer deserializer;
        if (!deserializerOpt.isPresent()) {
        	deserializer = restService.getDefaultDeserializer();
        } else {
        	deserializer = deserializerOpt.get();
        }
        return deserializer.deserialize(content, typeReference, path, contentType);
	}
	
}
