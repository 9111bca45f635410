/*
 * A stand-in for the engine, not the engine: a plain HTTPS server on 127.0.0.1 that serves the parts
 * of the engine's REST API that the extension calls, from one store seeded from stubs/, and that hosts
 * ConnectExtension as the engine would, with a small console.
 */
package com.evmelin.connect;

import static com.evmelin.connect.ConnectProtocol.JSON;
import static com.evmelin.connect.ConnectProtocol.items;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves the engine's REST API under /api from one store of JSON documents, and hosts the extension. */
public final class EngineStandIn {
    private static final String VERSION = "4.5.2", JSON_TYPE = "application/json";
    private static final String STATUSES = "/channels/statuses", PRUNER = "/extensions/datapruner/status";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern CONTROL = Pattern.compile("/channels/([^/_][^/]*)/(connector/\\d+/)?_(start|stop|pause|resume)");
    private static final Pattern PASSWORD = Pattern.compile("/users/([^/]+)/password");
    private static final Map<String, String> STATES = Map.of("start", "STARTED", "stop", "STOPPED", "pause", "PAUSED", "resume", "STARTED");
    private static final Reply NO_CONTENT = new Reply(204, null, null);

    private record Reply(int status, String type, String body) {}

    private final TreeMap<String, String> store = new TreeMap<>();
    private final Map<String, String> passwords = new HashMap<>(Map.of("1", "admin"));
    private final Set<String> sessions = new HashSet<>();
    private final String configuration;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    public EngineStandIn(int port, Path keystore) throws Exception {
        if (!Files.exists(keystore)) makeKeystore(keystore);
        for (Map.Entry<String, JsonNode> seed : JSON.readTree(Path.of("stubs/engine-data.json").toFile()).properties()) {
            store.put(seed.getKey(), JSON.writeValueAsString(seed.getValue()));
        }
        configuration = Files.readString(Path.of("stubs/engine-configuration.xml"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, STORE_PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api", this::exchange);
        server.setExecutor(threads);
        server.start();
    }

    private static void makeKeystore(Path keystore) throws Exception {
        Path parent = keystore.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "engine", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The JSON text stored at a path, or null. */
    public synchronized String doc(String path) { return store.get(path); }

    public synchronized void put(String path, String json) { store.put(path, json); }

    private void exchange(HttpExchange x) {
        Reply r;
        try {
            try {
                String method = x.getRequestMethod(), path = x.getRequestURI().getPath().substring("/api".length());
                String query = x.getRequestURI().getRawQuery(), body = new String(x.getRequestBody().readAllBytes(), UTF_8);
                String session = session(x);
                synchronized (this) {
                    if ("POST".equals(method) && "/users/_login".equals(path)) r = login(body, x);
                    else if (session == null || !sessions.contains(session)) r = error(401, "sign in first");
                    else if ("POST".equals(method) && "/users/_logout".equals(path)) {
                        sessions.remove(session);
                        r = NO_CONTENT;
                    }
                    else r = route(method, path, query == null ? "" : query, body, x.getRequestHeaders().getFirst("Content-Type"));
                }
            } catch (NoSuchElementException e) {
                r = error(404, "not found: " + e.getMessage());
            } catch (Exception e) {
                r = error(400, "bad request (" + e.getClass().getSimpleName() + ")");
            }
            byte[] bytes = r.body() == null ? new byte[0] : r.body().getBytes(UTF_8);
            if (r.type() != null) x.getResponseHeaders().set("Content-Type", r.type());
            x.sendResponseHeaders(r.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
        } catch (Exception ignored) {
            // the client went away
        } finally {
            x.close();
        }
    }

    private static String session(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) return cookie.trim().substring("JSESSIONID=".length());
            }
        }
        return null;
    }

    private Reply login(String form, HttpExchange x) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        for (String key : children("/users")) {
            JsonNode user = JSON.readTree(store.get(key)).path("user");
            String id = key.substring("/users/".length());
            if (user.path("username").asText().equals(fields.get("username")) && passwords.containsKey(id)
                    && passwords.get(id).equals(fields.get("password"))) {
                byte[] random = new byte[18];
                new SecureRandom().nextBytes(random);
                String token = HexFormat.of().formatHex(random);
                sessions.add(token);
                x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/api");
                return ok("{\"loginStatus\":{\"status\":\"SUCCESS\"}}");
            }
        }
        return error(401, "wrong username or password");
    }

