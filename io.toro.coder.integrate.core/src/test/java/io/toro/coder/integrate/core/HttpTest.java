/*
 * Drives the HTTP client against a live server process started through TestSupport, using the
 * instance "dev", which setUp stores with user admin and connects. Each request is built by doc,
 * which targets the docs path of the Integrate API on "dev", so a test writes a document under one
 * name and reads it back under that same name. The tests cover body kinds and response types,
 * renewal of a session that the server has ended, a custom deserializer scoped to a path, and
 * failure cases: an unknown instance name, a cancelled callback and an async request whose failure
 * ends in an IOException.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static io.toro.coder.integrate.core.TestSupport.serverInstance;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.startServer;
import static io.toro.coder.integrate.core.TestSupport.waitForJobs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpDeserializer;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderTypeReference;
import io.toro.coder.integrate.core.http.CoderHttpClientImpl;
import io.toro.coder.integrate.core.http.CoderHttpResponseCallbackImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;

public class HttpTest {

    private IntegrateInstanceManagerImpl manager;
    private CoderHttpService http;

    @Before
    public void setUp() throws Exception {
        // startServer returns at once if the server process from an earlier class is still alive.
        startServer();
        manager = (IntegrateInstanceManagerImpl) service(IntegrateInstanceManager.class);
        ((PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class)).removeAll();
        serverInstance("dev", "changeit");
        waitForJobs();
        manager.connect("dev");
        http = service(CoderHttpService.class);
    }

    @Test
    public void sendAndReadDocuments() throws Exception {
        // assertEquals(7, ...) boxes 7 as an Integer, so the value in the map read back must also
        // come back as an Integer.
        assertEquals(200, doc("order").put().bodyJSON(Collections.singletonMap("id", 7)).execute(Void.class).getStatus());
        assertEquals(7, doc("order").get().execute(Map.class).getContent().get("id"));
        // Non-ASCII text checks that the body is encoded and decoded with the same character set
        // in both directions.
        doc("name").put().bodyJSON(Collections.singletonMap("name", "Zo\u00eb \u6771\u4eac")).execute(Void.class);
        assertEquals("Zo\u00eb \u6771\u4eac", doc("name").get().execute(Map.class).getContent().get("name"));

        // POST with a JSON list, then a read through a type reference so that the maps in the list
        // keep their generic types; the int cast unboxes the Integer.
        doc("orders").method("POST").bodyJSON(Arrays.asList(Collections.singletonMap("id", 8))).execute(Void.class);
        List<Map<String, Integer>> orders = doc("orders").get()
                .execute(new CoderTypeReference<List<Map<String, Integer>>>() {}).getContent();
        assertEquals(8, (int) orders.get(0).get("id"));

        doc("note").put().bodyString("hello").execute(Void.class);
        // Reads the same document, but the client is built from the stored IntegrateInstance
        // object instead of its name, and the path is given as the single segment "docs/note".
        assertEquals("hello", http.from(manager.getIntegrateInstanceStore().getInstanceByName("dev").get())
                .url(b -> b.withIntegrateApi().path("docs/note")).get().execute(String.class).getContent());
        // executeAsync returns a future, and the 30-second timeout keeps a hung request from
        // blocking the run.
        CoderHttpResponse<String> async = doc("note").get().executeAsync(String.class).get(30, TimeUnit.SECONDS);
        assertEquals("hello", async.getContent());

        // A URL-encoded body built from the map {a=1} is stored as the text "a=1".
        doc("form").put().bodyURLEncoded(Collections.singletonMap("a", 1)).execute(Void.class);
        assertEquals("a=1", doc("form").get().execute(String.class).getContent());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {1, 2, 3});
        ((CoderHttpClientImpl) doc("bytes").put()).bodyByteArray(bytes).execute(Void.class);
        try (InputStream in = doc("bytes").get().execute(InputStream.class).getContent()) {
            assertArrayEquals(new byte[] {1, 2, 3}, IOUtils.toByteArray(in));
        }

        // A delete answers 204 and a later read answers 404, and execute reports both as statuses
        // rather than throwing.
        assertEquals(204, doc("note").delete().execute(String.class).getStatus());
        assertEquals(404, doc("note").get().execute(String.class).getStatus());
    }

    @Test
    public void endedSessionIsRenewedOnce() throws Exception {
        // Reads the id of the session the manager holds for "dev"; the name alone finds it, so the
        // address is null.
        String token = manager.getApiFactory(instance("dev", null)).get().getSessionApi().getSession().id();
        // Logging that session out directly on the server ends it without the client being told.
        assertEquals(200, http.make().url(doc("x").getUrl().resolve("/esbapi/logout")).post().header("x-auth-token", token)
                .execute(Void.class).getStatus());
        // The next request through "dev" still answers 200, so the ended session has to be
        // replaced before the put goes through.
        assertEquals(200, doc("note").put().bodyString("renewed").execute(Void.class).getStatus());
        // A request built with make() and not tied to an instance answers 401 at the same URL,
        // which shows that the 200 above relied on the renewed session.
        assertEquals(401, http.make().url(doc("note").getUrl()).get().execute(String.class).getStatus());
    }

    @Test
    public void registeredDeserializerReadsItsPath() throws Exception {
        CoderHttpDeserializer custom = new CoderHttpDeserializer() {
            @Override
            public <T> T deserialize(String content, Class<T> type, String path, String contentType) {
                // Ignores the content and returns the path it was called with, so the assertions
                // can tell which deserializer ran and for which path.
                return type.cast(new StringBuilder("custom " + path));
            }

            @Override
            public <T> T deserialize(String content, CoderTypeReference<T> type, String path, String contentType) {
                return (T) new StringBuilder("custom reference " + path);
            }
        };
        doc("word").put().bodyJSON("\"plain\"").execute(Void.class);
        http.registerDeserializer("/esbapi/docs/**", StringBuilder.class, custom);
        assertEquals("custom /esbapi/docs/word", doc("word").get().execute(StringBuilder.class).getContent().toString());
        assertEquals("custom reference /esbapi/docs/word",
                doc("word").get().execute(new CoderTypeReference<StringBuilder>() {}).getContent().toString());
        http.unregisterDeserializer(custom);
        // Once unregistered, the default deserializer reads the stored JSON string "plain" into a
        // StringBuilder.
        assertEquals("plain", doc("word").get().execute(StringBuilder.class).getContent().toString());
    }

    @Test
    public void unknownInstanceAndCancelledRequests() {
        // from with a name that is not stored throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> http.from("unknown"));
        HttpGet request = new HttpGet(doc("x").getUrl());
        // The callback wraps the request, so cancelling it aborts the request, and a response set
        // after the cancel is still kept.
        CoderHttpResponseCallbackImpl<String> callback = new CoderHttpResponseCallbackImpl<>(request, r -> {});
        assertTrue(!callback.getResponse().isPresent() && !callback.isCancelled());
        callback.cancel();
        callback.setResponse(new CoderHttpResponse<>(200, "done"));
        assertTrue(request.isAborted() && callback.isCancelled());
        assertEquals("done", callback.getResponse().get().getContent());
        // join does not throw here, because the failure is carried in the response, whose cause
        // has an IOException as its root.
        CoderHttpResponse<String> failed = http.make().url(doc("x").getUrl()).executeAsync(String.class).join();
        assertTrue(ExceptionUtils.getRootCause(failed.getCause()) instanceof IOException);
    }

    /**
     * Builds a new client on each call, targeting /esbapi/docs/<name> on the instance "dev".
     */
    private CoderHttpClient doc(String name) {
        return http.from("dev").url(b -> b.withIntegrateApi().path("docs").path(name));
    }
}
