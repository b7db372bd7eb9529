/*
 * Describes a fluent URI builder whose setters return the builder and whose build gives the URI;
 * the static make obtains a fresh builder from the OSGi service registry.
 */
package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.net.URI;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * A fluent URI builder.
 */
public interface CoderURIBuilder {

    /**
     * @return a new builder from the {@link CoderURIBuilderFactory} service
     */
    static CoderURIBuilder make() {
        // Reaches the service registry through the context of the bundle that loaded this
        // interface.
        BundleContext context = FrameworkUtil.getBundle(CoderURIBuilder.class).getBundleContext();
        ServiceReference<CoderURIBuilderFactory> reference = context.getServiceReference(CoderURIBuilderFactory.class);
        // getServiceReference returns null when no factory service is registered, so make fails at
        // once with a clear message.
        if (reference == null) {
            throw new IllegalStateException("No CoderURIBuilderFactory service is registered");
        }
        try {
            return context.getService(reference).make();
        } finally {
            context.ungetService(reference);
        }
    }

    CoderURIBuilder fromURI(URI uri);

    CoderURIBuilder instance(IntegrateInstance integrateInstance);

    CoderURIBuilder scheme(String scheme);

    CoderURIBuilder http();

    CoderURIBuilder https();

    CoderURIBuilder host(String host);

    CoderURIBuilder port(int port);

    CoderURIBuilder path(String path);

    CoderURIBuilder paths(String... paths);

    CoderURIBuilder withCoderApi();

    CoderURIBuilder withIntegrateApi();

    CoderURIBuilder withFluxApi();

    CoderURIBuilder withGloopApi();

    CoderURIBuilder param(String key, Object value);

    CoderURIBuilder params(Map<String, Object> params);

    URI build();
}
