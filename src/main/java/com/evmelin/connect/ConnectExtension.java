/*
 * The host extension. The engine loads it with the path of its settings file and calls start and
 * stop; it hands ConnectAgent this engine, reached through its REST API with LocalApi, and keeps
 * the settings file up to date after pairing and after the engine user is made.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Links this engine to Connect Hub through a ConnectAgent. */
public final class ConnectExtension implements ConnectAgent.Engine {
    private static final Logger LOG = LogManager.getLogger(ConnectExtension.class);
    /**
     * Username given to the engine user when the settings name none; ensureEngineUser reuses a
     * user of this name if the engine already has one.
     */
    private static final String ENGINE_USER = "connect-hub";
    /** Bounds how much of an oversized configuration is counted before it is called too large to count. */
    private static final long MAX_COUNTED = 256L * 1024 * 1024;

    private final Path file;
    /**
     * Bytes last parsed; settings() compares each fresh read against them, so an unchanged file
     * keeps returning the same ConnectSettings object.
     */
    private byte[] loaded;
    /**
     * Raw properties behind current; save starts from these, so keys that ConnectSettings never
     * exposes survive a rewrite.
     */
    private Properties properties;
    private ConnectSettings current;
    /**
     * Built on first use from the settings of that moment and then kept, so later changes to
     * engineUrl or the keystore settings don't reach it.
     */
    private LocalApi api;
    /**
     * Null before start and after stop; start creates and registers it only when null.
     */
    private ConnectAgent agent;

    public ConnectExtension(Path settingsFile) {
        file = settingsFile;
    }

