/*
 * Channel group saves from the Hub. The change names the groups that stay and the ids of the groups
 * removed; it becomes the engine's bulk-update form, whose parts channelGroups and
 * removedChannelGroupIds are JSON. The engine refuses a group changed since the Hub read it by
 * answering false.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/** Builds the engine's channel group bulk update from a Hub change. */
public final class GroupWrites {
    private GroupWrites() {}

    /** The multipart boundary of the bulk-update body. */
    public static final String BOUNDARY = "evmelin-connect-channel-groups-5f2c9e";

    /** The multipart/form-data body for POST /channelgroups/_bulkUpdate, or null when the change isn't exactly that shape. */
    static String build(JsonNode change) throws Exception {
        if (!exactly(change, "channelGroups", "removedChannelGroupIds") || !change.get("channelGroups").isArray()
                || !texts(change.get("removedChannelGroupIds"))) return null;
        ArrayNode groups = ConnectProtocol.JSON.createArrayNode();
        for (JsonNode group : change.get("channelGroups")) {
            if (!exactly(group, "id", "name", "description", "revision", "channels") || !group.get("id").isTextual() || !group.get("name").isTextual()
                    || !group.get("description").isTextual() || !group.get("revision").isIntegralNumber() || !texts(group.get("channels"))) return null;
            ObjectNode copy = groups.addObject();
            for (String field : List.of("id", "name", "description", "revision")) copy.set(field, group.get(field));
            ArrayNode channels = copy.putObject("channels").putArray("channel");
            group.get("channels").forEach(id -> channels.addObject().put("id", id.asText()).put("revision", 0));
        }
        return part("channelGroups", "channelGroup", groups) + part("removedChannelGroupIds", "string", change.get("removedChannelGroupIds"))
                + "--" + BOUNDARY + "--\r\n";
    }

    /** True when the engine answered true: it kept every group. */
    static boolean kept(JsonNode engineAnswer) { return engineAnswer.isBoolean() && engineAnswer.booleanValue(); }

    private static String part(String name, String key, JsonNode items) throws Exception {
        ObjectNode set = ConnectProtocol.JSON.createObjectNode();
        set.putObject("set").set(key, items);
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: application/json\r\n\r\n"
                + ConnectProtocol.JSON.writeValueAsString(set) + "\r\n";
    }

    private static boolean exactly(JsonNode node, String... fields) {
        return node.isObject() && node.size() == fields.length && List.of(fields).stream().allMatch(node::has);
    }

    private static boolean texts(JsonNode node) {
        if (!node.isArray()) return false;
        for (JsonNode item : node) if (!item.isTextual()) return false;
        return true;
    }
}
