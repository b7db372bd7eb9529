/*
 * Carries the user diffs produced by one change to the stored users, returned as given.
 */
package io.toro.coder.integrate.api;

import java.util.List;

public class IntegrateUserChangedEvent {

    private final List<IntegrateUserDiff> changes;

    public IntegrateUserChangedEvent(List<IntegrateUserDiff> changes) {
        this.changes = changes;
    }

    public List<IntegrateUserDiff> getChanges() {
        return changes;
    }
}
