package io.toro.coder.integrate.core;

import static org.junit.Assert.fail;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;

import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Helpers for the tests that run inside Equinox, attached to the plug-in.
 */
final class TestSupport {

    private TestSupport() {
    }

    static BundleContext context() {
        return FrameworkUtil.getBundle(TestSupport.class).getBundleContext();
    }

    /** The service as the framework hands it out, waiting for its component. */
    static <T> T service(Class<T> type) {
        waitFor(() -> context().getServiceReference(type) != null, type.getName() + " registered");
        ServiceReference<T> reference = context().getServiceReference(type);
        return context().getService(reference);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for: " + what);
            }
        }
    }

    /** Waits for the jobs started so far, such as those that tell the instance listeners. */
    static void waitForJobs() {
        waitFor(() -> Job.getJobManager().isIdle(), "jobs done");
    }

    static IntegrateInstance instance(String name, String address) {
        IntegrateInstance instance = new IntegrateInstance();
        instance.setName(name);
        instance.setAddress(address);
        return instance;
    }

    static IntegrateUser user(String name, String password) {
        IntegrateUser user = new IntegrateUser();
        user.setName(name);
        user.setPassword(password);
        return user;
    }
}
