package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class HubLinkTest {
    static final String BILLING = "c3d4e5f6-a7b8-4c9d-8e0f-1a2b3c4d5e6f";

    @Test
    void theAgentStartsStopsRestartsAndCloses() throws Exception {
        try (Stands s = new Stands().start().connected()) {
            ConnectAgent agent = s.agent();
            assertEquals("Connected to Connect Hub", agent.status());
            Thread.sleep(500); // the agent's poll is held open at the Hub when it restarts
            agent.restart();
            s.connected();
            assertEquals(200, s.send("GET", "/channels/idsAndNames", null).path("status").asInt());
            Stands.await(() -> agent.lastContact() > 0);
            agent.stop();
            assertEquals("Disconnected", agent.status());
            assertFalse(agent.healthy());
            agent.restart();
            s.connected();
            s.extension.stop();
            assertNull(ConnectAgent.current());
            assertFalse(agent.healthy());
        }
    }

    private static String pairing(UnaryOperator<String> key) throws Exception {
        try (Stands s = new Stands()) {
            s.set("pairingKey", key.apply(s.hub.pairingKey()));
            s.start();
            Stands.await(() -> !s.agent().status().equals("Disconnected"));
            return s.agent().status();
        }
    }

    @Test
    void pairingTakesOnlyAKeyThatTheHubIssuedForItsOwnKey() throws Exception {
        assertEquals("Waiting for a pairing key", pairing(key -> ""));
        assertTrue(pairing(key -> "x" + key).startsWith("The pairing key is invalid, used or expired."));
        String otherHubKey = pairing(key -> key.replaceFirst("\\..*", ".0123456789abcdef"));
        assertTrue(otherHubKey.startsWith("Refused to pair: the Hub key doesn't match the pairing key."), otherHubKey);
    }

    @Test
    void pairingSavesTheEngineAndItsNewEngineUser() throws Exception {
        try (Stands s = new Stands().start().connected()) {
            Properties saved = new Properties();
            try (InputStream in = Files.newInputStream(s.settings)) { saved.load(in); }
            assertTrue(saved.getProperty("engineId").startsWith("eng_"));
            assertNull(saved.getProperty("pairingKey"));
            assertEquals("connect-hub", saved.getProperty("engineUser"));
            assertTrue(s.engine.doc("/users/3").contains("connect-hub"));
            assertEquals(200, s.send("GET", "/channels/idsAndNames", null).path("status").asInt());
        }
    }

    @Test
    void hubRequestsAreAnsweredByTheEngine() throws Exception {
        try (Stands s = new Stands().start().connected()) {
            JsonNode statuses = s.send("GET", "/channels/statuses", null);
            assertEquals(200, statuses.path("status").asInt());
            assertTrue(Stands.text(statuses).contains("ADT Inbound"));
            assertEquals(204, s.send("POST", "/channels/" + BILLING + "/_start?returnErrors=true", null).path("status").asInt());
            assertTrue(s.engine.doc("/channels/statuses").matches(".*\"" + BILLING + "\"[^}]*\"STARTED\".*"));
            JsonNode admin = Stands.json(s.send("GET", "/users", null)).path("list").path("user").get(0);
            assertEquals(List.of("id", "username", "firstName", "lastName"), List.copyOf(ConnectProtocol.JSON.convertValue(admin, Map.class).keySet()));
            assertEquals(Stands.text(s.send("GET", "/users", null)), Stands.text(s.send("GET", "/users?x=1", null)));
        }
    }

    @Test
    void refusedRequestsAreAnsweredWithTheirReason() throws Exception {
        try (Stands s = new Stands("allowAdministration=false").start().connected()) {
            JsonNode denied = s.send("PUT", "/alerts/a1", "{}");
            assertEquals(403, denied.path("status").asInt());
            assertTrue(Stands.text(denied).contains("may not change"));

            ObjectNode once = s.hub.envelope("GET", "/channels/idsAndNames", null, Map.of("user", "test"));
            assertEquals(200, reply(s, once).path("status").asInt());
            assertEquals("{\"error\":\"replayed\"}", Stands.text(reply(s, once)));
            ObjectNode expired = s.hub.envelope("GET", "/channels/idsAndNames", null, null).put("expiresAt", 1L);
            s.hub.sign(expired);
            assertEquals("{\"error\":\"expired\"}", Stands.text(reply(s, expired)));
            ObjectNode other = s.hub.envelope("GET", "/channels/idsAndNames", null, null).put("engineId", "eng_another0");
            s.hub.sign(other);
            assertEquals(403, reply(s, other).path("status").asInt());
            JsonNode forged = reply(s, s.hub.envelope("GET", "/channels/idsAndNames", null, null).put("path", "/users"));
            assertEquals(400, forged.path("status").asInt());
            assertTrue(s.agent().status().startsWith("Connect Hub's signing key doesn't match"));
        }
    }

    @Test
    void messagesAreSentReadAndSearchedOnlyWithContentAllowed() throws Exception {
        try (Stands s = new Stands().start().connected()) {
            String messages = "/channels/" + RebuiltWritesTest.ADT + "/messages", smith = "{\"textSearch\":\"Smith\"}";
            assertEquals("200 {\"long\":1}", s.answer("POST", messages, "MSH|^~\\&|A|B\rPID|1||7||Smith^Jane"));
            assertEquals("200 {\"long\":2}", s.answer("POST", messages, "MSH|^~\\&|A|B\rPID|1||8||Jones^Ann"));
            assertTrue(s.answer("GET", messages + "/1", null).contains("PID|1||7||Smith^Jane"));
            assertEquals("200 {\"list\":{\"long\":[1]}}", s.answer("POST", messages + "/_search", smith));
            assertEquals("200 {\"long\":2}", s.answer("POST", messages + "/count/_search", null));
            s.set("allowContent", "false");
            assertTrue(s.answer("POST", messages, "MSH|^~\\&|A|B").startsWith("403 {\"error\":\"message content isn't shared"));
            assertTrue(s.answer("GET", messages + "/1", null).startsWith("403 {\"error\":\"message content isn't shared"));
            assertEquals("200 {\"list\":{\"long\":[1,2]}}", s.answer("POST", messages + "/_search", smith));
        }
    }

    private static JsonNode reply(Stands s, ObjectNode envelope) throws Exception {
        return s.hub.enqueue(envelope).get(30, TimeUnit.SECONDS);
    }
}
