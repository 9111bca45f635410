/*
 * Channel dependency saves from the Hub. The change lists the pairs of channel ids added and removed;
 * it is applied to the engine's current set, which is written whole. The engine silently drops a set
 * with a loop, so the saved set is read back and checked against the change.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rebuilds channel dependency writes from the engine's current set. */
public final class DependencyWrites {
    private DependencyWrites() {}

    /** A rebuilt body, or the plain reason it was refused. */
    static final class Built {
        public final String refusal, body;

        private Built(String refusal, String body) { this.refusal = refusal; this.body = body; }
    }

    /** The current set less the removed pairs, plus the added ones it lacks. */
    static Built build(JsonNode change, JsonNode current) throws Exception {
        if (!ConnectProtocol.only(change, List.of("added", "removed")))
            return new Built("a dependency change lists only the pairs added and removed", null);
        for (String list : List.of("added", "removed")) {
            for (JsonNode pair : ConnectProtocol.items(change.get(list))) {
                if (pair.size() != 2 || !pair.path("dependentId").isTextual() || !pair.path("dependencyId").isTextual())
                    return new Built("a dependency pair carries only a dependent and a dependency channel id", null);
                if (pair.get("dependentId").equals(pair.get("dependencyId"))) return new Built("a channel never depends on itself", null);
            }
        }
        Set<List<String>> removed = pairs(change.get("removed")), held = new HashSet<>();
        ArrayNode rebuilt = ConnectProtocol.JSON.createArrayNode();
        for (JsonNode saved : ConnectProtocol.items(current.path("set").path("channelDependency"))) {
            if (!removed.contains(pair(saved)) && held.add(pair(saved))) rebuilt.add(saved.deepCopy());
        }
        for (JsonNode added : ConnectProtocol.items(change.get("added"))) {
            if (held.add(pair(added))) rebuilt.add(added.deepCopy());
        }
        ObjectNode body = ConnectProtocol.JSON.createObjectNode();
        body.putObject("set").set("channelDependency", rebuilt);
        return new Built(null, ConnectProtocol.JSON.writeValueAsString(body));
    }

    /** True when the saved set holds every added pair and no removed one. */
    static boolean kept(JsonNode change, JsonNode saved) {
        Set<List<String>> held = pairs(saved.path("set").path("channelDependency"));
        return held.containsAll(pairs(change.get("added"))) && Collections.disjoint(held, pairs(change.get("removed")));
    }

    private static List<String> pair(JsonNode node) { return List.of(node.path("dependentId").asText(), node.path("dependencyId").asText()); }

    private static Set<List<String>> pairs(JsonNode list) {
        Set<List<String>> pairs = new HashSet<>();
        ConnectProtocol.items(list).forEach(node -> pairs.add(pair(node)));
        return pairs;
    }
}