    private Reply route(String method, String path, String query, String body, String type) throws Exception {
        switch (method) {
            case "GET":
                if ("/server/configuration".equals(path)) return new Reply(200, "application/xml", configuration);
                if (store.containsKey(path)) return ok(store.get(path));
                List<String> kids = children(path);
                if (kids.isEmpty() && path.lastIndexOf('/') == 0 && path.length() > 1) return ok("{\"list\":{}}");
                if (kids.isEmpty()) throw new NoSuchElementException(path);
                ArrayNode list = JSON.createArrayNode();
                String root = null;
                for (String kid : kids) {
                    Map.Entry<String, JsonNode> inner = JSON.readTree(store.get(kid)).properties().iterator().next();
                    root = inner.getKey();
                    list.add(inner.getValue());
                }
                ObjectNode answer = JSON.createObjectNode();
                answer.putObject("list").set(root, list);
                return ok(answer.toString());
            case "PUT":
                Matcher password = PASSWORD.matcher(path);
                if (password.matches()) {
                    read("/users/" + password.group(1));
                    passwords.put(password.group(1), body);
                    return NO_CONTENT;
                }
                JsonNode doc = JSON.readTree(body);
                if (!doc.isObject()) return error(400, "a JSON object is expected");
                // The engine drops a dependency list with a loop without saying so.
                if (!"/server/channelDependencies".equals(path) || !loop(doc)) store.put(path, doc.toString());
                return ok("true");
            case "DELETE":
                if (store.remove(path) == null) throw new NoSuchElementException(path);
                return NO_CONTENT;
            case "POST":
                return path.substring(path.lastIndexOf('/') + 1).startsWith("_") ? control(path, query, body, type) : create(path, body);
            default:
                return error(400, "unsupported method " + method);
        }
    }

    /** A creation in the collection at path: the id names the child (the next number when absent). */
    private Reply create(String path, String body) throws Exception {
        JsonNode doc = JSON.readTree(body);
        if (!doc.isObject() || doc.size() != 1 || !doc.elements().next().isObject()) return error(400, "one object under one root key is expected");
        ObjectNode item = (ObjectNode) doc.elements().next();
        if (item.path("id").asText().isEmpty()) {
            int next = 1;
            for (String kid : children(path)) {
                try { next = Math.max(next, Integer.parseInt(kid.substring(path.length() + 1)) + 1); } catch (NumberFormatException ignored) {}
            }
            item.put("id", next);
        }
        String key = path + "/" + item.path("id").asText();
        if (store.containsKey(key)) return error(400, "it already exists");
        store.put(key, doc.toString());
        return new Reply(201, null, null);
    }

    private Reply control(String path, String query, String body, String type) throws Exception {
        Matcher m = CONTROL.matcher(path);
        if (m.matches()) {
            ObjectNode statuses = read(STATUSES);
            JsonNode channel = items(statuses.path("list").path("dashboardStatus")).stream()
                    .filter(s -> m.group(1).equals(s.path("channelId").asText())).findFirst()
                    .orElseThrow(() -> new NoSuchElementException("channel " + m.group(1)));
            if (m.group(2) == null) ((ObjectNode) channel).put("state", STATES.get(m.group(3)));
            store.put(STATUSES, statuses.toString());
            return NO_CONTENT;
        }
        switch (path) {
            case "/channels/_clearAllStatistics":
                ObjectNode statuses = read(STATUSES);
                for (JsonNode status : items(statuses.path("list").path("dashboardStatus"))) {
                    if (!status.path("statistics").isObject()) continue;
                    ObjectNode statistics = (ObjectNode) status.get("statistics");
                    List<String> names = new ArrayList<>(statistics.propertyNames());
                    for (String name : names) statistics.put(name, 0);
                }
                store.put(STATUSES, statuses.toString());
                return NO_CONTENT;
            case "/server/_testEmail":
                JsonNode saved = read("/server/settings").path("serverSettings"), test = JSON.readTree(body);
                boolean same = saved.path("smtpHost").asText().equals(test.path("host").asText())
                        && saved.path("smtpUsername").asText().equals(test.path("username").asText())
                        && saved.path("smtpPassword").asText().equals(test.path("password").asText());
                String to = test.path("toAddress").asText();
                ObjectNode result = JSON.createObjectNode();
                result.putObject("connectionTestResponse").put("type", same ? "SUCCESS" : "FAILURE")
                        .put("message", same ? "Sent a test email to " + to : "Could not send a test email to " + to + ": the SMTP server refused the sign-in");
                return ok(result.toString());
            case "/extensions/datapruner/_start":
            case "/extensions/datapruner/_stop":
                ObjectNode pruner = read(PRUNER), state = (ObjectNode) pruner.path("dataPrunerStatus");
                boolean start = path.endsWith("_start");
                state.put("running", start).put("currentState", start ? "Pruning" : "Idle");
                if (start) state.put("startTime", System.currentTimeMillis()).putNull("endTime");
                else state.put("endTime", System.currentTimeMillis());
                store.put(PRUNER, pruner.toString());
                return start ? ok(pruner.toString()) : NO_CONTENT;
            case "/channelgroups/_bulkUpdate":
                return bulkUpdate(query, body, type);
            default:
                return NO_CONTENT;
        }
    }

