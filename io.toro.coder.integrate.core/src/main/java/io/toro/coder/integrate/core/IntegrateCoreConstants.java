/*
 * Holds the plug-in identifier string for this bundle's code.
 */
package io.toro.coder.integrate.core;

public interface IntegrateCoreConstants {
    String ID_PLUGIN = "io.toro.coder.integrate.core";
}
