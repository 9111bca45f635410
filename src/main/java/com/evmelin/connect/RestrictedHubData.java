/*
 * Decides which engine requests may pass under the patient-data restriction and cuts their JSON
 * responses down to a fixed set of fields. allowed matches the method with an exact path, or a
 * pattern for channel and connector controls; filter then replaces any error status with a generic
 * message, rejects disallowed paths, hands three endpoints to ServerTasks and sends everything
 * else through project. project builds a new tree, copying only names listed in NUMBERS,
 * CONTAINERS and STATES plus well-formed channel ids, so any unlisted field is dropped rather than
 * passed through.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Allow-list filter for Hub-origin requests and responses under the patient-data restriction. */
public final class RestrictedHubData {
    private RestrictedHubData() {}

    /**
     * Only GET and POST can pass. GET paths must match exactly, so an extra or reordered query
     * parameter is refused.
     */
    public static boolean allowed(String method, String path) {
        if (path == null) return false;
        if ("GET".equals(method)) {
            return path.equals("/channels/statuses?includeUndeployed=true")
                    || path.equals("/channels/statuses")
                    || path.equals("/channels/idsAndNames")
                    || path.equals("/extensions/evmelin/runtime")
                    || path.equals("/extensions/datapruner/status");
        }
        // The 36-character class takes a channel id of hex digits and hyphens, and the connector
        // number one to nine digits. For example,
        // "/channels/<id>/connector/3/_stop?returnErrors=true" passes, while the same path without
        // "?returnErrors=true" is refused.
        return "POST".equals(method) && (
                path.matches("/channels/[0-9a-fA-F-]{36}/(_(start|stop|pause|resume)|connector/[0-9]{1,9}/_(start|stop))\\?returnErrors=true")
                || path.equals("/server/_testEmail")
                || path.equals("/channels/_clearAllStatistics")
                || path.equals("/extensions/datapruner/_start")
                || path.equals("/extensions/datapruner/_stop"));
    }

    private static final Set<String> NUMBERS = Set.of(
        "schemaVersion", "observedAt", "uptimeMs", "heapUsedBytes", "heapMaxBytes", "threadCount", "deadlockedThreads",
        "diskTotalBytes", "diskUsableBytes", "metaDataId", "deployedRevisionDelta",
        "received", "sent", "error", "queued", "filtered", "RECEIVED", "SENT", "ERROR", "QUEUED", "FILTERED", "TRANSFORMED", "PENDING");
    private static final Set<String> CONTAINERS = Set.of("list", "dashboardStatus", "childStatuses", "statistics", "lifetimeStatistics", "entry", "map");
    private static final Set<String> STATES = Set.of("STARTED", "STOPPED", "PAUSED", "PAUSING", "STARTING", "STOPPING", "UNDEPLOYED", "DEPLOYING", "UNDEPLOYING", "CHANNEL", "SOURCE_CONNECTOR", "DESTINATION_CONNECTOR", "RECEIVED", "SENT", "ERROR", "QUEUED", "FILTERED", "TRANSFORMED", "PENDING");

    public static byte[] filter(byte[] body, int status) throws Exception {
        return filter(null, null, body, status);
    }

    public static byte[] filter(String method, String path, byte[] body, int status) throws Exception {
        // The status is checked before the path, so an error body is never parsed and no engine
        // error text reaches the caller.
        if (status >= 400) return "{\"error\":\"Operation unavailable under the Hub patient-data restriction. Review details locally.\"}".getBytes(StandardCharsets.UTF_8);
        // Through the two-argument overload, path is null, so the allow-list check and the three
        // endpoint cases are skipped and only projection applies.
        if (path != null && !allowed(method, path)) throw new IllegalStateException("not allowed under the restriction");
        // A null or empty body is parsed as an empty object, which projects to {}.
        JsonNode node = ConnectProtocol.JSON.readTree(body == null || body.length == 0 ? "{}".getBytes() : body);
        if (path != null && "POST".equals(method) && path.equals("/server/_testEmail")) {
            return ConnectProtocol.JSON.writeValueAsBytes(ServerTasks.testEmailResult(node));
        }
        if (path != null && "GET".equals(method) && path.equals("/extensions/datapruner/status")) {
            return ConnectProtocol.JSON.writeValueAsBytes(ServerTasks.prunerStatus(node));
        }
        if (path != null && "POST".equals(method) && path.equals("/extensions/datapruner/_start")) {
            return ConnectProtocol.JSON.writeValueAsBytes(ServerTasks.prunerStarted(node));
        }
        return ConnectProtocol.JSON.writeValueAsBytes(project(node, 0));
    }

    private static JsonNode project(JsonNode node, int depth) {
        // Nesting deeper than 20 levels is cut off to an empty object.
        if (depth > 20) return ConnectProtocol.JSON.createObjectNode();
        if (node.isArray()) {
            ArrayNode array = ConnectProtocol.JSON.createArrayNode();
            // Scalar array elements are dropped; only nested objects and arrays are kept, each
            // projected in turn.
            for (JsonNode child : node) if (child.isContainerNode()) array.add(project(child, depth + 1));
            return array;
        }
        ObjectNode output = ConnectProtocol.JSON.createObjectNode();
        if (!node.isObject()) return output;
        node.fields().forEachRemaining(entry -> {
            String name = entry.getKey();
            JsonNode value = entry.getValue();
            // Only integral values are kept, so a listed name that carries a string or a decimal
            // is left out.
            if (NUMBERS.contains(name) && value.isIntegralNumber()) output.set(name, value);
            else if (CONTAINERS.contains(name) && value.isContainerNode()) output.set(name, project(value, depth + 1));
            else if ((name.equals("state") || name.equals("statusType") || name.equals("status")) && value.isTextual() && STATES.contains(value.asText())) output.set(name, value);
            else if (name.equals("channelId") && value.isTextual() && value.asText().matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                // Replace any real channel name with one derived from the id
                output.set(name, value);
                // The first eight characters of the id become the name. For example, an id
                // starting "1a2b3c4d-" gives "Channel 1a2b3c4d". An incoming name field is never
                // copied, since "name" is in none of the sets.
                output.put("name", "Channel " + value.asText().substring(0, 8));
            }
        });
        return output;
    }
}
