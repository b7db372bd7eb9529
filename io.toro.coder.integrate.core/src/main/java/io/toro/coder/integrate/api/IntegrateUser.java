/*
 * Mutable bean holding a user's name and password, with a copy constructor for snapshots.
 */
package io.toro.coder.integrate.api;

import java.util.Objects;

/**
 * A user that logs in to Integrate instances.
 */
public class IntegrateUser {

    private String name;
    private String password;

    public IntegrateUser() {
    }

    /**
     * Copies both strings; passing null throws NullPointerException.
     */
    public IntegrateUser(IntegrateUser other) {
        this.name = other.name;
        this.password = other.password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntegrateUser)) {
            return false;
        }
        IntegrateUser other = (IntegrateUser) obj;
        // Two users are equal only when both name and password match, so a password change makes
        // them unequal; either field may be null.
        return Objects.equals(name, other.name) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, password);
    }
}
