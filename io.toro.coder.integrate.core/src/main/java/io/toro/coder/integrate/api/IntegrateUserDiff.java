/*
 * Pairs a change kind with the user it concerns; the private constructor leaves the three static
 * factories, one per kind, as the only way to build a diff.
 */
package io.toro.coder.integrate.api;

/**
 * One change to the stored Integrate users.
 */
public class IntegrateUserDiff {

    public enum Kind {
        ADDED, REMOVED, MODIFIED
    }

    private final Kind kind;
    private final IntegrateUser user;

    private IntegrateUserDiff(Kind kind, IntegrateUser user) {
        this.kind = kind;
        this.user = user;
    }

    public static IntegrateUserDiff added(IntegrateUser user) {
        return new IntegrateUserDiff(Kind.ADDED, user);
    }

    public static IntegrateUserDiff removed(IntegrateUser user) {
        return new IntegrateUserDiff(Kind.REMOVED, user);
    }

    public static IntegrateUserDiff modified(IntegrateUser user) {
        return new IntegrateUserDiff(Kind.MODIFIED, user);
    }

    public Kind getKind() {
        return kind;
    }

    public IntegrateUser getUser() {
        return user;
    }
}
