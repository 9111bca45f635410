/*
 * A stand-in for the engine, not the engine: a plain HTTPS server on 127.0.0.1 with the parts of the
 * engine's REST API that the extension calls, kept in one store seeded from stubs/, and a host that
 * loads ConnectExtension as the engine would, with a small console.
 */
package com.evmelin.connect;

import static com.evmelin.connect.ConnectProtocol.JSON;
import static com.evmelin.connect.ConnectProtocol.items;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves the engine's REST API under /api from a store of JSON texts by path, and hosts the extension. */
public final class EngineStandIn {
    private static final String STATUSES = "/channels/statuses", PRUNER = "/extensions/datapruner/status";
    private static final Pattern SEARCH = Pattern.compile("(/channels/([^/]+)/messages)/(count/)?_search");
    private static final Pattern CONTROL = Pattern.compile("/channels/([^/_][^/]*)/(connector/\\d+/)?_(start|stop|pause|resume)");
    private static final Map<String, String> STATES = Map.of("start", "STARTED", "stop", "STOPPED", "pause", "PAUSED", "resume", "STARTED");
    private static final Reply NO_CONTENT = new Reply(204, null, null);

    private record Reply(int status, String type, String body) {}

    private final TreeMap<String, String> store = new TreeMap<>();
    private final Map<String, String> passwords = new HashMap<>(Map.of("1", "admin")); // by user id
    private final Set<String> sessions = new HashSet<>();
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    public EngineStandIn(int port, Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "engine", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
        }
        for (Map.Entry<String, JsonNode> seed : JSON.readTree(Path.of("stubs/engine-data.json").toFile()).properties()) {
            store.put(seed.getKey(), seed.getValue().toString());
        }
        store.put("/server/configuration", Files.readString(Path.of("stubs/engine-configuration.xml")));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api", this::exchange);
        server.setExecutor(threads);
        server.start();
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
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath().substring(4), session = null;
            String query = x.getRequestURI().getRawQuery(), body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            for (String cookie : String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) session = cookie.trim().substring(11);
            }
            synchronized (this) {
                if ("POST".equals(method) && "/users/_login".equals(path)) r = login(body, x);
                else if ("POST".equals(method) && "/users/_logout".equals(path) && sessions.remove(session)) r = NO_CONTENT;
                else if (!sessions.contains(session)) r = error(401, "sign in first");
                else r = route(method, path, query == null ? "" : query, body, x.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (NoSuchElementException e) {
            r = error(404, "not found: " + e.getMessage());
        } catch (Exception e) {
            r = error(400, "bad request (" + e.getClass().getSimpleName() + ")");
        }
        try {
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

    private Reply login(String form, HttpExchange x) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        for (String key : children("/users")) {
            if (read(key).path("user").path("username").asText().equals(fields.get("username"))
                    && fields.containsKey("password") && fields.get("password").equals(passwords.get(key.substring(7)))) {
                String token = UUID.randomUUID().toString();
                sessions.add(token);
                x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/api");
                return ok("{\"loginStatus\":{\"status\":\"SUCCESS\"}}");
            }
        }
        return error(401, "wrong username or password");
    }

    private Reply route(String method, String path, String query, String body, String type) throws Exception {
        String last = path.substring(path.lastIndexOf('/') + 1);
        if ("GET".equals(method) && "/server/configuration".equals(path)) return new Reply(200, "application/xml", store.get(path));
        if ("GET".equals(method) && "/extensions/evmelin/runtime".equals(path)) return runtime();
        if ("GET".equals(method) && store.containsKey(path)) return ok(store.get(path));
        if ("GET".equals(method)) {
            List<String> kids = children(path);
            if (kids.isEmpty() && (path.lastIndexOf('/') != 0 || last.isEmpty())) throw new NoSuchElementException(path);
            ObjectNode list = JSON.createObjectNode();
            for (String kid : kids) {
                Map.Entry<String, JsonNode> inner = read(kid).properties().iterator().next();
                list.withArray(inner.getKey()).add(inner.getValue());
            }
            return ok(JSON.createObjectNode().set("list", list).toString());
        }
        if ("DELETE".equals(method)) {
            if (store.remove(path) == null) throw new NoSuchElementException(path);
            return NO_CONTENT;
        }
        if ("PUT".equals(method) && path.matches("/users/[^/]+/password")) {
            read(path.substring(0, path.lastIndexOf('/')));
            passwords.put(path.split("/")[2], body);
            return NO_CONTENT;
        }
        if ("POST".equals(method) && last.startsWith("_")) return control(path, query, body, type);
        if (!"PUT".equals(method) && !"POST".equals(method)) return error(400, "unsupported method " + method);
        if ("POST".equals(method) && path.matches("/channels/[^/]+/messages")) {
            // A message sent to a channel: its raw text, kept under the channel's next message id.
            String channelId = path.split("/")[2];
            channel(channelId);
            int id = nextId(path);
            ObjectNode message = JSON.createObjectNode();
            message.putObject("message").put("messageId", id).put("channelId", channelId).put("raw", body)
                    .putObject("receivedDate").put("time", System.currentTimeMillis()).put("timezone", "UTC");
            store.put(path + "/" + id, message.toString());
            return ok("{\"long\":" + id + "}");
        }
        JsonNode doc = JSON.readTree(body);
        if (!doc.isObject() || doc.size() != 1) return error(400, "one object under one root key is expected");
        if ("PUT".equals(method)) {
            // The engine drops a dependency list with a loop without saying so.
            if (!"/server/channelDependencies".equals(path) || !loop(doc)) store.put(path, doc.toString());
            return ok("true");
        }
        // A POST creates the child that its object's id names (the next number when absent).
        ObjectNode item = (ObjectNode) doc.elements().next();
        if (item.path("id").asText().isEmpty()) item.put("id", nextId(path));
        store.put(path + "/" + item.path("id").asText(), doc.toString());
        return new Reply(201, null, null);
    }

    private Reply control(String path, String query, String body, String type) throws Exception {
        Matcher m = CONTROL.matcher(path);
        boolean channel = m.matches();
        long now = System.currentTimeMillis();
        if (channel) channel(m.group(1));
        if (channel || path.equals("/channels/_clearAllStatistics")) {
            ObjectNode statuses = read(STATUSES);
            for (JsonNode status : items(statuses.path("list").path("dashboardStatus"))) {
                if (!channel) {
                    ObjectNode statistics = (ObjectNode) status.path("statistics");
                    statistics.fieldNames().forEachRemaining(name -> statistics.put(name, 0));
                } else if (m.group(1).equals(status.path("channelId").asText())) {
                    // A connector-level command is accepted here but changes no stored state,
                    // whereas the engine would start, stop, pause or resume that connector.
                    if (m.group(2) == null) ((ObjectNode) status).put("state", STATES.get(m.group(3)));
                }
            }
            store.put(STATUSES, statuses.toString());
            return NO_CONTENT;
        }
        // In this stub no email is sent, unlike the engine, which contacts the SMTP server. The
        // answer is SUCCESS only when host, username and password all equal the saved server
        // settings, and FAILURE otherwise.
        if (path.equals("/server/_testEmail")) {
            JsonNode saved = read("/server/settings").path("serverSettings"), test = JSON.readTree(body);
            boolean same = saved.path("smtpHost").equals(test.path("host")) && saved.path("smtpUsername").equals(test.path("username"))
                    && saved.path("smtpPassword").equals(test.path("password"));
            ObjectNode result = JSON.createObjectNode();
            result.putObject("connectionTestResponse").put("type", same ? "SUCCESS" : "FAILURE")
                    .put("message", (same ? "Sent a test email to " : "Could not send a test email to ") + test.path("toAddress").asText());
            return ok(result.toString());
        }
        // The pruner here prunes no messages, unlike the engine's pruning job. Starting only marks
        // the stored status as running with a start time and a null end time, and stopping sets
        // the end time.
        if (path.startsWith("/extensions/datapruner/_st")) {
            ObjectNode pruner = read(PRUNER), state = (ObjectNode) pruner.path("dataPrunerStatus");
            boolean start = path.endsWith("_start");
            state.put("running", start).put("currentState", start ? "Pruning" : "Idle").put(start ? "startTime" : "endTime", now);
            if (start) state.putNull("endTime");
            store.put(PRUNER, pruner.toString());
            return start ? ok(pruner.toString()) : NO_CONTENT;
        }
        Matcher search = SEARCH.matcher(path);
        if (search.matches()) {
            // The ids of the channel's messages whose raw text holds the filter's textSearch, or how many.
            channel(search.group(2));
            JsonNode filter = body.isBlank() ? JSON.createObjectNode() : JSON.readTree(body);
            String text = filter.path("textSearch").asText(filter.path("messageFilter").path("textSearch").asText(""));
            String messages = search.group(1);
            // In this stub the filter text is matched against each message's whole stored JSON,
            // including field names and dates, not only its raw content as the engine's text
            // search does.
            List<Integer> ids = numericIds(messages).stream().filter(id -> store.get(messages + "/" + id).contains(text)).toList();
            if (search.group(3) != null) return ok("{\"long\":" + ids.size() + "}");
            ObjectNode list = JSON.createObjectNode();
            ids.forEach(list.putObject("list").withArray("long")::add);
            return ok(list.toString());
        }
        if (!path.equals("/channelgroups/_bulkUpdate")) return NO_CONTENT;
        // The group bulk update: the multipart parts channelGroups and removedChannelGroupIds.
        String boundary = String.valueOf(type).replaceFirst(".*boundary=\"?([^\";]*).*", "$1");
        ObjectNode parts = JSON.createObjectNode();
        Matcher part = Pattern.compile("name=\"(\\w+)\".*?\\r?\\n\\r?\\n(.*?)\\r?\\n--" + Pattern.quote(boundary), Pattern.DOTALL).matcher(body);
        while (part.find()) parts.set(part.group(1), JSON.readTree(part.group(2)));
        if (parts.isEmpty()) return error(400, "a multipart body is expected");
        List<JsonNode> groups = items(parts.path("channelGroups").path("set").path("channelGroup"));
        for (JsonNode group : groups) {
            if (group.path("id").asText().isEmpty()) return error(400, "each group needs an id");
            String old = store.get("/channelgroups/" + group.path("id").asText());
            if (old != null && !query.contains("override=true") && revision(old) != group.path("revision").asInt()) return ok("false");
        }
        for (JsonNode group : groups) {
            String key = "/channelgroups/" + group.path("id").asText(), old = store.get(key);
            ObjectNode kept = JSON.createObjectNode().put("@version", "4.5.2").setAll((ObjectNode) group);
            kept.put("revision", old == null ? 1 : revision(old) + 1).putObject("lastModified").put("time", now).put("timezone", "UTC");
            store.put(key, JSON.createObjectNode().set("channelGroup", kept).toString());
        }
        for (JsonNode id : items(parts.path("removedChannelGroupIds").path("set").path("string"))) {
            store.remove("/channelgroups/" + id.asText());
        }
        return ok("true");
    }

    /** Throws NoSuchElementException unless the channel is one of the stand-in's. */
    private void channel(String id) throws Exception {
        if (items(read(STATUSES).path("list").path("dashboardStatus")).stream().noneMatch(status -> id.equals(status.path("channelId").asText())))
            throw new NoSuchElementException("channel " + id);
    }

    /** The numeric ids of the items stored one segment below path, in order. */
    private List<Integer> numericIds(String path) {
        return children(path).stream().map(kid -> kid.substring(path.length() + 1)).filter(id -> id.matches("\\d{1,9}"))
                .map(Integer::valueOf).sorted().toList();
    }

    /** The next number after the largest numeric id stored below path. */
    private int nextId(String path) {
        List<Integer> ids = numericIds(path);
        return ids.isEmpty() ? 1 : ids.get(ids.size() - 1) + 1;
    }

    /** The stand-in's own runtime figures, measured now. */
    private static Reply runtime() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        File disk = new File(".");
        return ok(JSON.createObjectNode().put("schemaVersion", 1).put("observedAt", System.currentTimeMillis())
                .put("uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime()).put("heapUsedBytes", heap.getUsed())
                .put("heapMaxBytes", heap.getMax()).put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount())
                .put("deadlockedThreads", deadlocked == null ? 0 : deadlocked.length).put("diskTotalBytes", disk.getTotalSpace())
                .put("diskUsableBytes", disk.getUsableSpace()).toString());
    }

    private static int revision(String group) throws Exception { return JSON.readTree(group).path("channelGroup").path("revision").asInt(); }

    /** True when the dependent -> dependency edges form a cycle: peeling off channels with no remaining dependency leaves some. */
    private static boolean loop(JsonNode doc) {
        Map<String, Set<String>> edges = new HashMap<>();
        for (JsonNode d : items(doc.path("set").path("channelDependency"))) {
            edges.computeIfAbsent(d.path("dependentId").asText(), k -> new HashSet<>()).add(d.path("dependencyId").asText());
        }
        while (edges.entrySet().removeIf(e -> e.getValue().stream().noneMatch(edges::containsKey))) { }
        return !edges.isEmpty();
    }

    /** The stored paths one segment below path. */
    private List<String> children(String path) {
        return store.subMap(path + "/", path + "0").keySet().stream().filter(key -> key.indexOf('/', path.length() + 1) < 0).toList();
    }

    private ObjectNode read(String path) throws Exception {
        if (!store.containsKey(path)) throw new NoSuchElementException(path);
        return (ObjectNode) JSON.readTree(store.get(path));
    }

    private static Reply ok(String json) { return new Reply(200, "application/json", json); }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json", JSON.createObjectNode().put("error", message).toString());
    }

    public static void main(String[] args) throws Exception {
        Path settings = Path.of(args.length > 0 ? args[0] : "target/connect.properties");
        if (!Files.exists(settings)) {
            Files.createDirectories(settings.toAbsolutePath().getParent());
            Files.copy(Path.of("stubs/connect.example.properties"), settings);
        }
        EngineStandIn engine = new EngineStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 8444, Path.of("target/engine.p12"));
        String help = "commands: status, stop, start, restart, quit";
        System.out.println("Engine stand-in at https://127.0.0.1:" + engine.port() + "/api (settings " + settings + "); " + help);
        ConnectExtension extension = new ConnectExtension(settings);
        extension.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = console.readLine()) != null && !"quit".equals(line.trim()); ) {
            ConnectAgent agent = ConnectAgent.current();
            if (line.isBlank()) continue;
            if (agent == null) System.out.println("no agent is registered");
            else switch (line.trim()) {
                case "status" -> System.out.println("status: " + agent.status() + "\nhealthy: " + agent.healthy() + "\nlast contact: "
                        + (agent.lastContact() == 0 ? "never" : Instant.ofEpochMilli(agent.lastContact())) + "\nbackup: " + agent.backupStatus());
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
