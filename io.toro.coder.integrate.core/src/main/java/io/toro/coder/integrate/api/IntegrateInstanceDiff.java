/*
 * Pairs a change kind with one instance; the private constructor leaves the static factories, one
 * per kind, as the only way to build a diff.
 */
package io.toro.coder.integrate.api;

/**
 * One change to the stored Integrate instances. The instance is the new state where there is one, the
 * removed instance otherwise.
 */
public class IntegrateInstanceDiff {

    public enum Kind {
        ADDED, REMOVED, MODIFIED, CONNECTION_CHANGED, CHANGED_USER
    }

    private final Kind kind;
    private final IntegrateInstance instance;

    private IntegrateInstanceDiff(Kind kind, IntegrateInstance instance) {
        this.kind = kind;
        this.instance = instance;
    }

    public static IntegrateInstanceDiff added(IntegrateInstance instance) {
        return new IntegrateInstanceDiff(Kind.ADDED, instance);
    }

    public static IntegrateInstanceDiff removed(IntegrateInstance instance) {
        return new IntegrateInstanceDiff(Kind.REMOVED, instance);
    }

    /**
     * The diff holds the instance after the change, so getInstance on a MODIFIED diff returns
     * newInstance.
     */
    public static IntegrateInstanceDiff modified(IntegrateInstance oldInstance, IntegrateInstance newInstance) {
        return new IntegrateInstanceDiff(Kind.MODIFIED, newInstance);
    }

    public static IntegrateInstanceDiff connectionChanged(IntegrateInstance oldInstance, IntegrateInstance newInstance) {
        // As with modified, the diff holds newInstance, whose isConnected tells whether the change
        // was a connect or a disconnect.
        return new IntegrateInstanceDiff(Kind.CONNECTION_CHANGED, newInstance);
    }

    public static IntegrateInstanceDiff changedUser(IntegrateInstance instance) {
        return new IntegrateInstanceDiff(Kind.CHANGED_USER, instance);
    }

    public Kind getKind() {
        return kind;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }
}
