/*
 * The signed protocol between this engine and Connect Hub, and the rules for what a Hub request may
 * do here. Keys are Ed25519; every text that is signed is a fixed label followed by one field a line.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Keys, signatures, envelope checks and the abilities rules for Hub requests. */
public final class ConnectProtocol {
    private ConnectProtocol() {}

    /**
     * One shared mapper for every parse and write in these classes.
     */
    public static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Ten minutes: an envelope whose expiry lies further ahead than this is refused as expired.
     */
    private static final long MAX_AHEAD_MS = 10 * 60_000L;

    public static KeyPair newKeyPair() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /**
     * X.509 SubjectPublicKeyInfo bytes in standard, padded Base64; publicKey reverses it.
     */
    public static String publicKeyBase64(PublicKey key) { return Base64.getEncoder().encodeToString(key.getEncoded()); }

    public static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /**
     * PKCS#8 bytes in standard, padded Base64; privateKey reverses it.
     */
    public static String privateKeyBase64(PrivateKey key) { return Base64.getEncoder().encodeToString(key.getEncoded()); }

    public static PrivateKey privateKey(String base64) throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** URL-safe Base64 of the Ed25519 signature over the UTF-8 message. */
    public static String sign(PrivateKey key, String message) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(message.getBytes(StandardCharsets.UTF_8));
        // Signatures use the URL-safe alphabet without padding, unlike the key encodings; verify
        // decodes them the same way.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
    }

    static boolean verify(PublicKey key, String message, String signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(signature));
        } catch (Exception e) { return false; }
    }

    public static String sessionMessage(String engineId, String challenge) {
        // The label, the engine id and the challenge, one per line.
        return "evmelin-connect-session-v1\n" + engineId + "\n" + challenge;
    }

    /** The text an envelope's signature covers: every other field in order, the actor as JSON with sorted keys. */
    static String requestMessage(JsonNode envelope) throws Exception {
        // A missing body gives an empty line, and a missing or null actor gives an empty line too.
        // Example: id a1, engine e, GET /channels, no body, no actor and expiresAt 1000 give the
        // label line, then a1, e, GET and /channels, two empty lines, and 1000. The actor is
        // re-serialised with its keys sorted, so the sender's key order doesn't change the text.
        JsonNode actor = envelope.get("actor");
        return "evmelin-connect-request-v1\n" + envelope.path("id").asText() + "\n" + envelope.path("engineId").asText()
                + "\n" + envelope.path("method").asText() + "\n" + envelope.path("path").asText()
                + "\n" + envelope.path("body").asText("") + "\n"
                + (actor == null || actor.isNull() ? "" : JSON.writeValueAsString(JSON.convertValue(actor, TreeMap.class)))
                + "\n" + envelope.path("expiresAt").asLong();
    }

    /** An array's elements; a single object as a list of one; nothing for a missing, null or empty value. */
    static List<JsonNode> items(JsonNode node) {
        List<JsonNode> list = new ArrayList<>();
        // A value node whose text is empty also counts as nothing, so an empty string gives an
        // empty list.
        if (node == null || node.isMissingNode() || node.isNull() || (node.isValueNode() && node.asText().isEmpty())) return list;
        if (node.isArray()) node.forEach(list::add);
        else list.add(node);
        return list;
    }

    /** True for an object with no field outside the given ones. */
    static boolean only(JsonNode node, Collection<String> fields) {
        // Anything but an object is false; an empty object is true.
        return node.isObject() && node.properties().stream().allMatch(field -> fields.contains(field.getKey()));
    }

    /** Remembers each envelope id until its envelope expires. */
    public static final class ReplayCache {
        /**
         * Envelope id mapped to the expiry it was accepted with.
         */
        private final Map<String, Long> seen = new HashMap<>();

        synchronized boolean firstUse(String id, long expiresAt, long now) {
            // Expired ids are pruned on every call, so the map holds only unexpired envelopes;
            // putIfAbsent makes only the first sight of an id succeed.
            seen.values().removeIf(until -> until < now);
            return seen.putIfAbsent(id, expiresAt) == null;
        }
    }

    /** An envelope after its checks; refusal is null when it may be answered. */
    public static final class Checked {
        public final String id, method, path, body, refusal;
        public final Map<String, String> actor;

        public Checked(String id, String method, String path, String body, Map<String, String> actor, String refusal) {
            this.id = id;
            this.method = method;
            this.path = path;
            this.body = body;
            this.actor = actor == null ? Map.of() : actor;
            this.refusal = refusal;
        }

        public boolean ok() { return refusal == null; }
    }

    public static Checked check(JsonNode envelope, PublicKey hubKey, String engineId, ConnectSettings.Allow allow, ReplayCache replay, long now) {
        JsonNode idNode = envelope.get("id");
        // A non-text id becomes null, but a well-formed id is still carried on a malformed answer
        // so it can be matched.
        String id = idNode != null && idNode.isTextual() ? idNode.asText() : null;
        JsonNode body = envelope.path("body"), actorNode = envelope.path("actor");
        // The body must be text in the URL-safe Base64 alphabet with optional trailing '='; it is
        // not decoded here.
        boolean shaped = id != null && id.matches("[A-Za-z0-9_-]{1,64}")
                && envelope.path("engineId").isTextual() && envelope.path("method").isTextual()
                && envelope.path("path").isTextual() && envelope.path("signature").isTextual()
                && envelope.path("expiresAt").isIntegralNumber()
                && (body.isMissingNode() || body.isNull() || (body.isTextual() && body.asText().matches("[A-Za-z0-9_-]*=*")))
                && (actorNode.isMissingNode() || actorNode.isNull() || actorNode.isObject());
        Map<String, String> actor = new TreeMap<>();
        // The loop stops at the first actor value that is not text, which marks the envelope
        // malformed.
        for (Iterator<Map.Entry<String, JsonNode>> it = actorNode.fields(); shaped && it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            shaped = field.getValue().isTextual();
            actor.put(field.getKey(), field.getValue().asText());
        }
        if (!shaped) return new Checked(id, null, null, null, null, "malformed");
        String method = envelope.get("method").asText(), path = envelope.get("path").asText();
        String text = body.isTextual() ? body.asText() : null;
        long expiresAt = envelope.get("expiresAt").asLong();
        String refusal;
        try {
            // The checks run in order and each runs only if the ones before it passed, so the
            // replay cache records only signed, current envelopes meant for this engine.
            refusal = verify(hubKey, requestMessage(envelope), envelope.get("signature").asText()) ? null : "signature";
        } catch (Exception e) { refusal = "signature"; }
        if (refusal == null && !envelope.get("engineId").asText().equals(engineId)) refusal = "wrong engine";
        // Example: with now at 1,000,000 ms, expiresAt must fall between 1,000,000 and 1,600,000
        // inclusive.
        if (refusal == null && (now > expiresAt || expiresAt > now + MAX_AHEAD_MS)) refusal = "expired";
        if (refusal == null && !replay.firstUse(id, expiresAt, now)) refusal = "replayed";
        if (refusal == null) refusal = refusal(method, path, text, allow);
        return new Checked(id, method, path, text, actor, refusal);
    }

    static String bare(String path) { return path.split("\\?", 2)[0]; }

    /** Null when the settings' abilities allow the request, else a plain reason. */
    public static String refusal(String method, String path, String body, ConnectSettings.Allow allow) {
        // The first rule that fails gives the reason; null means every rule passed.
        if (!Set.of("GET", "POST", "PUT", "DELETE").contains(method)) return "only GET, POST, PUT and DELETE are answered";
        if (path == null || !path.startsWith("/")) return "a request path starts with /";
        if ("GET".equals(method) && body != null) return "a read carries no body";
        // The patient-data restriction is applied before the three abilities.
        if (allow.restricted && !RestrictedHubData.allowed(method, path)) return "not allowed under the patient-data restriction";
        // Example: for /channels/abc/_deploy?x=1, bare is /channels/abc/_deploy and last is
        // _deploy.
        String bare = bare(path), last = bare.substring(bare.lastIndexOf('/') + 1);
        boolean post = "POST".equals(method), read = "GET".equals(method);
        boolean search = post && "_search".equals(last);
        boolean send = post && bare.matches("/channels/[^/]+/messages");
        // Any POST whose last segment starts with '_' other than _search, such as _deploy.
        boolean control = post && last.startsWith("_") && !search;
        // Appending '/' makes a read of /channels/x/messages itself match, as well as reads below
        // it.
        if (!allow.content && (send || (read && (bare + "/").contains("/messages/")))) return "message content isn't shared with Connect Hub on this engine";
        if (!allow.operations && control) return "Connect Hub may not start, stop or test things on this engine";
        // PUT, DELETE and any POST that is not a control, a search or a message send count as
        // configuration changes, as does reading /server/configuration. For example, DELETE
        // /channels/x needs administration, while POST /channels/x/_deploy needs only operations.
        if (!allow.administration && ((!read && !control && !search && !send) || (read && "/server/configuration".equals(bare))))
            return "Connect Hub may not change this engine's configuration";
        return null;
    }

    /** The body the engine is sent: without content, a message search loses its text and content filters. */
    public static String studioBody(String method, String path, String body, boolean content) throws Exception {
        // The body is passed through unchanged unless content is off and the request is a POST to
        // a path ending /messages/_search or /messages/count/_search.
        if (content || body == null || !"POST".equals(method) || !bare(path).matches(".*/messages(/count)?/_search")) return body;
        JsonNode filter = JSON.readTree(body);
        // Filters are stripped both at the top level and inside a nested messageFilter object.
        for (JsonNode node : List.of(filter, filter.path("messageFilter"))) {
            if (node.isObject()) ((ObjectNode) node).remove(List.of("textSearch", "contentSearch"));
        }
        return JSON.writeValueAsString(filter);
    }

    /** True for a write to a resource that is written only rebuilt, when no rebuild handled it. */
    public static boolean mustRebuild(String method, String path) {
        // The path pattern covers the listed collections and anything below them, plus the three
        // exact paths.
        return ("PUT".equals(method) || "POST".equals(method)) && TemplateWrites.currentPath(method, path) == null
                && bare(path).matches("/(codeTemplates|codeTemplateLibraries|alerts|channelgroups)(/.*)?|/server/settings"
                        + "|/server/channelDependencies|/extensions/evmelin/channel-groups");
    }

    /** The engine's user list with each user's id, username and names only. */
    public static byte[] usersAnswer(byte[] body) throws Exception {
        // Fields other than these four are dropped, and absent ones are left out rather than set
        // to null; the answer always holds user as an array, even for one user.
        ArrayNode kept = JSON.createArrayNode();
        for (JsonNode user : items(JSON.readTree(body).path("list").path("user"))) {
            ObjectNode copy = kept.addObject();
            for (String field : List.of("id", "username", "firstName", "lastName")) {
                if (user.has(field)) copy.set(field, user.get(field));
            }
        }
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("list").set("user", kept);
        return JSON.writeValueAsBytes(answer);
    }

    public static String contentType(String method, String path) {
        String bare = bare(path);
        if ("/channelgroups/_bulkUpdate".equals(bare)) return "multipart/form-data; boundary=" + GroupWrites.BOUNDARY;
        // Message sends and password changes go as plain text; everything else but the group bulk
        // update goes as JSON.
        if (("POST".equals(method) && bare.matches("/channels/[^/]+/messages")) || bare.matches("/users/[^/]+/password")) return "text/plain";
        return "application/json";
    }
}