    /** The engine's group bulk update; with override=false it keeps everything when a revision moved on. */
    private Reply bulkUpdate(String query, String body, String type) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) return error(400, "a multipart body is expected");
        Map<String, JsonNode> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            String[] headersAndBody = part.split("\r?\n\r?\n", 2);
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(headersAndBody[0]);
            if (headersAndBody.length == 2 && name.find()) parts.put(name.group(1), JSON.readTree(headersAndBody[1]));
        }
        List<JsonNode> groups = items(parts.getOrDefault("channelGroups", JSON.missingNode()).path("set").path("channelGroup"));
        boolean override = query.contains("override=true");
        for (JsonNode group : groups) {
            if (!group.isObject() || group.path("id").asText().isEmpty()) return error(400, "each group needs an id");
            String old = store.get("/channelgroups/" + group.path("id").asText());
            if (!override && old != null && JSON.readTree(old).path("channelGroup").path("revision").asInt() != group.path("revision").asInt()) return ok("false");
        }
        for (JsonNode group : groups) {
            String key = "/channelgroups/" + group.path("id").asText(), old = store.get(key);
            ObjectNode kept = JSON.createObjectNode().put("@version", VERSION);
            kept.setAll((ObjectNode) group);
            kept.put("revision", old == null ? 1 : JSON.readTree(old).path("channelGroup").path("revision").asInt() + 1);
            kept.putObject("lastModified").put("time", System.currentTimeMillis()).put("timezone", "UTC");
            store.put(key, JSON.createObjectNode().set("channelGroup", kept).toString());
        }
        for (JsonNode id : items(parts.getOrDefault("removedChannelGroupIds", JSON.missingNode()).path("set").path("string"))) {
            store.remove("/channelgroups/" + id.asText());
        }
        return ok("true");
    }

    /** True when the dependent -> dependency edges form a cycle. */
    private static boolean loop(JsonNode doc) {
        Map<String, Set<String>> edges = new HashMap<>();
        for (JsonNode d : items(doc.path("set").path("channelDependency"))) {
            edges.computeIfAbsent(d.path("dependentId").asText(), k -> new HashSet<>()).add(d.path("dependencyId").asText());
        }
        Set<String> done = new HashSet<>();
        for (String start : edges.keySet()) {
            if (cycle(start, edges, new HashSet<>(), done)) return true;
        }
        return false;
    }

    private static boolean cycle(String node, Map<String, Set<String>> edges, Set<String> path, Set<String> done) {
        if (path.contains(node)) return true;
        if (!done.add(node)) return false;
        path.add(node);
        for (String next : edges.getOrDefault(node, Set.of())) {
            if (cycle(next, edges, path, done)) return true;
        }
        path.remove(node);
        return false;
    }

    /** The stored paths one segment below path. */
    private List<String> children(String path) {
        List<String> kids = new ArrayList<>();
        for (String key : store.subMap(path + "/", path + "0").keySet()) {
            if (key.indexOf('/', path.length() + 1) < 0) kids.add(key);
        }
        return kids;
    }

    private ObjectNode read(String path) throws Exception {
        String text = store.get(path);
        if (text == null) throw new NoSuchElementException(path);
        return (ObjectNode) JSON.readTree(text);
    }

    private static Reply ok(String json) { return new Reply(200, JSON_TYPE, json); }

    private static Reply error(int status, String message) {
        return new Reply(status, JSON_TYPE, JSON.createObjectNode().put("error", message).toString());
    }

    public static void main(String[] args) throws Exception {
        Path settings = Path.of(args.length > 0 ? args[0] : "target/connect.properties");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8444;
        if (!Files.exists(settings)) {
            Path parent = settings.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.copy(Path.of("stubs/connect.example.properties"), settings);
        }
        EngineStandIn engine = new EngineStandIn(port, Path.of("target/engine.p12"));
        String help = "commands: status, stop, start, restart, quit";
        System.out.println("Engine stand-in at https://127.0.0.1:" + engine.port() + "/api (settings " + settings + "); " + help);
        ConnectExtension extension = new ConnectExtension(settings);
        extension.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = console.readLine()) != null && !"quit".equals(line.trim()); ) {
            String command = line.trim();
            ConnectAgent agent = ConnectAgent.current();
            if (command.isEmpty()) continue;
            if (agent == null) { System.out.println("no agent is registered"); continue; }
            switch (command) {
                case "status" -> System.out.println("status: " + agent.status() + "\nhealthy: " + agent.healthy()
                        + "\nlast contact: " + (agent.lastContact() == 0 ? "never" : Instant.ofEpochMilli(agent.lastContact()))
                        + "\nbackup: " + agent.backupStatus());
                case "stop" -> agent.stop();
                case "start" -> agent.start();
                case "restart" -> agent.restart();
                default -> System.out.println(help);
            }
        }
        extension.stop();
        engine.close();
        System.exit(0);
    }
}
