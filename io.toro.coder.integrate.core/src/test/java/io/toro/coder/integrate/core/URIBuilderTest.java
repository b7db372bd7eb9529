/*
 * Checks the URI builder: make returning a new implementation on each call, the scheme and address
 * taken from an instance, path segments joined onto an existing path, and repeated query
 * parameters. Most cases use CoderURIBuilderImpl directly, to reach its getters and setters.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.instance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.core.http.CoderURIBuilderImpl;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;

public class URIBuilderTest {

    @Test
    public void makeAsksTheFactoryServiceForANewBuilder() {
        CoderURIBuilder builder = CoderURIBuilder.make();
        assertTrue(builder instanceof CoderURIBuilderImpl);
        assertNotSame(builder, CoderURIBuilder.make());
        // With no scheme set, the builder uses http, and withIntegrateApi adds the "esbapi"
        // segment.
        assertEquals("http://host/esbapi/docs", builder.host("host").withIntegrateApi().path("docs").build().toString());
    }

    @Test
    public void instanceAddressAndSecuredFlag() {
        IntegrateInstance secured = instance("prod", "prod.example:8443");
        secured.setSecured(true);
        // The instance's secured flag overrides the scheme set before it: http() followed by a
        // secured instance gives https, and https() followed by an unsecured one gives http.
        assertEquals("https://prod.example:8443", CoderURIBuilder.make().http().instance(secured).build().toString());
        assertEquals("http://dev", CoderURIBuilder.make().https().instance(instance("dev", "dev")).build().toString());
        CoderURIBuilderImpl builder = new CoderURIBuilderImpl();
        // The host is taken as the part before the first colon and the port as the next part, so
        // the trailing ":x" is dropped.
        builder.instance(instance("odd", "a:80:x"));
        assertEquals("a", builder.getHost());
        assertEquals(80, builder.getPort());
    }

    @Test
    public void pathsAreJoinedOnceOntoTheExistingPath() {
        CoderURIBuilderImpl builder = new CoderURIBuilderImpl();
        // Slashes at segment edges and doubled slashes inside a segment are collapsed: "a", "/b"
        // and "c//d" join as a/b/c/d after the existing /api and the coder-api segment.
        builder.fromURI(URI.create("http://host/api")).withCoderApi().paths("a", "/b").path("c//d");
        assertEquals("http://host/api/coder-api/a/b/c/d", builder.build().toString());
        // Building twice gives the same URI, so build does not append the segments again.
        assertEquals("http://host/api/coder-api/a/b/c/d", builder.build().toString());
        // setPath adds e after the earlier segments instead of replacing them.
        builder.setPath("e");
        assertEquals("http://host/api/coder-api/a/b/c/d/e", builder.build().toString());
        builder.reset();
        assertEquals(null, builder.getScheme());
    }

    @Test
    public void repeatedParameters() {
        CoderURIBuilderImpl builder = new CoderURIBuilderImpl();
        builder.host("host").param("a", 1).param("a", 2).params(Collections.singletonMap("b", "x y"));
        assertEquals("http://host?a=1&a=2&b=x+y", builder.build().toString());
        // getParams keeps the first value of a repeated name, while getParamList keeps all three
        // pairs.
        assertEquals("1", builder.getParams().get("a"));
        assertEquals(3, builder.getParamList().size());
        // setParams replaces every parameter, including both values of a.
        builder.setParams(Collections.singletonMap("c", 3));
        assertEquals("http://host?c=3", builder.build().toString());
    }
}
