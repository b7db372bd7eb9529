/*
 * Helpers shared by the Equinox test classes: service lookup, polling with a 30-second limit,
 * waiting for Eclipse jobs, starting and stopping the server process, and building instances and
 * users. The server's process id is kept in a system property, so all classes of one run share one
 * server and stopServer can find it. Waits go through waitFor, which fails the calling test on
 * timeout or interruption.
 */
package io.toro.coder.integrate.core;

import static org.junit.Assert.fail;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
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
        // The bundle of this class, since the tests run attached to the plug-in.
        return FrameworkUtil.getBundle(TestSupport.class).getBundleContext();
    }

    /** The service as the framework hands it out, waiting for its component. */
    static <T> T service(Class<T> type) {
        // Polls until a reference exists, because components may register after the test starts;
        // the reference is then fetched again for use.
        waitFor(() -> context().getServiceReference(type) != null, type.getName() + " registered");
        ServiceReference<T> reference = context().getServiceReference(type);
        return context().getService(reference);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // The deadline is 30000 ms from now and the condition is checked every 50 ms; fail throws
        // an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers further up the stack
                // still see it.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for: " + what);
            }
        }
    }

    /** Waits for the jobs started so far, such as those that tell the instance listeners. */
    static void waitForJobs() {
        // isIdle holds only when no job is running or waiting, so it also covers jobs started
        // after this call but before the check.
        waitFor(() -> Job.getJobManager().isIdle(), "jobs done");
    }

    /** Starts the server stand-in once for the whole run, on the loopback port of the test settings. */
    static void startServer() throws IOException {
        // Skips the start when the stored process id still names a live process; an id left by a
        // process that has died leads to a new start.
        String pid = System.getProperty("integrate.server.pid");
        if (pid != null && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false)) {
            return;
        }
        // Runs the jar named in the system properties with the same Java as the tests and appends
        // its output and errors to target/integrate-server.log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                System.getProperty("integrate.server.jar"), "--server.port=" + System.getProperty("integrate.server.port"))
                .redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/integrate-server.log")))
                .start();
        System.setProperty("integrate.server.pid", String.valueOf(server.pid()));
        // Destroys the server at JVM exit, so it does not outlive the run even when stopServer is
        // never called.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor(() -> {
            // The server counts as ready once a TCP connection to the port succeeds; the socket is
            // closed straight away.
            try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("integrate.server.port"))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "server stand-in started");
    }

    static void stopServer() {
        // onExit().join() makes the call block until the process has ended, so a later startServer
        // finds it dead.
        ProcessHandle.of(Long.getLong("integrate.server.pid")).ifPresent(server -> {
            server.destroy();
            server.onExit().join();
        });
    }

    /** Stores an instance at the server stand-in, with a user of the stand-in's settings as its active user. */
    static IntegrateInstance serverInstance(String name, String password) {
        // The user is stored in the user manager before it is set as the instance's active user.
        PrefIntegrateInstanceStore store = (PrefIntegrateInstanceStore) service(IntegrateInstanceStore.class);
        ((PrefIntegrateUserManager) service(IntegrateUserManager.class)).putUser(user("admin", password));
        IntegrateInstance instance = instance(name, "127.0.0.1:" + System.getProperty("integrate.server.port"));
        store.putInstance(instance);
        store.setActiveUser(instance, user("admin", password));
        // Returns the instance as the store now holds it, not the object passed in.
        return store.getInstanceByName(name).get();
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
