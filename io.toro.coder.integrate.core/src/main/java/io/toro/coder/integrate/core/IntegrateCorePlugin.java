/*
 * Bundle activator that only logs bundle start and stop; it keeps no state, and instance
 * management lives in the separate declarative-services component.
 */
package io.toro.coder.integrate.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrateCorePlugin implements BundleActivator {

    private static final Logger logger = LoggerFactory.getLogger(IntegrateCorePlugin.class);

    @Override
    public void start(BundleContext context) throws Exception {
        logger.info("IntegrateCorePlugin started");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        logger.info("IntegrateCorePlugin stopped");
    }

}