    /** The same object until the settings file changes; the last good one while the file can't be read. */
    @Override
    public synchronized ConnectSettings settings() {
        // Every call rereads the whole file, but it parses only when nothing has loaded yet or the
        // bytes differ.
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (current == null || !Arrays.equals(bytes, loaded)) {
                Properties read = new Properties();
                read.load(new ByteArrayInputStream(bytes));
                properties = read;
                current = new ConnectSettings(read);
                loaded = bytes;
            }
        } catch (IOException e) {
            // A read failure before any successful load has nothing to fall back to, so it
            // escapes; after that the last snapshot is returned.
            if (current == null) throw new UncheckedIOException(e);
        }
        return current;
    }

    /** Writes the changed settings in place of the file, in one move. */
    private synchronized void save(Map<String, String> values, String... removed) {
        // Refreshes properties from disk first, so edits made to the file since the last read are
        // merged rather than overwritten; the lock is reentrant, so this nested synchronized call
        // can't deadlock.
        settings();
        Properties changed = new Properties();
        changed.putAll(properties);
        changed.putAll(values);
        // Removals come after the merge, so a key both given and removed ends up absent;
        // savePairing uses this to drop pairingKey.
        for (String key : removed) changed.remove(key);
        try {
            // The temporary file sits in the settings file's own directory so the atomic move
            // stays on one file system and readers see either the old file or the new one.
            Path written = Files.createTempFile(file.toAbsolutePath().getParent(), "connect", ".properties");
            try (OutputStream out = Files.newOutputStream(written)) {
                changed.store(out, "Connect Hub extension settings");
            }
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void savePairing(String engineId, String name, String privateKeyBase64, String hubPublicKeyBase64) {
        // Map.of rejects null values, so a null argument throws before anything is written.
        save(Map.of("engineId", engineId, "engineName", name, "privateKey", privateKeyBase64,
                "hubPublicKey", hubPublicKeyBase64), "pairingKey");
    }

    private synchronized LocalApi api() throws Exception {
        if (api == null) {
            ConnectSettings s = settings();
            api = new LocalApi(s.text("engineUrl"), s.text("keystore"), s.text("keystoreType"),
                    String.valueOf(s.text("keystorePassword")).toCharArray());
        }
        return api;
    }

    @Override
    public String ensureEngineUser() {
        ConnectSettings s = settings();
        String admin = s.text("adminUser"), adminPassword = s.text("adminPassword");
        // A null return means success; any text is a reason meant for display.
        if (admin == null || adminPassword == null) return "There is no engine user yet, and the settings name no administrator to create one.";
        String user = s.engineUser().isEmpty() ? ENGINE_USER : s.engineUser();
        try {
            // The list is searched first, so an existing user is reused and only given a new
            // password.
            String id = userId(user, admin, adminPassword);
            if (id == null) {
                String made = ConnectProtocol.JSON.createObjectNode().set("user", ConnectProtocol.JSON.createObjectNode()
                        .put("username", user).put("firstName", "Connect").put("lastName", "Hub")).toString();
                int status = api().call("POST", "/users", made, admin, adminPassword).status;
                if (status >= 300) return "The engine refused to create the engine user (HTTP " + status + ").";
                // The id is taken from a second read of the user list rather than from the
                // creation answer.
                id = userId(user, admin, adminPassword);
                if (id == null) return "The engine didn't keep the new engine user.";
            }
            // 24 random bytes give a 32-character URL-safe Base64 password without padding (24 × 4
            // / 3 = 32).
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            int status = api().call("PUT", "/users/" + id + "/password", password, admin, adminPassword).status;
            if (status >= 300) return "The engine refused the engine user's password (HTTP " + status + ").";
            // Credentials are stored only after the engine has accepted the password.
            save(Map.of("engineUser", user, "engineUserPassword", password));
            record("SUCCESS", "Created the engine user " + user, Map.of());
            return null;
        } catch (Exception e) {
            // Only the exception's class name is logged or returned, never its message.
            LOG.warn("Evmelin Hub: engine user not created (" + e.getClass().getSimpleName() + ")");
            return "Can't create the engine user: signing in to this engine as " + admin + " failed (" + e.getClass().getSimpleName() + ").";
        }
    }

    private String userId(String username, String admin, String password) throws Exception {
        LocalApi.Result users = api().call("GET", "/users", null, admin, password);
        // Any status but 200 throws here, and ensureEngineUser turns that throw into its failure
        // text.
        if (users.status != 200) throw new IllegalStateException("users unreadable");
        // items also accepts a lone user object that is not wrapped in an array.
        for (JsonNode user : ConnectProtocol.items(ConnectProtocol.JSON.readTree(users.body).path("list").path("user"))) {
            if (username.equals(user.path("username").asText())) return user.path("id").asText();
        }
        return null;
    }

    @Override
    public LocalApi.Result call(String method, String path, String body) throws Exception {
        ConnectSettings s = settings();
        // Credentials are taken from the current settings on every call, so a newly saved engine
        // user is used at once.
        return api().call(method, path, body, s.engineUser(), s.engineUserPassword());
    }

    @Override
    public LocalApi.Result fetchLarge(String path, int maxBytes) throws Exception {
        ConnectSettings s = settings();
        return api().call("GET", path, null, s.engineUser(), s.engineUserPassword(), maxBytes);
    }

    @Override
    public LocalApi.Result fetchXml(String path, int maxBytes) throws Exception {
        ConnectSettings s = settings();
        // MAX_COUNTED caps how far an oversized response is counted, separately from maxBytes.
        return api().fetchXml(path, s.engineUser(), s.engineUserPassword(), maxBytes, MAX_COUNTED);
    }

    @Override
    public void record(String outcome, String description, Map<String, String> actor) {
        // The actor map is appended only when it has entries.
        LOG.info(outcome + ": " + description + (actor.isEmpty() ? "" : " " + actor));
    }

    @Override
    public String engineVersion() { return settings().text("engineVersion"); }

    @Override
    public String family() { return settings().text("family"); }

    public synchronized void start() {
        if (agent == null) agent = ConnectAgent.register(new ConnectAgent(this));
        agent.start();
    }

    public synchronized void stop() {
        // Dropping the agent makes the next start create and register a new one.
        if (agent != null) agent.close();
        agent = null;
    }
}
