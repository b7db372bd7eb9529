/*
 * OSGi service that creates the builders returned by CoderURIBuilder.make.
 */
package io.toro.coder.integrate.api.http;

public interface CoderURIBuilderFactory {

    CoderURIBuilder make();
}
