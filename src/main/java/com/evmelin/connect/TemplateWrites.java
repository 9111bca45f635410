/*
 * Code template and library saves from the Hub, rebuilt here: a change's few allowed fields are
 * overlaid on a deep copy of the engine's current copy, and the whole resource is written, stamped
 * with the engine's version and the time. No library is removed; each names only known templates.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/** Rebuilds code template and library writes from the engine's current copy. */
public final class TemplateWrites {
    private TemplateWrites() {}

    private static final String TEMPLATE_ONLY = "a code template change carries only its id, name, contexts, type and code";
    private static final String LIBRARY_ONLY = "a code template library change carries only each library's id, name, description, channels and template ids";

    /** A rebuilt body, or the plain reason it was refused. */
    static final class Built {
        public final String refusal, body;

        private Built(String refusal, String body) { this.refusal = refusal; this.body = body; }
    }

    /** The read path, query left off, for PUT /codeTemplates/{id} and PUT /codeTemplateLibraries; else null. */
    static String currentPath(String method, String path) {
        String bare = ConnectProtocol.bare(path);
        return "PUT".equals(method) && bare.matches("/codeTemplates/[^/]+|/codeTemplateLibraries") ? bare : null;
    }

    /** The template change overlaid on the current template, or the library change on the current libraries. */
    static Built build(String path, JsonNode change, JsonNode current, JsonNode listing, String engineVersion, long now) throws Exception {
        if (path.startsWith("/codeTemplates/")) {
            JsonNode id = change.path("codeTemplate").path("id");
            if (!templateShaped(change) || (!id.isMissingNode() && !id.equals(current.path("codeTemplate").path("id")))) return new Built(TEMPLATE_ONLY, null);
            ObjectNode rebuilt = current.deepCopy();
            overlay((ObjectNode) rebuilt.get("codeTemplate"), change.get("codeTemplate"), engineVersion, now);
            return new Built(null, ConnectProtocol.JSON.writeValueAsString(rebuilt));
        }
        if (!change.path("list").isObject() || !only(change, "list") || !only(change.get("list"), "codeTemplateLibrary")) return new Built(LIBRARY_ONLY, null);
        List<JsonNode> libraries = ConnectProtocol.items(change.get("list").get("codeTemplateLibrary"));
        List<JsonNode> known = ConnectProtocol.items(listing.path("list").path("codeTemplate"));
        for (JsonNode library : libraries) {
            if (!only(library, "id", "name", "description", "includeNewChannels", "enabledChannelIds", "disabledChannelIds", "codeTemplates")
                    || !only(library.path("enabledChannelIds"), "string") || !only(library.path("disabledChannelIds"), "string")
                    || !only(library.path("codeTemplates"), "codeTemplate")) return new Built(LIBRARY_ONLY, null);
            for (JsonNode template : ConnectProtocol.items(library.path("codeTemplates").path("codeTemplate"))) {
                if (!only(template, "id")) return new Built(LIBRARY_ONLY, null);
                if (known.stream().noneMatch(listed -> listed.path("id").equals(template.path("id"))))
                    return new Built("a code template library names a code template that the engine doesn't have", null);
            }
        }
        ArrayNode rebuilt = ConnectProtocol.JSON.createArrayNode();
        ConnectProtocol.items(current.path("list").path("codeTemplateLibrary")).forEach(library -> rebuilt.add(library.deepCopy()));
        for (JsonNode library : libraries) {
            ObjectNode target = null;
            for (JsonNode saved : rebuilt) if (saved.path("id").equals(library.path("id"))) target = (ObjectNode) saved;
            overlay(target != null ? target : rebuilt.addObject(), library, engineVersion, now);
        }
        ObjectNode body = ConnectProtocol.JSON.createObjectNode();
        body.putObject("list").set("codeTemplateLibrary", rebuilt);
        return new Built(null, ConnectProtocol.JSON.writeValueAsString(body));
    }

    /** A new template from the change, refused when the listing already holds its name. */
    static Built buildNew(JsonNode change, JsonNode listing, String engineVersion, long now) throws Exception {
        if (!templateShaped(change)) return new Built(TEMPLATE_ONLY, null);
        if (ConnectProtocol.items(listing.path("list").path("codeTemplate")).stream().anyMatch(known -> known.path("name").equals(change.get("codeTemplate").path("name"))))
            return new Built("the engine already has a code template with this name", null);
        ObjectNode made = ConnectProtocol.JSON.createObjectNode();
        overlay(made.putObject("codeTemplate"), change.get("codeTemplate"), engineVersion, now);
        return new Built(null, ConnectProtocol.JSON.writeValueAsString(made));
    }

    private static boolean templateShaped(JsonNode change) {
        JsonNode template = change.path("codeTemplate"), contexts = template.path("contextSet");
        return template.isObject() && only(change, "codeTemplate") && only(template, "id", "name", "contextSet", "properties")
                && only(template.path("properties"), "type", "code") && only(contexts, "delegate") && only(contexts.path("delegate"), "contextType");
    }

    /** Sets each of the change's fields on the target (a template's properties field by field), then stamps it. */
    private static void overlay(ObjectNode target, JsonNode change, String engineVersion, long now) {
        change.properties().forEach(field -> {
            if ("properties".equals(field.getKey())) target.withObjectProperty("properties").setAll((ObjectNode) field.getValue().deepCopy());
            else target.set(field.getKey(), field.getValue().deepCopy());
        });
        target.put("@version", engineVersion);
        target.putObject("lastModified").put("time", now).put("timezone", "UTC");
    }

    /** True for a missing value, or an object with no field outside the given ones. */
    private static boolean only(JsonNode node, String... fields) {
        return node.isMissingNode() || ConnectProtocol.only(node, List.of(fields));
    }
}
