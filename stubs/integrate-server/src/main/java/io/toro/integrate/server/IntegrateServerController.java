/*
 * Stand-in for the integration server, written for this project: login and logout hand out and end
 * session tokens; every other request under /esbapi needs a valid x-auth-token and reads or changes a
 * document kept in memory under its path, and each change is published to the events topic.
 */
package io.toro.integrate.server;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IntegrateServerController {

    static final String EVENTS_TOPIC = "/topic/io/toro/integrate/events";

    private static class Document {
        final byte[] content;
        final String contentType;

        Document(byte[] content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }
    }

    private final Environment environment;
    private final SimpMessagingTemplate messagingTemplate;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Document> documents = new ConcurrentHashMap<>();

    public IntegrateServerController(Environment environment, @Lazy SimpMessagingTemplate messagingTemplate) {
        this.environment = environment;
        this.messagingTemplate = messagingTemplate;
    }

    public boolean isValidToken(String token) {
        return token != null && sessions.containsKey(token);
    }

    @PostMapping("/esbapi/login")
    public ResponseEntity<Map<String, String>> login(@RequestBody Map<String, String> credentials) {
        String username = credentials.get("username");
        String password = environment.getProperty("integrate.users." + username);
        if (password == null || !Objects.equals(password, credentials.get("password"))) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, username);
        return ResponseEntity.ok(Map.of("id", token));
    }

    @PostMapping("/esbapi/logout")
    public ResponseEntity<Void> logout(@RequestHeader(name = "x-auth-token", required = false) String token) {
        if (!isValidToken(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        sessions.remove(token);
        return ResponseEntity.ok().build();
    }

    @RequestMapping("/esbapi/**")
    public ResponseEntity<byte[]> document(HttpServletRequest request, HttpMethod method,
            @RequestHeader(name = "x-auth-token", required = false) String token,
            @RequestBody(required = false) byte[] body) {
        if (!isValidToken(token)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        String path = request.getRequestURI();
        if (method == HttpMethod.GET) {
            Document document = documents.get(path);
            if (document == null) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok().header("Content-Type", document.contentType).body(document.content);
        }
        if (method == HttpMethod.DELETE) {
            if (documents.remove(path) == null) {
                return ResponseEntity.notFound().build();
            }
        } else if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            String contentType = request.getContentType() == null ? "application/octet-stream" : request.getContentType();
            documents.put(path, new Document(body == null ? new byte[0] : body, contentType));
        } else {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build();
        }
        messagingTemplate.convertAndSend(EVENTS_TOPIC, Map.of("type", "DOCUMENT_" + method.name(), "path", path));
        return method == HttpMethod.DELETE ? ResponseEntity.noContent().build() : ResponseEntity.ok().build();
    }

    @MessageMapping("/debug/ping")
    public void ping(String message) {
        // keeps the session alive; nothing to answer
    }
}
