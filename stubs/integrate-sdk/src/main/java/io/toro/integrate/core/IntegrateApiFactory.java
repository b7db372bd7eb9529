/*
 * Stand-in for the integration server's Java client SDK, written for this project: only the members the
 * plug-in calls. The session API logs in to the instance for real (POST esbapi/login); close logs out
 * (POST esbapi/logout) and calls the logout callback once.
 */
package io.toro.integrate.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.integrate.core.auth.Session;
import io.toro.integrate.core.auth.SessionApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

public class IntegrateApiFactory implements AutoCloseable {

    public static class Builder {

        private URI instanceUrl;
        private String username;
        private String password;
        private IntegrateApiDecorator decorator = api -> api;
        private Runnable logoutCallback = () -> {};

        public Builder instanceUrl(URI instanceUrl) {
            this.instanceUrl = instanceUrl;
            return this;
        }

        public Builder usernameAndPassword(String username, String password) {
            this.username = username;
            this.password = password;
            return this;
        }

        public Builder decorator(IntegrateApiDecorator decorator) {
            this.decorator = decorator;
            return this;
        }

        public Builder logoutCallback(Runnable logoutCallback) {
            this.logoutCallback = logoutCallback;
            return this;
        }

        public IntegrateApiFactory build() {
            return new IntegrateApiFactory(this);
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Builder settings;
    private final HttpClient http = HttpClient.newHttpClient();
    private final SessionApi sessionApi;
    private volatile Session session;
    private volatile boolean available = true;

    private IntegrateApiFactory(Builder settings) {
        this.settings = settings;
        this.sessionApi = settings.decorator.decorate(this::login);
    }

    public static Builder builder() {
        return new Builder();
    }

    public SessionApi getSessionApi() {
        return sessionApi;
    }

    public boolean available() {
        return available;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!available) {
                return;
            }
            available = false;
        }
        if (session != null) {
            try {
                post("logout", "", session.id());
            } catch (RuntimeException e) {
                // the session is gone either way
            }
        }
        settings.logoutCallback.run();
    }

    private Session login() {
        try {
            String body = MAPPER.writeValueAsString(Map.of("username", settings.username, "password", settings.password));
            HttpResponse<String> response = post("login", body, null);
            if (response.statusCode() == 401) {
                throw new AuthenticationException("Invalid user name or password for " + settings.username);
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Login failed with HTTP status " + response.statusCode());
            }
            session = new Session(MAPPER.readTree(response.body()).get("id").asText());
            return session;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private HttpResponse<String> post(String path, String body, String token) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.instanceUrl + "/esbapi/" + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("x-auth-token", token);
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
