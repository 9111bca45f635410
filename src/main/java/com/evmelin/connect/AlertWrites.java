/*
 * Alert saves from the Hub, rebuilt here: a change may name only an alert's id, name, on/off, its
 * trigger's error types, text pattern and channels, and its action groups. It is merged onto the
 * engine's copy of the alert (or makes a new one) and the whole alert is written.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/** Rebuilds alert creations and saves from the engine's current copy. */
public final class AlertWrites {
    private AlertWrites() {}

    private static final String ONLY = "an alert change carries only its name, on/off, what triggers it (error types, text pattern, channels) and who hears about it";
    private static final List<String> FIELDS = List.of("id", "name", "enabled", "trigger", "actionGroups");
    private static final List<String> TRIGGER = List.of("errorEventTypes", "regex", "alertChannels");

    /** A rebuilt body, or the plain reason it was refused. */
    static final class Built {
        public final String refusal, body;

        private Built(String refusal, String body) { this.refusal = refusal; this.body = body; }
    }

    /** True for POST /alerts and PUT /alerts/{id}. */
    static boolean applies(String method, String path) {
        String bare = ConnectProtocol.bare(path);
        return ("POST".equals(method) && "/alerts".equals(bare)) || ("PUT".equals(method) && bare.matches("/alerts/[^/]+"));
    }

    /** /alerts/{id}: the PUT's id, or a creation's own id; null when none fits or a PUT body names another. */
    static String readPath(String method, String path, JsonNode proposal) {
        JsonNode named = proposal.path("alertModel").path("id");
        String id = "PUT".equals(method) ? ConnectProtocol.bare(path).substring("/alerts/".length()) : named.asText("");
        if (!id.matches("[\\w-]+") || (!named.isMissingNode() && !named.asText().equals(id))) return null;
        return "/alerts/" + id;
    }

    /** The proposal merged onto the existing alert (its trigger field by field), or a new alert when none exists. */
    static Built build(String method, String path, JsonNode proposal, JsonNode existing, String engineVersion) throws Exception {
        JsonNode change = proposal.path("alertModel"), trigger = change.path("trigger");
        if (!change.isObject() || proposal.size() != 1 || !ConnectProtocol.only(change, FIELDS) || (!trigger.isMissingNode() && !ConnectProtocol.only(trigger, TRIGGER)))
            return new Built(ONLY, null);
        ObjectNode rebuilt = existing == null ? ConnectProtocol.JSON.createObjectNode() : existing.deepCopy();
        ObjectNode alert = rebuilt.withObjectProperty("alertModel");
        change.properties().forEach(field -> {
            if (!"trigger".equals(field.getKey())) alert.set(field.getKey(), field.getValue().deepCopy());
        });
        if (trigger.isObject()) alert.withObjectProperty("trigger").setAll((ObjectNode) trigger.deepCopy());
        alert.put("@version", engineVersion);
        return new Built(null, ConnectProtocol.JSON.writeValueAsString(rebuilt));
    }
}
