/*
 * Unit tests of the static write builders, called directly with JSON built from single-quoted
 * text. Each case checks that a change carrying fields beyond the allowed set is refused with a
 * fixed message, or gives null. The accepted cases check the body that is built: version and time
 * stamping, kept saved passwords, and merged or emptied lists.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The refusal branches of each rebuilt write. */
class WritesTest {
    /** JSON written with ' for ". */
    private static JsonNode json(String text) throws Exception { return ConnectProtocol.JSON.readTree(text.replace('\'', '"')); }

    /**
     * One refusal text, shared by every template change refused below, whatever field or id causes
     * it.
     */
    private static final String TEMPLATE_ONLY = "a code template change carries only its id, name, contexts, type and code";

    @Test
    void templateChangesCarryOnlyTheirFieldsAndKnownTemplates() throws Exception {
        JsonNode current = json("{'codeTemplate': {'id': 't1', 'name': 'A', 'properties': {'type': 'FUNCTION', 'code': 'a'}}}");
        // The arguments are the path, the request, the current document, a listing, the version
        // and the time; a revision field alone is enough to refuse.
        assertEquals(TEMPLATE_ONLY, TemplateWrites.build("/codeTemplates/t1", json("{'codeTemplate': {'revision': 9}}"), current, null, "4", 1).refusal);
        assertEquals(TEMPLATE_ONLY, TemplateWrites.build("/codeTemplates/t1", json("{'codeTemplate': {'properties': {'@class': 'x'}}}"), current, null, "4", 1).refusal);
        // An id that differs from the path's t1 is refused like an extra field.
        assertEquals(TEMPLATE_ONLY, TemplateWrites.build("/codeTemplates/t1", json("{'codeTemplate': {'id': 't2'}}"), current, null, "4", 1).refusal);
        assertEquals(TEMPLATE_ONLY, TemplateWrites.buildNew(json("{'codeTemplate': {'name': 'B', 'revision': 1}}"), json("{'list': {}}"), "4", 1).refusal);
        // The last two arguments, "4.5" and 7, become the new template's @version and
        // lastModified.time.
        JsonNode made = json(TemplateWrites.buildNew(json("{'codeTemplate': {'id': 't3', 'name': 'C'}}"), json("{'list': {'codeTemplate': {'id': 't1', 'name': 'A'}}}"), "4.5", 7).body);
        assertEquals("4.5", made.path("codeTemplate").path("@version").asText());
        assertEquals(7, made.path("codeTemplate").path("lastModified").path("time").asLong());

        JsonNode listing = json("{'list': {'codeTemplate': [{'id': 't1'}]}}"), libraries = json("{'list': {'codeTemplateLibrary': [{'id': 'l1', 'name': 'L'}]}}");
        assertTrue(TemplateWrites.build("/codeTemplateLibraries", json("{'list': {'codeTemplateLibrary': {'id': 'l1', 'revision': 3}}}"), libraries, listing, "4", 1)
                .refusal.startsWith("a code template library change carries only"));
        // Adding library l2, which holds the listed t1, gives a list with both l1 and l2, so the
        // existing library is kept alongside.
        JsonNode both = json(TemplateWrites.build("/codeTemplateLibraries", json("{'list': {'codeTemplateLibrary': {'id': 'l2', 'codeTemplates': {'codeTemplate': {'id': 't1'}}}}}"),
                libraries, listing, "4", 1).body);
        assertEquals(2, both.path("list").path("codeTemplateLibrary").size());
        // A POST to a template path has no current document to read.
        assertNull(TemplateWrites.currentPath("POST", "/codeTemplates/t1"));
    }

