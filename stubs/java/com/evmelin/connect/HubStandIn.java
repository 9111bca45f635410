/*
 * A stand-in for Connect Hub, not Connect Hub. It speaks the Hub side of the engine protocol on
 * 127.0.0.1 over plain HTTP: one pairing key, signed sessions, long-polled request envelopes,
 * replies and backup uploads. Its console sends a typed request to the engine and prints the reply.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static com.evmelin.connect.ConnectProtocol.JSON;

/** Serves the Hub protocol for one pairing key and queues signed requests for the engine. */
public final class HubStandIn {
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", URL_SAFE = ALNUM + "_-";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> USER = Map.of("user", "console@hub", "name", "Hub console");

    private record Upload(long size, String sha256, Map<Integer, byte[]> parts) {}

    private final KeyPair keys = ConnectProtocol.newKeyPair();
    private final String pairingKey;
    private final Path backupDir;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, PublicKey> engines = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JsonNode>> pending = new ConcurrentHashMap<>();
    private final BlockingDeque<JsonNode> waiting = new LinkedBlockingDeque<>();
    private boolean pairingUsed;
    private volatile String lastEngine;
    private volatile Path lastBackup;

    public HubStandIn(int port, Path backupDir) throws Exception {
        this.backupDir = Files.createDirectories(backupDir);
        pairingKey = random(16, URL_SAFE) + "." + ConnectAgent.fingerprint(hubKey()).substring(0, 16);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String pairingKey() { return pairingKey; }
    public Path lastBackup() { return lastBackup; }

    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    private String hubKey() { return ConnectProtocol.publicKeyBase64(keys.getPublic()); }

    private static String random(int length, String alphabet) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    /** Queues a signed request for the last paired engine; the future gets its reply. */
    public CompletableFuture<JsonNode> send(String method, String path, String body, Map<String, String> actor) throws Exception {
        return enqueue(envelope(method, path, body, actor));
    }

    /** A signed envelope for the last paired engine, not queued. */
    public ObjectNode envelope(String method, String path, String body, Map<String, String> actor) throws Exception {
        ObjectNode envelope = JSON.createObjectNode().put("id", random(22, URL_SAFE)).put("engineId", lastEngine)
                .put("method", method).put("path", path);
        if (body != null) envelope.put("body", Base64.getUrlEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
        if (actor != null) envelope.set("actor", JSON.valueToTree(actor));
        envelope.put("expiresAt", System.currentTimeMillis() + 60_000);
        sign(envelope);
        return envelope;
    }

    /** Signs the envelope (again) with the Hub key. */
    String sign(ObjectNode envelope) throws Exception {
        String signature = ConnectProtocol.sign(keys.getPrivate(), ConnectProtocol.requestMessage(envelope));
        envelope.put("signature", signature);
        return signature;
    }

    public CompletableFuture<JsonNode> enqueue(ObjectNode envelope) {
        CompletableFuture<JsonNode> reply = new CompletableFuture<>();
        pending.put(envelope.path("id").asText(), reply);
        waiting.add(envelope);
        return reply;
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            Object out;
            try {
                out = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (Exception e) { out = 400; }
            if (out instanceof Integer status) { exchange.sendResponseHeaders(status, -1); return; }
            byte[] bytes = JSON.writeValueAsBytes(out);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {}
    }

    /** A JSON answer (200) or a bare status. */
    private Object answer(String method, String path, byte[] in, String auth) throws Exception {
        String route = method + " " + path;
        JsonNode body = "PUT".equals(method) ? JSON.missingNode() : JSON.readTree(in);
        String engineId = body.path("engineId").asText();
        switch (route) {
            case "POST /engine/v1/pair" -> {
                synchronized (this) {
                    // The Hub knows its key by the random part; the part after the '.' is the engine's to check.
                    String given = body.path("pairingKey").asText();
                    if (pairingUsed || !pairingKey.startsWith(given.substring(0, Math.max(0, given.lastIndexOf('.'))) + ".")) return 401;
                    PublicKey key = ConnectProtocol.publicKey(body.path("publicKey").asText());
                    pairingUsed = true;
                    String id = "eng_" + random(16, ALNUM);
                    engines.put(id, key);
                    lastEngine = id;
                    return JSON.createObjectNode().put("engineId", id).put("name", "Engine " + engines.size()).put("hubPublicKey", hubKey());
                }
            }
            case "POST /engine/v1/session" -> {
                if (!engines.containsKey(engineId)) return 401;
                String challenge = random(43, URL_SAFE);
                challenges.put(engineId, challenge);
                return JSON.createObjectNode().put("challenge", challenge);
            }
            case "POST /engine/v1/session/proof" -> {
                PublicKey key = engines.get(engineId);
                String challenge = challenges.remove(engineId);
                if (key == null || challenge == null || !challenge.equals(body.path("challenge").asText())
                        || !ConnectProtocol.verify(key, ConnectProtocol.sessionMessage(engineId, challenge), body.path("signature").asText())) return 401;
                String token = random(43, URL_SAFE);
                tokens.values().removeIf(engineId::equals); // a new session ends the engine's older ones
                tokens.put(token, engineId);
                return JSON.createObjectNode().put("token", token);
            }
            default -> {}
        }
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) return 401;
        switch (route) {
            case "GET /engine/v1/requests" -> {
                List<JsonNode> requests = new ArrayList<>();
                // A poll whose session has ended answers 401 and hands back any request it took.
                JsonNode first = null;
                for (long end = System.currentTimeMillis() + 15_000; first == null && System.currentTimeMillis() < end; ) {
                    first = waiting.poll(200, TimeUnit.MILLISECONDS);
                    if (!tokens.containsKey(auth.substring(7))) {
                        if (first != null) waiting.offerFirst(first);
                        return 401;
                    }
                }
                if (first == null) return 204;
                requests.add(first);
                waiting.drainTo(requests, 7);
                ObjectNode out = JSON.createObjectNode();
                out.putArray("requests").addAll(requests);
                return out;
            }
            case "POST /engine/v1/responses" -> {
                CompletableFuture<JsonNode> reply = pending.remove(body.path("id").asText());
                if (reply != null) reply.complete(body);
                return 204;
            }
            case "POST /engine/v1/backups" -> {
                String id = random(22, URL_SAFE);
                uploads.put(id, new Upload(body.path("size").asLong(), body.path("sha256").asText(), new ConcurrentHashMap<>()));
                return JSON.createObjectNode().put("id", id).put("partSize", 65536);
            }
            default -> {}
        }
        String[] segments = path.split("/"); // "", engine, v1, backups, id, n|finish
        Upload upload = segments.length == 6 && path.startsWith("/engine/v1/backups/") ? uploads.get(segments[4]) : null;
        if (upload == null) return 404;
        if ("PUT".equals(method) && segments[5].matches("\\d{1,6}")) {
            upload.parts().put(Integer.parseInt(segments[5]), in);
            return 204;
        }
        if (!route.endsWith("/finish") || !"POST".equals(method)) return 404;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int n = 0; upload.parts().containsKey(n); n++) joined.writeBytes(upload.parts().get(n));
        byte[] archive = joined.toByteArray();
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
        if (archive.length != upload.size() || !sha256.equals(upload.sha256())) return 400;
        uploads.remove(segments[4]);
        Path file = Files.write(backupDir.resolve(segments[4] + ".gz"), archive);
        lastBackup = file;
        System.out.println("Backup kept in " + file);
        return JSON.createObjectNode();
    }

    public static void main(String[] args) throws Exception {
        HubStandIn hub = new HubStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8480, Path.of("target/hub-backups"));
        System.out.println("Connect Hub stand-in on http://127.0.0.1:" + hub.port());
        System.out.println("Pairing key: " + hub.pairingKey() + "  (put it into the engine's settings file as pairingKey)");
        String help = "Type METHOD PATH [BODY]; system|forged|expired|other METHOD PATH; replay. End of input quits.";
        System.out.println(help);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ObjectNode last = null;
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            String kind = Set.of("system", "forged", "expired", "other", "replay").contains(words[0]) ? words[0] : "user";
            String[] request = ("user".equals(kind) ? line.trim() : words.length > 1 ? words[1] : "").split(" ", 3);
            ObjectNode envelope;
            if ("replay".equals(kind)) envelope = last;
            else if (request.length < 2) envelope = null;
            else {
                envelope = hub.envelope(request[0], request[1], request.length > 2 ? request[2] : null,
                        "system".equals(kind) ? Map.of("system", "console") : USER);
                if ("forged".equals(kind)) envelope.put("signature", ConnectProtocol.sign(ConnectProtocol.newKeyPair().getPrivate(), ConnectProtocol.requestMessage(envelope)));
                if ("expired".equals(kind)) envelope.put("expiresAt", System.currentTimeMillis() - 60_000);
                if ("other".equals(kind)) envelope.put("engineId", "eng_" + random(16, ALNUM));
                if ("expired".equals(kind) || "other".equals(kind)) hub.sign(envelope);
            }
            if (envelope == null) { if (!line.isBlank()) System.out.println(help); continue; }
            last = envelope;
            String sent = envelope.path("method").asText() + " " + envelope.path("path").asText();
            hub.enqueue(envelope).thenAccept(reply -> System.out.println(sent + " -> " + reply.path("status").asInt() + " "
                    + reply.path("contentType").asText() + "\n" + new String(Base64.getDecoder().decode(reply.path("body").asText("")), StandardCharsets.UTF_8)));
        }
        hub.close();
    }
}
