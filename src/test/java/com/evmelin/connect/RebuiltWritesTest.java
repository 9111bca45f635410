/*
 * Sends writes from the Hub side to the engine through a Stands started once for the class, then
 * reads back what the engine stored. Partial template, library, alert and settings changes are
 * merged into the stored records. Duplicate names and unknown references are refused with 403. A
 * stale channel-group revision and a dependency loop get 409. A template PUT whose reply times out
 * after it landed is reported as 502 instead of confirmed.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RebuiltWritesTest {
    /**
     * Ids of records the engine already holds. The tests read back fields from these records that
     * they never sent, such as the template's description and the alert's email action.
     */
    static final String ADT = "5f2c1a7e-3b4d-4c8e-9a1f-0d2e3f4a5b6c", LAB = "8a9b0c1d-2e3f-4a5b-8c6d-7e8f9a0b1c2d";
    static final String TEMPLATE = "0b6f3c2e-7d41-4a8e-b5c9-2f1e0d3c4b5a", LIBRARY = "9d8c7b6a-5f4e-4d3c-8b2a-1f0e9d8c7b6a";
    static final String ALERT = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d", GROUP = "4e3d2c1b-0a9f-4e8d-b7c6-5a4b3c2d1e0f";
    /**
     * Shared by every test in the class and started once, so engine state written by one test is
     * visible to later ones.
     */
    private static Stands s;

    @BeforeAll
    static void connect() throws Exception { s = new Stands().start().connected(); }

    @AfterAll
    static void close() { s.close(); }

    /** Sends a request whose body is written with ' for " and answers the reply's status and decoded body. */
    private static String send(String method, String path, String body) throws Exception {
        // Every ' becomes ", so a body written this way cannot contain a literal apostrophe.
        return s.answer(method, path, body == null ? null : body.replace('\'', '"'));
    }

    /**
     * Reads the document as the engine stores it, bypassing the Hub, so the assertions see what
     * actually landed.
     */
    private static JsonNode saved(String path) throws Exception { return ConnectProtocol.JSON.readTree(s.engine.doc(path)); }

    @Test
    void codeTemplatesAndLibrariesAreRebuilt() throws Exception {
        // The PUT sends only name and code, yet the saved template keeps its stored description,
        // so the write is merged into the existing record.
        assertEquals("200 true", send("PUT", "/codeTemplates/" + TEMPLATE + "?override=true", "{'codeTemplate': {'name': 'Format Date', 'properties': {'code': '// new'}}}"));
        JsonNode template = saved("/codeTemplates/" + TEMPLATE).path("codeTemplate");
        assertEquals("// new", template.path("properties").path("code").asText());
        assertEquals("Formats a date as yyyyMMdd.", template.path("properties").path("description").asText());

        String pad = "{'codeTemplate': {'id': 'pad-1', 'name': 'Pad', 'properties': {'type': 'FUNCTION', 'code': 'pad()'}}}";
        // pad-1 is new and is saved. pad-2 reuses the name Pad and is refused with 403, so a
        // template's name must not match one the engine already has.
        assertEquals("200 true", send("PUT", "/codeTemplates/pad-1", pad));
        assertNotNull(s.engine.doc("/codeTemplates/pad-1"));
        assertTrue(send("PUT", "/codeTemplates/pad-2", pad.replace("pad-1", "pad-2")).startsWith("403 {\"error\":\"the engine already has a code template with this name"));

        // codeTemplateLibrary is a single object here, not an array, and the write still succeeds.
        // The saved list holds it as its first element with its stored description kept.
        assertEquals("200 true", send("PUT", "/codeTemplateLibraries?override=true", "{'list': {'codeTemplateLibrary': {'id': '" + LIBRARY
                + "', 'name': 'Shared', 'codeTemplates': {'codeTemplate': [{'id': 'pad-1'}]}}}}"));
        JsonNode library = saved("/codeTemplateLibraries").path("list").path("codeTemplateLibrary").get(0);
        assertEquals("Shared", library.path("name").asText());
        assertEquals("Helpers shared by the channels.", library.path("description").asText());
        // A library that names a template id the engine lacks is refused with 403.
        assertTrue(send("PUT", "/codeTemplateLibraries", "{'list': {'codeTemplateLibrary': {'id': '" + LIBRARY
                + "', 'codeTemplates': {'codeTemplate': {'id': 'gone'}}}}}").startsWith("403 {\"error\":\"a code template library names a code template"));
    }

    @Test
    void aTemplateWriteThatTimesOutAfterLandingIsNotConfirmed() throws Exception {
        // A second Stands that is never started; instead, the agent is built by hand around its
        // extension.
        try (Stands t = new Stands()) {
            ConnectExtension engine = t.extension;
            // Passes every call straight to the extension except call, which lets a PUT reach the
            // engine and then throws a read timeout. The write lands, but the agent never sees its
            // reply.
            ConnectAgent agent = new ConnectAgent(new ConnectAgent.Engine() {
                public ConnectSettings settings() { return engine.settings(); }
                public void savePairing(String id, String name, String key, String hubKey) { engine.savePairing(id, name, key, hubKey); }
                public String ensureEngineUser() { return engine.ensureEngineUser(); }
                public LocalApi.Result call(String method, String path, String body) throws Exception {
                    LocalApi.Result r = engine.call(method, path, body);
                    if ("PUT".equals(method)) throw new SocketTimeoutException("Read timed out");
                    return r;
                }
                public LocalApi.Result fetchLarge(String path, int maxBytes) throws Exception { return engine.fetchLarge(path, maxBytes); }
                public void record(String outcome, String description, Map<String, String> actor) { engine.record(outcome, description, actor); }
                public String engineVersion() { return engine.engineVersion(); }
                public String family() { return engine.family(); }
            });
            agent.start();
            Stands.await(agent::healthy);
            String reply = t.answer("PUT", "/codeTemplates/" + TEMPLATE, "{\"codeTemplate\": {\"properties\": {\"code\": \"// late\"}}}");
            agent.close();
            assertTrue(t.engine.doc("/codeTemplates/" + TEMPLATE).contains("// late"));
            // The engine holds the change, yet the Hub gets 502 saying the engine may have changed
            // it, not a confirmation.
            assertTrue(reply.startsWith("502 {\"error\":\"the engine may have changed the code templates"), reply);
        }
    }

    @Test
    void alertsAreCreatedAndChangedRebuilt() throws Exception {
        // Creating an alert answers 201 with an empty body, and the saved alert carries the
        // trigger that was sent.
        assertEquals("201 ", send("POST", "/alerts", "{'alertModel': {'id': 'queue-1', 'name': 'Queue', 'enabled': false, 'trigger': {'regex': 'queue'}}}"));
        assertEquals("queue", saved("/alerts/queue-1").path("alertModel").path("trigger").path("regex").asText());
        // The change sends only enabled and trigger. The stored action groups, with their Email
        // action, survive the merge.
        assertEquals("200 true", send("PUT", "/alerts/" + ALERT, "{'alertModel': {'enabled': false, 'trigger': {'regex': 'timeout'}}}"));
        JsonNode alert = saved("/alerts/" + ALERT).path("alertModel");
        assertFalse(alert.path("enabled").asBoolean());
        assertEquals("timeout", alert.path("trigger").path("regex").asText());
        assertEquals("Email", alert.path("actionGroups").path("alertActionGroup").get(0).path("actions").path("alertAction").get(0).path("protocol").asText());
        // Any other field, here properties, is refused with 403, and so is an alert id the engine
        // does not have.
        assertTrue(send("PUT", "/alerts/" + ALERT, "{'alertModel': {'properties': {}}}").startsWith("403 {\"error\":\"an alert change carries only"));
        assertEquals("403 {\"error\":\"the engine has no alert with this id\"}", send("PUT", "/alerts/nothing", "{'alertModel': {'name': 'x'}}"));
    }

    @Test
    void serverSettingsKeepTheSavedPasswordAndMaskItInReads() throws Exception {
        // A password of eight asterisks in a write keeps the stored one, here Smtp-Secret-42,
        // while the server name still changes. Reads return the password masked.
        assertEquals("200 true", send("PUT", "/server/settings", "{'serverSettings': {'serverName': 'engine-9', 'smtpPassword': '********'}}"));
        JsonNode settings = saved("/server/settings").path("serverSettings");
        assertEquals("engine-9", settings.path("serverName").asText());
        assertEquals("Smtp-Secret-42", settings.path("smtpPassword").asText());
        assertTrue(send("GET", "/server/settings", null).contains("\"smtpPassword\":\"********\""));
    }

    @Test
    void channelGroupsAreSavedUnlessChangedSinceRead() throws Exception {
        // The change carries revision 1 as last read, and the engine saves revision 2. Sending the
        // same change again is therefore refused with 409, because its revision is now stale.
        String change = "{'channelGroups': [{'id': '" + GROUP + "', 'name': 'Inbound', 'description': '', 'revision': 1, 'channels': ['" + ADT + "', '" + LAB
                + "']}], 'removedChannelGroupIds': []}";
        assertEquals("200 true", send("POST", "/extensions/evmelin/channel-groups", change));
        assertEquals(2, saved("/channelgroups/" + GROUP).path("channelGroup").path("revision").asInt());
        assertTrue(send("POST", "/extensions/evmelin/channel-groups", change).startsWith("409 "));
        // Writing through the engine's own bulk-update path is refused with not rebuilt, the same
        // path mustRebuild matches in ProtocolRulesTest.
        assertEquals("403 {\"error\":\"not rebuilt\"}", send("POST", "/channelgroups/_bulkUpdate?override=true", "{}"));
    }

    @Test
    void channelDependenciesAreChangedUnlessTheyMakeALoop() throws Exception {
        String billing = "c3d4e5f6-a7b8-4c9d-8e0f-1a2b3c4d5e6f";
        // Adds billing depending on LAB and removes LAB depending on ADT. Afterwards ADT appears
        // nowhere in the saved dependencies.
        assertEquals("200 true", send("PUT", "/server/channelDependencies", "{'added': [{'dependentId': '" + billing + "', 'dependencyId': '" + LAB
                + "'}], 'removed': [{'dependentId': '" + LAB + "', 'dependencyId': '" + ADT + "'}]}"));
        String saved = s.engine.doc("/server/channelDependencies");
        assertTrue(saved.contains(billing) && !saved.contains(ADT));
        // LAB depending on billing would close the loop billing -> LAB -> billing, so it is
        // refused with 409.
        assertTrue(send("PUT", "/server/channelDependencies", "{'added': [{'dependentId': '" + LAB + "', 'dependencyId': '" + billing + "'}]}").startsWith("409 "));
    }
}
