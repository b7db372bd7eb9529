/*
 * A fluent URI builder that wraps Apache URIBuilder for scheme, host, port and query parameters,
 * while collecting path segments in its own list. build joins those segments onto any path already
 * on the wrapped builder, writes the result back into it, then clears the list, so a second build
 * keeps the path rather than appending it again. Host and scheme come either from the individual
 * setters or from an Integrate instance's address and secured flag.
 */
package io.toro.coder.integrate.core.http;

import com.google.common.primitives.Ints;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.CoderURIBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class CoderURIBuilderImpl implements CoderURIBuilder {

    /**
     * fromURI and reset replace this builder, discarding the earlier scheme, host and parameters;
     * segments still pending in paths survive fromURI.
     */
    private URIBuilder builder = new URIBuilder();

    private List<String> paths;

    public CoderURIBuilderImpl() {
        // The scheme defaults to http until instance, scheme or https changes it.
        builder.setScheme("http");
        paths = new ArrayList<>();
    }

    @Override
    public CoderURIBuilder fromURI(URI uri) {
        builder = new URIBuilder(uri);
        return this;
    }

    @Override
    public CoderURIBuilder instance(IntegrateInstance integrateInstance) {
        String address = integrateInstance.getAddress();
        String[] tokens = address.split(":");
        // For "host:8080" the host and port are set separately. For "host", "host:abc" or any
        // address whose second token is not an integer, the whole string becomes the host. With
        // more colons only the first two tokens are used: "a:80:x" gives host a and port 80.
        if (tokens.length > 1 && Ints.tryParse(tokens[1]) != null) {
            builder.setHost(tokens[0]);
            builder.setPort(Integer.parseInt(tokens[1]));
        } else {
            builder.setHost(address);
        }

        // The scheme always follows the secured flag here, overriding any earlier scheme call.
        if (integrateInstance.isSecured()) {
            builder.setScheme("https");
        } else {
            builder.setScheme("http");
        }

        return this;
    }

    @Override
    public CoderURIBuilder scheme(String scheme) {
        builder.setScheme(scheme);
        return this;
    }

    @Override
    public CoderURIBuilder http() {
        builder.setScheme("http");
        return this;
    }

    @Override
    public CoderURIBuilder https() {
        builder.setScheme("https");
        return this;
    }

    @Override
    public CoderURIBuilder host(String host) {
        builder.setHost(host);
        return this;
    }

    @Override
    public CoderURIBuilder port(int port) {
        builder.setPort(port);
        return this;
    }

    @Override
    public CoderURIBuilder path(String path) {
        paths.add(path);
        return this;
    }

    @Override
    public CoderURIBuilder paths(String... paths) {
        for (String path : paths) {
            this.paths.add(path);
        }
        return this;
    }

    /**
     * Unlike paths, this discards segments added earlier, but it leaves any path already on the
     * wrapped builder, which build still puts in front.
     */
    public CoderURIBuilder setPath(String... paths) {
        this.paths.clear();
        for (String path : paths) {
            this.paths.add(path);
        }
        return this;
    }

    @Override
    public CoderURIBuilder withCoderApi() {
        paths.add("coder-api");
        return this;
    }

    @Override
    public CoderURIBuilder withIntegrateApi() {
        paths.add("esbapi");
        return this;
    }

    @Override
    public CoderURIBuilder withFluxApi() {
        paths.add("flux-api");
        return this;
    }

    @Override
    public CoderURIBuilder withGloopApi() {
        paths.add("gloop-api");
        return this;
    }

    @Override
    public CoderURIBuilder param(String key, Object value) {
        // Adds rather than replaces, so repeating a key gives repeated query parameters; a null
        // value throws NullPointerException.
        builder.addParameter(key, value.toString());
        return this;
    }

    @Override
    public CoderURIBuilder params(Map<String, Object> params) {
        params.forEach((key, value) -> builder.addParameter(key, value.toString()));
        return this;
    }

    public CoderURIBuilder setParams(Map<String, Object> params) {
        // Clears the existing parameters first, then adds the entries from the map.
        builder.clearParameters();
        params(params);
        return this;
    }

    public String getScheme() {
        return builder.getScheme();
    }

    public String getHost() {
        return builder.getHost();
    }

    public int getPort() {
        return builder.getPort();
    }

    public String getPath() {
        // Reflects only segments already merged by build, not those still pending in paths.
        return builder.getPath();
    }

    public Map<String, String> getParams() {
        // When a key repeats, the first value in query order is kept: a=1&a=2 gives a=1.
        return builder.getQueryParams().stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (v1, v2) -> v1, LinkedHashMap::new));
    }

    public List<Pair<String, String>> getParamList() {
        // Keeps every parameter, including repeated keys, in query order.
        return builder.getQueryParams().stream().map((param) -> Pair.of(param.getName(), param.getValue())).collect(Collectors.toList());
    }

    @Override
    public URI build() {
        try {
            if (!paths.isEmpty()) {
                // an existing path on the underlying builder becomes the base of the added segments
                if (StringUtils.isNotEmpty(builder.getPath())) {
                    paths.add(0, builder.getPath());
                }
                // Joins the segments with slashes, then collapses each run of two or more slashes
                // into one, unless the run sits at the start or follows a colon or whitespace.
                // Example: base /api with segments coder-api and /x joins to /api/coder-api//x,
                // which becomes /api/coder-api/x.
                builder.setPath(paths.stream().collect(Collectors.joining("/")).replaceAll("(?<=[^:\\s])(\\/+\\/)", "/"));
                // the segments are now part of the builder's path
                paths.clear();
            }
            return builder.build();
        } catch (URISyntaxException e) {
            // On a syntax error the stack trace is printed and the empty URI is returned, so
            // callers get a URI with no scheme or host instead of an exception.
            e.printStackTrace();
        }
        return URI.create("");
    }

    public void reset() {
        paths.clear();
        // Unlike the constructor, this leaves the new builder with no scheme set.
        builder = new URIBuilder();
    }

}
