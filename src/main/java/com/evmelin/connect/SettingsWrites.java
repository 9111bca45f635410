/*
 * Settings resources that the Hub may write, rebuilt here: a change may name only its kind's fields,
 * is overlaid on the engine's current settings, and the whole resource is written. The saved SMTP
 * password never leaves in a read: it is masked, and a change carrying the mask keeps it.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/** Rebuilds settings writes and masks the saved SMTP password in settings reads. */
public final class SettingsWrites {
    private SettingsWrites() {}

    /** Stands for the saved password in reads; a change carrying it keeps the saved one. */
    public static final String MASK = "********";
    private static final String PASSWORD = "smtpPassword";

    /** Each settings resource the Hub may write: its path, its root key and the fields a change may carry. */
    enum Kind {
        SERVER("/server/settings", "serverSettings", "a server settings change carries only the environment name, server name and SMTP settings",
                "environmentName", "serverName", "smtpHost", "smtpPort", "smtpTimeout", "smtpFrom", "smtpSecure", "smtpAuth", "smtpUsername", PASSWORD);

        final String path, root, refusal;
        final List<String> fields;

        Kind(String path, String root, String refusal, String... fields) {
            this.path = path;
            this.root = root;
            this.refusal = refusal;
            this.fields = List.of(fields);
        }
    }

    /** A rebuilt body, or the plain reason it was refused. */
    static final class Built {
        public final String refusal, body;

        private Built(String refusal, String body) { this.refusal = refusal; this.body = body; }
    }

    /** The settings resource that a PUT or POST writes, query left off; else null. */
    static Kind kind(String method, String path) {
        if (!"PUT".equals(method) && !"POST".equals(method)) return null;
        for (Kind kind : Kind.values()) if (kind.path.equals(ConnectProtocol.bare(path))) return kind;
        return null;
    }

    /** The change overlaid on the current settings; the mask or no password keeps the saved one. */
    static Built build(Kind kind, JsonNode change, JsonNode current, String engineVersion) throws Exception {
        JsonNode fields = change.path(kind.root);
        if (change.size() != 1 || !ConnectProtocol.only(fields, kind.fields))
            return new Built(kind.refusal, null);
        ObjectNode rebuilt = current.deepCopy(), settings = (ObjectNode) rebuilt.get(kind.root);
        fields.properties().forEach(field -> {
            JsonNode value = field.getValue();
            if (!PASSWORD.equals(field.getKey()) || !(value.isNull() || MASK.equals(value.asText()))) settings.set(field.getKey(), value.deepCopy());
        });
        settings.put("@version", engineVersion);
        return new Built(null, ConnectProtocol.JSON.writeValueAsString(rebuilt));
    }

    /** A successful read's body: the server settings with a non-empty SMTP password masked; any other path's body untouched. */
    static byte[] maskAnswer(String path, byte[] body) throws Exception {
        if (!Kind.SERVER.path.equals(ConnectProtocol.bare(path))) return body;
        JsonNode answer = ConnectProtocol.JSON.readTree(body), settings = answer.path(Kind.SERVER.root), saved = settings.path(PASSWORD);
        if (!saved.isMissingNode() && !saved.isNull() && !"".equals(saved.textValue())) ((ObjectNode) settings).put(PASSWORD, MASK);
        return ConnectProtocol.JSON.writeValueAsBytes(answer);
    }
}