    @Test
    void alertChangesArePlacedByTheirIdAndCarryOnlyTheirFields() throws Exception {
        // A POST without an id, or a PUT whose body id differs from the path, gets no read path.
        assertNull(AlertWrites.readPath("POST", "/alerts", json("{'alertModel': {'name': 'no id'}}")));
        assertNull(AlertWrites.readPath("PUT", "/alerts/a1", json("{'alertModel': {'id': 'a2'}}")));
        // The query string is dropped from the read path.
        assertEquals("/alerts/a1", AlertWrites.readPath("PUT", "/alerts/a1?x=1", json("{'alertModel': {'id': 'a1'}}")));
        // A nested @class, even deep in trigger, is refused.
        assertTrue(AlertWrites.build("PUT", "/alerts/a1", json("{'alertModel': {'trigger': {'@class': 'x'}}}"), null, "4").refusal.startsWith("an alert change carries only"));
        assertTrue(AlertWrites.build("POST", "/alerts", json("{'alertModel': {}, 'extra': 1}"), null, "4").refusal.startsWith("an alert change carries only"));
        assertFalse(AlertWrites.applies("DELETE", "/alerts/a1"));
    }

    @Test
    void settingsChangesCarryOnlyTheirFieldsAndKeepTheSavedPassword() throws Exception {
        JsonNode current = json("{'serverSettings': {'serverName': 'a', 'smtpPassword': 'secret', 'queueBufferSize': 5}}");
        // A POST with a query still counts as a server settings write, while a GET does not.
        SettingsWrites.Kind server = SettingsWrites.kind("POST", "/server/settings?x=1");
        assertEquals("a server settings change carries only the environment name, server name and SMTP settings",
                SettingsWrites.build(server, json("{'serverSettings': {'queueBufferSize': 9}}"), current, "4").refusal);
        // A change without smtpPassword keeps the saved "secret", and one that names a password
        // replaces it.
        assertEquals("secret", json(SettingsWrites.build(server, json("{'serverSettings': {'serverName': 'b'}}"), current, "4").body).path("serverSettings").path("smtpPassword").asText());
        assertEquals("new", json(SettingsWrites.build(server, json("{'serverSettings': {'smtpPassword': 'new'}}"), current, "4").body).path("serverSettings").path("smtpPassword").asText());
        assertNull(SettingsWrites.kind("GET", "/server/settings"));
        byte[] other = "{'smtpPassword': 'x'}".getBytes();
        // For other paths maskAnswer returns the very same array, untouched.
        assertSame(other, SettingsWrites.maskAnswer("/server/other", other));
    }

    @Test
    void groupChangesMustBeExactlyTheirShape() throws Exception {
        String group = "{'id': 'g', 'name': 'G', 'description': '', 'revision': 1, 'channels': ['c']}";
        // The built text is a multipart body with a part named removedChannelGroupIds.
        assertTrue(GroupWrites.build(json("{'channelGroups': [" + group + "], 'removedChannelGroupIds': ['r']}")).contains("name=\"removedChannelGroupIds\""));
        // A missing removal list, a string revision ('1') or a number among the channel ids each
        // gives null.
        assertNull(GroupWrites.build(json("{'channelGroups': [" + group + "]}")));
        assertNull(GroupWrites.build(json("{'channelGroups': [" + group.replace("1", "'1'") + "], 'removedChannelGroupIds': []}")));
        assertNull(GroupWrites.build(json("{'channelGroups': [" + group.replace("['c']", "[1]") + "], 'removedChannelGroupIds': []}")));
        assertFalse(GroupWrites.kept(json("{'boolean': true}")));
    }

    @Test
    void dependencyChangesNameOnlyPairsOfTwoChannels() throws Exception {
        JsonNode current = json("{'set': {'channelDependency': {'dependentId': 'a', 'dependencyId': 'b'}}}");
        // Only added and removed lists are allowed, so a set is refused.
        assertEquals("a dependency change lists only the pairs added and removed", DependencyWrites.build(json("{'set': []}"), current).refusal);
        assertEquals("a channel never depends on itself", DependencyWrites.build(json("{'added': [{'dependentId': 'a', 'dependencyId': 'a'}]}"), current).refusal);
        assertTrue(DependencyWrites.build(json("{'removed': [{'dependentId': 'a'}]}"), current).refusal.startsWith("a dependency pair carries only"));
        JsonNode removal = json("{'removed': [{'dependentId': 'a', 'dependencyId': 'b'}]}");
        // Removing the only current pair, a to b, leaves an empty channelDependency array.
        assertEquals("{\"set\":{\"channelDependency\":[]}}", DependencyWrites.build(removal, current).body);
        assertFalse(DependencyWrites.kept(removal, current));
    }
}
