/*
 * OSGi component that returns a new CoderURIBuilderImpl on every make call, so builder state is
 * never shared between callers.
 */
package io.toro.coder.integrate.core.http;

import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.api.http.CoderURIBuilderFactory;

import org.osgi.service.component.annotations.Component;

@Component
public class CoderURIBuilderFactoryImpl implements CoderURIBuilderFactory {

    @Override
    public CoderURIBuilder make() {
        return new CoderURIBuilderImpl();
    }

}
