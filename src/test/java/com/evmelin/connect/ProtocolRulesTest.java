/*
 * Unit-tests ConnectProtocol's rules without a network. check() is run on signed envelopes, and
 * refusal() judges method, path and body against the abilities in ConnectSettings.Allow.
 * studioBody() is run on message-search filters and mustRebuild() on write paths. Envelopes are
 * signed with a hub key pair made per test instance and checked against a fixed clock and a
 * ReplayCache.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyPair;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ProtocolRulesTest {
    /**
     * A fixed clock handed to check, so expiry results do not depend on when the tests run. For
     * example, NOW + 60_000 is one minute ahead.
     */
    private static final long NOW = 1_800_000_000_000L;
    private final KeyPair hub = key();
    /**
     * JUnit makes a new instance per test method by default, so each test gets its own replay
     * cache and hub key.
     */
    private final ConnectProtocol.ReplayCache replay = new ConnectProtocol.ReplayCache();

    private static KeyPair key() {
        try { return ConnectProtocol.newKeyPair(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Builds abilities the way the settings file would: each named key is set to true, and every
     * other key keeps the default ConnectSettings gives it.
     */
    private static ConnectSettings.Allow allow(String... on) {
        Properties p = new Properties();
        for (String key : on) p.setProperty(key, "true");
        return new ConnectSettings(p).allow();
    }

    private static final ConnectSettings.Allow ALL = allow("allowContent", "allowOperations", "allowAdministration");

    /**
     * Builds an envelope for engine eng_12345678 acting as user ana and signs it with the hub key.
     * Fields changed after this call are not covered by the signature.
     */
    private ObjectNode envelope(String id, String method, String path, long expiresAt) throws Exception {
        ObjectNode e = ConnectProtocol.JSON.createObjectNode().put("id", id).put("engineId", "eng_12345678")
                .put("method", method).put("path", path).put("expiresAt", expiresAt);
        e.putObject("actor").put("user", "ana").put("name", "Ana");
        return e.put("signature", ConnectProtocol.sign(hub.getPrivate(), ConnectProtocol.requestMessage(e)));
    }

    /**
     * Checks against the matching hub key, the matching engine id and all abilities, so only the
     * envelope itself decides the answer.
     */
    private String refusal(ObjectNode envelope) {
        return ConnectProtocol.check(envelope, hub.getPublic(), "eng_12345678", ALL, replay, NOW).refusal;
    }

    @Test
    void envelopeChecksRefuseInOrderAndKeepTheId() throws Exception {
        // A valid envelope passes and its actor fields are exposed. Its id is now recorded in
        // replay, which is why the same id is refused two lines below.
        ConnectProtocol.Checked ok = ConnectProtocol.check(envelope("a1", "GET", "/channels", NOW + 60_000), hub.getPublic(), "eng_12345678", ALL, replay, NOW);
        assertTrue(ok.ok());
        assertEquals("Ana", ok.actor.get("name"));
        assertEquals("replayed", refusal(envelope("a1", "GET", "/channels", NOW + 60_000)));

        // An id containing a space and '!' is malformed, yet the result still carries the raw id.
        ConnectProtocol.Checked bad = ConnectProtocol.check(envelope("bad id!", "GET", "/x", NOW + 1), hub.getPublic(), "eng_12345678", ALL, replay, NOW);
        assertEquals("malformed", bad.refusal);
        assertEquals("bad id!", bad.id);
        // expiresAt and actor are changed after signing, yet the answer is malformed rather than
        // signature. So these shape checks run before the signature check.
        assertEquals("malformed", refusal(envelope("a2", "GET", "/x", NOW + 1).put("expiresAt", "soon")));
        assertEquals("malformed", refusal((ObjectNode) envelope("a3", "GET", "/x", NOW + 1).set("actor", ConnectProtocol.JSON.createObjectNode().put("n", 1))));

        // Changing the path after signing breaks the signature, as does verifying with a freshly
        // made key instead of the hub's.
        assertEquals("signature", refusal(envelope("a4", "GET", "/channels", NOW + 1).put("path", "/server/configuration")));
        assertEquals("signature", ConnectProtocol.check(envelope("a5", "GET", "/x", NOW + 1), key().getPublic(), "eng_12345678", ALL, replay, NOW).refusal);
        // A properly signed envelope addressed to another engine id is refused as wrong engine.
        assertEquals("wrong engine", ConnectProtocol.check(envelope("a6", "GET", "/x", NOW + 1), hub.getPublic(), "eng_other000", ALL, replay, NOW).refusal);
        // Both a past expiry and one 11 minutes ahead are refused as expired, while 60 seconds
        // ahead passed above. So expiresAt also has an upper bound.
        assertEquals("expired", refusal(envelope("a7", "GET", "/x", NOW - 1)));
        assertEquals("expired", refusal(envelope("a8", "GET", "/x", NOW + 11 * 60_000)));
        assertEquals("only GET, POST, PUT and DELETE are answered", refusal(envelope("a9", "PATCH", "/x", NOW + 1)));
    }

    @Test
    void abilitiesDecideWhatTheHubMayDo() {
        // A null refusal means allowed. A message search is a POST, yet it passes with no
        // abilities at all.
        assertNull(ConnectProtocol.refusal("POST", "/channels/c1/messages/_search", "{}", allow()));
        // These format rules apply even with every ability on: the path must start with /, and a
        // GET may not carry a body.
        assertEquals("a request path starts with /", ConnectProtocol.refusal("GET", "channels", null, ALL));
        assertEquals("a read carries no body", ConnectProtocol.refusal("GET", "/channels", "e30", ALL));

        ConnectSettings.Allow none = allow();
        // With no abilities, channel statuses stay readable. Reading or posting messages, starting
        // a channel and changing server settings are each refused, each with its own reason
        // prefix.
        assertNull(ConnectProtocol.refusal("GET", "/channels/statuses", null, none));
        assertTrue(ConnectProtocol.refusal("GET", "/channels/c1/messages/7", null, none).startsWith("message content"));
        assertTrue(ConnectProtocol.refusal("POST", "/channels/c1/messages", "x", none).startsWith("message content"));
        assertTrue(ConnectProtocol.refusal("POST", "/channels/c1/_start?returnErrors=true", null, none).startsWith("Connect Hub may not start"));
        assertTrue(ConnectProtocol.refusal("PUT", "/server/settings", "{}", none).startsWith("Connect Hub may not change"));
        // A read of /server/configuration gets the same refusal as a settings PUT.
        assertTrue(ConnectProtocol.refusal("GET", "/server/configuration", null, none).startsWith("Connect Hub may not change"));
        // Administration alone is enough to delete an alert.
        assertNull(ConnectProtocol.refusal("DELETE", "/alerts/a1", null, allow("allowAdministration")));

        // With restrictPhi on top of every ability, the bare statuses path passes but the same
        // path with a query string is refused. So the restriction compares the path including its
        // query.
        ConnectSettings.Allow restricted = allow("allowContent", "allowOperations", "allowAdministration", "restrictPhi");
        assertNull(ConnectProtocol.refusal("GET", "/channels/statuses", null, restricted));
        assertEquals("not allowed under the patient-data restriction", ConnectProtocol.refusal("GET", "/channels/statuses?x=1", null, restricted));
    }

    @Test
    void messageSearchesLoseTheirContentFiltersWithoutContent() throws Exception {
        String search = "{\"messageFilter\":{\"textSearch\":\"Smith\",\"contentSearch\":[1],\"maxMessageId\":9}}";
        // Without content, textSearch and contentSearch are dropped from messageFilter, while
        // other filters such as maxMessageId stay.
        assertEquals("{\"messageFilter\":{\"maxMessageId\":9}}", ConnectProtocol.studioBody("POST", "/channels/c1/messages/count/_search", search, false));
        // With content the body comes back unchanged. A PUT to a channel path is also left alone
        // even without content, so only message searches are rewritten.
        assertEquals(search, ConnectProtocol.studioBody("POST", "/channels/c1/messages/_search", search, true));
        assertEquals(search, ConnectProtocol.studioBody("PUT", "/channels/c1", search, false));
    }

    @Test
    void writesToRebuiltResourcesMustBeRebuilt() {
        // The query string does not affect the match. A bulk update with ?override=true still must
        // be rebuilt, and so do POST /codeTemplates and PUT /server/settings.
        assertTrue(ConnectProtocol.mustRebuild("POST", "/channelgroups/_bulkUpdate?override=true"));
        assertTrue(ConnectProtocol.mustRebuild("POST", "/codeTemplates"));
        assertTrue(ConnectProtocol.mustRebuild("PUT", "/server/settings"));
        // A PUT to a single code template, any GET, and /alertsX are not matched. The /alertsX
        // case shows the match is not a plain prefix test on /alerts.
        assertFalse(ConnectProtocol.mustRebuild("PUT", "/codeTemplates/t1?override=true"));
        assertFalse(ConnectProtocol.mustRebuild("GET", "/alerts"));
        assertFalse(ConnectProtocol.mustRebuild("PUT", "/alertsX"));
    }
}
