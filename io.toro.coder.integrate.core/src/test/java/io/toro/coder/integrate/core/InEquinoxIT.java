package io.toro.coder.integrate.core;

import io.toro.coder.integrate.core.test.EquinoxSuite;

import org.junit.runner.RunWith;

/**
 * The plug-in's tests, each class run inside its own start of Equinox, in this order.
 */
@RunWith(EquinoxSuite.class)
@EquinoxSuite.TestClasses({StartTest.class, UsersTest.class, InstancesTest.class, CredentialsTest.class, ConnectTest.class,
        HttpTest.class, URIBuilderTest.class, DeserializerRegistryTest.class,
        WebSocketTest.class,
        BeforeRestartTest.class, AfterRestartTest.class})
public class InEquinoxIT {
}
