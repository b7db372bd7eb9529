/*
 * Wraps the diffs of one update and answers queries by kind: each getter filters the diff list and
 * copies the matching instances. getConnected and getDisconnected split the CONNECTION_CHANGED
 * diffs by the connected flag of the diff's instance, which is the state after the change.
 */
package io.toro.coder.integrate.api;

import io.toro.coder.integrate.api.IntegrateInstanceDiff.Kind;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The changes made by one update of the stored Integrate instances, each list holding copies of the
 * instances concerned.
 */
public class IntegrateInstanceChangedEvent {

    private final List<IntegrateInstanceDiff> diffs;

    public IntegrateInstanceChangedEvent(List<IntegrateInstanceDiff> diffs) {
        this.diffs = diffs;
    }

    public List<IntegrateInstance> getAdded() {
        return instances(d -> d.getKind() == Kind.ADDED);
    }

    public List<IntegrateInstance> getRemoved() {
        return instances(d -> d.getKind() == Kind.REMOVED);
    }

    public List<IntegrateInstance> getModified() {
        return instances(d -> d.getKind() == Kind.MODIFIED);
    }

    public List<IntegrateInstance> getChangedUser() {
        return instances(d -> d.getKind() == Kind.CHANGED_USER);
    }

    public List<IntegrateInstance> getConnectionChanged() {
        return instances(d -> d.getKind() == Kind.CONNECTION_CHANGED);
    }

    public List<IntegrateInstance> getConnected() {
        return instances(d -> d.getKind() == Kind.CONNECTION_CHANGED && d.getInstance().isConnected());
    }

    public List<IntegrateInstance> getDisconnected() {
        return instances(d -> d.getKind() == Kind.CONNECTION_CHANGED && !d.getInstance().isConnected());
    }

    private List<IntegrateInstance> instances(Predicate<IntegrateInstanceDiff> filter) {
        // Copies each matched instance through the copy constructor, so listeners can change the
        // returned objects without touching the diff; the list keeps the order of the diffs and is
        // empty when nothing matches.
        return diffs.stream().filter(filter).map(d -> new IntegrateInstance(d.getInstance())).collect(Collectors.toList());
    }
}
