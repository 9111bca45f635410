package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Both stand-ins on free ports and the extension loaded with the example settings, as the README runs them. */
final class Stands implements AutoCloseable {
    final EngineStandIn engine;
    final HubStandIn hub;
    final Path settings;
    final ConnectExtension extension;

    /** The Hub's pairing key is in the settings; each extra "key=value" line overrides the example's. */
    Stands(String... extra) throws Exception {
        engine = new EngineStandIn(0, Path.of("target/engine.p12"));
        hub = new HubStandIn(0, Files.createTempDirectory(Path.of("target"), "hub-backups"));
        settings = Files.createTempDirectory(Path.of("target"), "connect").resolve("connect.properties");
        Files.writeString(settings, Files.readString(Path.of("stubs/connect.example.properties"))
                .replace("127.0.0.1:8480", "127.0.0.1:" + hub.port()).replace("127.0.0.1:8444", "127.0.0.1:" + engine.port())
                + "pairingKey=" + hub.pairingKey() + "\n" + String.join("\n", extra) + "\n");
        extension = new ConnectExtension(settings);
    }

    Stands start() {
        extension.start();
        return this;
    }

    ConnectAgent agent() { return ConnectAgent.current(); }

    void set(String key, String value) throws Exception {
        Files.writeString(settings, Files.readString(settings) + "\n" + key + "=" + value + "\n");
    }

    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    Stands connected() throws Exception {
        await(() -> agent().healthy());
        return this;
    }

    /** Sends a request as a Hub user and waits for the engine's reply. */
    JsonNode send(String method, String path, String body) throws Exception {
        return hub.send(method, path, body, Map.of("user", "test@hub")).get(30, TimeUnit.SECONDS);
    }

    /** A request's reply as its status and decoded body, such as "200 {...}". */
    String answer(String method, String path, String body) throws Exception {
        JsonNode reply = send(method, path, body);
        return reply.path("status").asInt() + " " + text(reply);
    }

    static String text(JsonNode reply) {
        return new String(Base64.getDecoder().decode(reply.path("body").asText()), StandardCharsets.UTF_8);
    }

    static JsonNode json(JsonNode reply) throws Exception { return ConnectProtocol.JSON.readTree(text(reply)); }

    @Override
    public void close() {
        extension.stop();
        hub.close();
        engine.close();
    }
}
