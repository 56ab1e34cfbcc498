package com.amazon.alexa.vsk.clientlib;

import android.os.SystemClock;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Alexa service in the tests, on a loopback port of its own: it records each event and answers
 * 200, or the statuses a test lines up for that event's name. A 401 or 403 means the service
 * rejected the token, so the account service (the LWA stand-in) revokes it.
 */
final class AlexaServer {
    static final class Event {
        final String name;
        final String token;
        final JSONObject body;
        /** The device clock's time when it arrived. */
        final long receivedAt;

        Event(String authorization, JSONObject body) throws JSONException {
            this.name = body.getJSONObject("event").getJSONObject("header").getString("name");
            this.token = authorization.replaceFirst("^Bearer ", "");
            this.body = body;
            this.receivedAt = SystemClock.uptimeMillis();
        }
    }

    private final HttpServer server;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Deque<Integer>> answers = new HashMap<>();

    AlexaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next events of that name get these statuses, one each. */
    synchronized void answer(String eventName, Integer... statuses) {
        answers.computeIfAbsent(eventName, name -> new ArrayDeque<>()).addAll(Arrays.asList(statuses));
    }

    synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            Event event = new Event(exchange.getRequestHeaders().getFirst("Authorization"),
                    new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                events.add(event);
                Integer answer = answers.getOrDefault(event.name, new ArrayDeque<>()).poll();
                status = answer != null ? answer : 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        if (status == 401 || status == 403) {
            AuthorizationManager.revokeToken();
        }
        byte[] body = ("{\"payload\":{\"description\":\"" + (status == 200 ? "OK" : "Error " + status) + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
