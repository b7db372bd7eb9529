/*
 * Works as a JUnit runner: run wipes the work directory beside equinox.dir and writes a fresh
 * random password, then ParentRunner calls runChild for each listed class in order. runChild boots
 * Equinox through start, loads the test class by name through the host bundle, runs it with a
 * plain BlockJUnit4ClassRunner and always shuts the framework down. The work directory
 * (configuration, workspace, keyring, password) is shared by all children of one run and only
 * reset at the next run.
 */
package io.toro.coder.integrate.core.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.ParentRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs each listed test class inside its own start of Equinox, launched as the README's start does
 * (the checked-in config.ini, -data, -eclipse.keyring, -eclipse.password), with the test classes
 * attached to the plug-in as a fragment. The workspace and the secure storage are kept from one class
 * to the next, so a class sees what the classes before it left.
 */
public class EquinoxSuite extends ParentRunner<Class<?>> {

    /**
     * Put on the suite class to list the classes to run, in order; without it the constructor
     * fails with a NullPointerException.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface TestClasses {
        Class<?>[] value();
    }

    private static final String HOST = "io.toro.coder.integrate.core";
    private static final String JUNIT_PACKAGES = "org.junit,org.junit.function,org.junit.runner,"
            + "org.junit.runner.notification,org.junit.runners,org.junit.runners.model,org.hamcrest";

    private final List<Class<?>> classes;
    /**
     * Needs the equinox.dir system property; without it Paths.get fails when the runner is built.
     */
    private final Path equinox = Paths.get(System.getProperty("equinox.dir"));
    /**
     * For equinox.dir /x/target/equinox this is /x/target/equinox-it.
     */
    private final Path work = equinox.resolveSibling("equinox-it");

    public EquinoxSuite(Class<?> suite) throws InitializationError {
        super(suite);
        classes = Arrays.asList(suite.getAnnotation(TestClasses.class).value());
    }

    @Override
    protected List<Class<?>> getChildren() {
        return classes;
    }

    @Override
    protected Description describeChild(Class<?> child) {
        try {
            // Describes the class as loaded on the outer class path; if JUnit rejects it, a bare
            // suite description is still given so failures have something to attach to.
            return new BlockJUnit4ClassRunner(child).getDescription();
        } catch (InitializationError e) {
            return Description.createSuiteDescription(child);
        }
    }

    @Override
    public void run(RunNotifier notifier) {
        try {
            if (Files.exists(work)) {
                try (Stream<Path> files = Files.walk(work)) {
                    // Reverse order puts deeper paths before their parents, so each directory is
                    // empty by the time it is deleted.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(work);
            // A new keyring is created with this password, since the old keyring went with the
            // directory.
            Files.write(work.resolve("password"), UUID.randomUUID().toString().getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.run(notifier);
    }

    @Override
    protected void runChild(Class<?> child, RunNotifier notifier) {
        try {
            BundleContext context = start();
            // The test classes are attached to this bundle, so it is the one that can load them.
            Bundle host = Stream.of(context.getBundles()).filter(b -> HOST.equals(b.getSymbolicName())).findFirst()
                    .orElseThrow(() -> new IllegalStateException(HOST + " is not installed"));
            // Loading by name through the host gives the class the plug-in's class loader, so it
            // sees the plug-in's classes and services rather than the outer copies.
            new BlockJUnit4ClassRunner(host.loadClass(child.getName())).run(notifier);
        } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(describeChild(child), e));
        } finally {
            try {
                // Each class gets its own framework, so the next start must find this one stopped.
                EclipseStarter.shutdown();
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(describeChild(child), e));
            }
        }
    }

    private BundleContext start() throws Exception {
        Path configuration = work.resolve("configuration");
        Files.createDirectories(configuration);
        // config.ini is copied afresh on each start, replacing the previous copy.
        Path configIni = Files.copy(equinox.resolve("configuration/config.ini"), configuration.resolve("config.ini"),
                StandardCopyOption.REPLACE_EXISTING);
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(configIni.toFile())) {
            config.load(in);
        }
        Map<String, String> properties = new HashMap<>();
        config.forEach((key, value) -> properties.put((String) key, (String) value));
        // Cached bundle state is dropped on each start; workspace and keyring are given as
        // separate arguments below, so they survive.
        properties.put("osgi.clean", "true");
        properties.put("osgi.syspath", equinox.resolve("plugins").toString());
        // Appends the test classes directory, installed in place by reference; the relative path
        // is resolved against the working directory, for example a,b becomes
        // a,b,reference:file:/.../target/test-classes/.
        properties.put("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:"
                + Paths.get("target/test-classes").toUri());
        properties.put("org.osgi.framework.system.packages.extra", JUNIT_PACKAGES);
        // left by the previous start; the configuration area given below sets it again
        System.clearProperty("org.osgi.framework.storage");
        EclipseStarter.setInitialProperties(properties);
        return EclipseStarter.startup(new String[] {"-configuration", configuration.toString(), "-data",
                work.resolve("workspace").toString(), "-eclipse.keyring", work.resolve("keyring").toString(),
                "-eclipse.password", work.resolve("password").toString(), "-consoleLog"}, null);
    }
}
