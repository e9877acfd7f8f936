/*
 * Stand-in for the VPN provider's account API (https://vpn.provider.example/v1/activate, status,
 * renew, unlink), a small working replacement started on this machine by the start and the tests.
 * It keeps issued access codes and the devices bound to them in memory: activate binds a code to a
 * device token and assigns a slot, status/renew/unlink act on the bound account by token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ProviderApi implements HttpHandler {
    private static final int TRIES = 5;

    private static final class Code {
        String kind, token;
        long days, deadline;
        boolean suspended;
    }

    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, Deque<Long>> misses = new HashMap<>();
    private final String support, serverKey = key(), psk = key();
    private int slot = 3, clients;

    public ProviderApi(String support) {
        this.support = support;
    }

    private static String key() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Issues a code of the given kind (trial, custom or unlimited) for days of access, 0 for no end. */
    public synchronized ProviderApi issue(String code, String kind, long days) {
        Code entry = new Code();
        entry.kind = kind;
        entry.days = days;
        entry.deadline = Long.MAX_VALUE;
        codes.put(code, entry);
        return this;
    }

    public synchronized ProviderApi expire(String code) {
        codes.get(code).deadline = now() - 1L;
        return this;
    }

    public synchronized ProviderApi suspend(String code) {
        codes.get(code).suspended = true;
        return this;
    }

    /** Sets the state of every account bound with this code, as the provider's staff would. */
    public synchronized ProviderApi state(String code, String state) throws Exception {
        for (JSONObject account : accounts.values())
            if (code.equals(account.optString("code"))) account.put("state", state);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String endpoint = exchange.getRequestURI().getPath().replaceFirst("^/v1/", "");
            JSONObject reply;
            synchronized (this) {
                reply = answer(endpoint, request);
            }
            status = reply.optInt("status", 200);
            reply.remove("status");
            body = reply.toString();
        } catch (Exception e) {
            status = 400;
            body = "{}";
        }
        Http.send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String endpoint, JSONObject request) throws Exception {
        String token = request.getString("token");
        if (endpoint.equals("activate")) return activate(token, request.getString("code"));
        JSONObject account = accounts.get(token);
        if (account == null || !Set.of("status", "renew", "unlink").contains(endpoint))
            return new JSONObject().put("status", account == null ? 401 : 404);
        if (endpoint.equals("unlink")) {
            accounts.remove(token);
            return new JSONObject();
        }
        if (endpoint.equals("renew")) account.put("requested", true);
        if (account.getLong("until") != 0L && account.getLong("until") <= now()) account.put("state", "expired");
        return reply(account);
    }

    private JSONObject reply(JSONObject account) throws Exception {
        JSONObject reply = new JSONObject(account.toString()).put("now", now());
        reply.remove("code");
        return reply;
    }

    private JSONObject activate(String token, String value) throws Exception {
        Deque<Long> tries = misses.computeIfAbsent(token, key -> new ArrayDeque<>());
        while (!tries.isEmpty() && tries.peekFirst() < now() - 60L) tries.removeFirst();
        if (tries.size() >= TRIES) return new JSONObject().put("status", 429);
        Code code = codes.get(value);
        if (code == null) {
            tries.addLast(now());
            return new JSONObject().put("status", 400);
        }
        if (code.suspended) return new JSONObject().put("status", 403).put("error", "Доступ приостановлен");
        if (code.token != null && !code.token.equals(token)) return new JSONObject().put("status", 409);
        if (code.deadline <= now()) return new JSONObject().put("status", 410);
        if (code.token == null) {
            if (slot > 254) return new JSONObject().put("status", 503);
            code.token = token;
            accounts.put(token, new JSONObject().put("id", String.format("RSL-%06d", ++clients))
                    .put("code", value).put("state", code.kind).put("kind", code.kind)
                    .put("until", code.days == 0L ? 0L : now() + code.days * 86400L)
                    .put("support", support).put("requested", false).put("slot", slot++)
                    .put("serverKey", serverKey).put("psk", psk));
        }
        return reply(accounts.get(token));
    }
}
