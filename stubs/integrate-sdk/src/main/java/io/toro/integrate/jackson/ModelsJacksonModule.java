/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls.
 */
package io.toro.integrate.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module for the SDK's models; they are plain beans here, so it adds nothing of its own.
 */
public class ModelsJacksonModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public ModelsJacksonModule() {
        super("ModelsJacksonModule");
    }
}
