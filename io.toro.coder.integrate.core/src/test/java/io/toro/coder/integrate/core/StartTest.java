/*
 * Checks that, once the plug-in has started, Declarative Services knows eight components for its
 * bundle, each with exactly one configuration that is active or satisfied.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.context;
import static io.toro.coder.integrate.core.TestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

public class StartTest {

    @Test
    public void everyComponentIsActiveOrSatisfied() {
        ServiceComponentRuntime scr = service(ServiceComponentRuntime.class);
        Collection<ComponentDescriptionDTO> components = scr.getComponentDescriptionDTOs(context().getBundle());
        // The count of 8 must match the component descriptions in the bundle, so adding or
        // removing a component means changing this number.
        assertEquals(8, components.size());
        for (ComponentDescriptionDTO component : components) {
            Collection<ComponentConfigurationDTO> configurations = scr.getComponentConfigurationDTOs(component);
            // The component name is the assertion message, so a failure names the component that
            // has the wrong configuration count or state.
            assertEquals(component.name, 1, configurations.size());
            int state = configurations.iterator().next().state;
            assertTrue(component.name + " is in state " + state,
                    state == ComponentConfigurationDTO.ACTIVE || state == ComponentConfigurationDTO.SATISFIED);
        }
    }
}
