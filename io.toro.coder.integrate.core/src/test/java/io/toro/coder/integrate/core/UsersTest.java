/*
 * Checks the user manager: adding, replacing and removing users along with the kinds of change it
 * reports, no events for puts and removes that change nothing, encryption of stored passwords, and
 * keeping stored users that cannot be read. setUp clears the users before it adds the listener, so
 * each test starts with no events. The tests read events straight after each call without waiting,
 * so they expect the listener to be called before the call returns.
 */
package io.toro.coder.integrate.core;

import static io.toro.coder.integrate.core.TestSupport.context;
import static io.toro.coder.integrate.core.TestSupport.service;
import static io.toro.coder.integrate.core.TestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.coder.integrate.api.IntegrateUserChangedEvent;
import io.toro.coder.integrate.api.IntegrateUserDiff;
import io.toro.coder.integrate.api.IntegrateUserListener;
import io.toro.coder.integrate.api.IntegrateUserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

public class UsersTest {

    private PrefIntegrateUserManager users;
    private final List<IntegrateUserChangedEvent> events = new ArrayList<>();
    private final IntegrateUserListener listener = events::add;

    @Before
    public void setUp() {
        users = (PrefIntegrateUserManager) service(IntegrateUserManager.class);
        users.removeAll();
        users.addIntegrateUserListener(listener);
    }

    @After
    public void tearDown() {
        users.removeIntegrateUserListener(listener);
    }

    @Test
    public void putReplaceAndRemoveUsers() {
        users.putUser(user("admin", "first"));
        users.putAll(Arrays.asList(user("admin", "second"), user("developer", "dev")));
        assertEquals("second", users.getUserByName("admin").get().getPassword());
        // The second event comes from putAll, and its first change is admin modified to the
        // password "second".
        assertEquals("second", events.get(1).getChanges().get(0).getUser().getPassword());
        assertEquals(2, users.getUsers().size());

        users.replaceAll(Arrays.asList(user("ops", "ops")));
        assertEquals(Arrays.asList("ops"), users.getUsers().stream().map(u -> u.getName()).collect(Collectors.toList()));

        users.removeUser(user("ops", "ops"));
        assertTrue(users.getUsers().isEmpty());
        // Trace: put admin gives ADDED; putAll gives MODIFIED admin and ADDED developer;
        // replaceAll gives REMOVED admin, REMOVED developer and ADDED ops; removeUser gives
        // REMOVED ops.
        assertEquals(Arrays.asList(IntegrateUserDiff.Kind.ADDED, IntegrateUserDiff.Kind.MODIFIED,
                IntegrateUserDiff.Kind.ADDED, IntegrateUserDiff.Kind.REMOVED, IntegrateUserDiff.Kind.REMOVED,
                IntegrateUserDiff.Kind.ADDED, IntegrateUserDiff.Kind.REMOVED), kinds());
    }

    @Test
    public void unchangedPutsAndUnknownRemovesTellNobody() {
        users.putUser(user("admin", "secret"));
        // The same name and password again is not a change, and removing an unknown user or
        // putting an empty list reports nothing, leaving only the first ADDED.
        users.putUser(user("admin", "secret"));
        users.removeUser(user("nobody", "x"));
        users.putAll(new ArrayList<>());
        assertEquals(Arrays.asList(IntegrateUserDiff.Kind.ADDED), kinds());
    }

    @Test
    public void passwordsAreStoredEncrypted() {
        users.putUser(user("admin", "clear-text-password"));
        // Reads the raw preference value that the manager writes; the name appears as it is, but
        // the password must not.
        String stored = InstanceScope.INSTANCE.getNode(IntegrateCoreConstants.ID_PLUGIN)
                .get(PrefIntegrateUserManager.INTEGRATE_USERS_PREF, "");
        assertTrue(stored.contains("admin"));
        assertFalse(stored.contains("clear-text-password"));
    }

    @Test
    public void unreadableStoredUsersAreNotOverwritten() throws Exception {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(IntegrateCoreConstants.ID_PLUGIN);
        // A password that was never encrypted cannot be read back, which makes the stored list
        // unreadable.
        String unreadable = "[{\"name\":\"admin\",\"password\":\"not encrypted\"}]";
        prefs.put(PrefIntegrateUserManager.INTEGRATE_USERS_PREF, unreadable);
        ServiceComponentRuntime scr = service(ServiceComponentRuntime.class);
        ComponentDescriptionDTO component = scr.getComponentDescriptionDTO(context().getBundle(),
                PrefIntegrateUserManager.class.getName());
        // Disabling and enabling the component makes it read the preference again, and getValue
        // waits for each step to finish.
        scr.disableComponent(component).getValue();
        scr.enableComponent(component).getValue();
        ((PrefIntegrateUserManager) service(IntegrateUserManager.class)).putUser(user("ops", "ops"));
        assertEquals(unreadable, prefs.get(PrefIntegrateUserManager.INTEGRATE_USERS_PREF + ".unreadable", ""));
    }

    private List<IntegrateUserDiff.Kind> kinds() {
        // Flattens the changes of all events in the order they arrived.
        return events.stream().flatMap(e -> e.getChanges().stream()).map(IntegrateUserDiff::getKind)
                .collect(Collectors.toList());
    }
}
