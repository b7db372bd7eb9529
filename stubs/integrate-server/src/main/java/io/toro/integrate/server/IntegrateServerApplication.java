/*
 * Stand-in for the integration server, written for this project: logs users in from its own settings,
 * keeps documents in memory and publishes an event on every change over STOMP.
 */
package io.toro.integrate.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class IntegrateServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(IntegrateServerApplication.class, args);
    }
}
