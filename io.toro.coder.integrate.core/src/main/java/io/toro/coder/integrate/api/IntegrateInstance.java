/*
 * Holds the settings and connection state of one Integrate instance as a mutable bean; its copy
 * constructor gives snapshots that later setter calls on the original don't reach.
 */
package io.toro.coder.integrate.api;

import java.util.Objects;

/**
 * An Integrate instance: its name, its address (host or host:port), whether it is reached over TLS,
 * whether it is connected and whether it should be connected again when the connection is lost.
 */
public class IntegrateInstance {

    private String name;
    private String address;
    private boolean secured;
    private boolean connected;
    private boolean autoReconnect;

    public IntegrateInstance() {
    }

    /**
     * Copies the five fields one by one; all are strings or primitives, so the copy shares nothing
     * mutable with other. Passing null throws NullPointerException.
     */
    public IntegrateInstance(IntegrateInstance other) {
        this.name = other.name;
        this.address = other.address;
        this.secured = other.secured;
        this.connected = other.connected;
        this.autoReconnect = other.autoReconnect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntegrateInstance)) {
            return false;
        }
        IntegrateInstance other = (IntegrateInstance) obj;
        // Compares all five fields, connected and autoReconnect included, so the same instance
        // before and after a connect compares unequal; Objects.equals lets name and address be
        // null.
        return Objects.equals(name, other.name) && Objects.equals(address, other.address) && secured == other.secured
                && connected == other.connected && autoReconnect == other.autoReconnect;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so the hash changes whenever a setter changes one
        // of them.
        return Objects.hash(name, address, secured, connected, autoReconnect);
    }
}
