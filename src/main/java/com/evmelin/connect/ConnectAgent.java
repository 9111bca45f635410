/*
 * Keeps a local engine linked to a remote Hub over outbound HTTPS. A poller thread pairs once,
 * opens a signed session, then long-polls for signed request envelopes and hands each checked one
 * to a small worker pool. Each worker calls the engine through the Engine interface and posts
 * exactly one reply per request id. Some writes are rebuilt as read-current, merge, write under
 * one static monitor per resource kind, and replies may be filtered before they leave. A
 * generation counter shared by start, stop, the loop and the workers lets stale threads end on
 * their own. After a poll, a once-a-day configuration backup may be queued on a separate
 * one-thread pool and uploaded in parts.
 */
package com.evmelin.connect;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps this engine connected to Connect Hub: pairs with a pairing key, then long-polls the Hub
 *  for requests and answers them locally. It originates every connection (outbound HTTPS).
 *  Daemon threads throughout; no timers. */
public final class ConnectAgent {
    /** The extension this agent ships in — reported in the Connect Hub hello. */
    public static final String EXTENSION_VERSION = "1.21.8";

    /** What the agent needs from the host extension. */
    public interface Engine {
        /**
         * Read afresh on every loop pass and again while a request is handled, so a change takes
         * effect on the next pass. run rebuilds its HTTP client whenever this returns a different
         * object.
         */
        ConnectSettings settings();

        /**
         * Called only by pair, after the Hub key has passed the fingerprint check, with the name
         * cut to 120 characters. The next loop pass expects settings() to report the new engine
         * id.
         */
        void savePairing(String engineId, String name, String privateKeyBase64, String hubPublicKeyBase64);

        /** Creates the engine user if absent; on failure returns a short, plain-language reason. */
        String ensureEngineUser();

        /** Calls the engine's own REST API. */
        LocalApi.Result call(String method, String path, String body) throws Exception;

        /** Backup-only read of a large resource, capped at maxBytes. */
        LocalApi.Result fetchLarge(String path, int maxBytes) throws Exception;

        /** A large raw XML read for the Backup Config feature. Default: unsupported. */
        default LocalApi.Result fetchXml(String path, int maxBytes) throws Exception {
            // Reached for GET /server/configuration. The exception lands in answer's outer catch,
            // which turns it into a 502 "engine call failed" reply.
            throw new UnsupportedOperationException("XML reads");
        }

        /** Plain-language activity record (shown on the Connect page). */
        void record(String outcome, String description, Map<String, String> actor);

        /** Engine version reported to the Hub. */
        String engineVersion();

        /** Engine family reported to the Hub. */
        String family();

        /** Stores a licence delivered by the Hub. Default no-op. */
        default void deliverLicence(String licence) {}
    }

    /** Serializes each read-merge-write save of the channel dependencies. */
    private static final Object DEPENDENCY_WRITES = new Object();
    /** Serializes each channel group save. */
    private static final Object GROUP_WRITES = new Object();
    /** Serializes each read-merge-write save of an alert. */
    private static final Object ALERT_WRITES = new Object();
    /** Serializes each read-merge-write save of a code template. */
    private static final Object TEMPLATE_WRITES = new Object();
    /** Serializes each read-merge-write save of engine settings. */
    private static final Object SETTINGS_WRITES = new Object();

    /**
     * Log lines carry exception class names or Hub status text only, never request bodies.
     */
    private static final Logger LOG = LogManager.getLogger(ConnectAgent.class);
    private static final int MAX_HUB_BODY = 6 * 1024 * 1024;   // largest Hub response we will buffer
    private static final int MAX_ENVELOPES = 8;                 // per poll; the rest wait for the next poll
    private static final long MIN_POLL_MS = 1_000;              // a non-blocking answer can't become a hot loop
    /**
     * Set as engineProblem, which status() shows in place of status until an engine answer below
     * 500 clears it.
     */
    private static final String SIGN_IN_PROBLEM = "Connected, but can't sign in to this engine as its engine user. Check the user under Advanced (retried every 5 minutes).";

    private final Engine engine;
    /**
     * One cache for the agent's lifetime, passed to every envelope check, so checks made in
     * different polls share it.
     */
    private final ConnectProtocol.ReplayCache replay = new ConnectProtocol.ReplayCache();
    /** Daemon pool: a slow engine call never stalls the poll. */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "evmelin-connect-worker"); t.setDaemon(true); return t; });
    /** Bumped on every start/stop; each poller thread captures its own generation, so a leftover
     *  loop dies at its next check. */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Written by the poller, the workers and stop, and read by UI callers, hence volatile. A null
     * token means no Hub session, and the next loop pass opens one.
     */
    private volatile String token, engineProblem, status = "Disconnected";
    /**
     * Once set it is never cleared, so current(gen), start, maybeBackup and backup all refuse work
     * from then on.
     */
    private volatile boolean closed; // set by close()
    /**
     * Stays 0 until the first poll that completes while its loop is still current.
     */
    private volatile long lastContact;
    /**
     * Touched only inside the synchronized start and stop, so no volatile is needed.
     */
    private Thread poller;

    public ConnectAgent(Engine engine) {
        this.engine = engine;
        // Lets idle pool threads end after their keep-alive (30 s for workers, 60 s for backups)
        // instead of lingering.
        workers.allowCoreThreadTimeOut(true);
        // backups is declared further down, but all field initializers run before the constructor
        // body, so it is already set here.
        backups.allowCoreThreadTimeOut(true);
    }

    /**
     * Read without a lock by current(); written only under the class lock by register and
     * unregister.
     */
    private static volatile ConnectAgent current;

    /** Registers the given instance as the current one and returns it. */
    public static synchronized ConnectAgent register(ConnectAgent agent) {
        current = agent;
        return agent;
    }

    /** The current instance, or null when none is registered. */
    public static ConnectAgent current() { return current; }

    /** Deregisters this instance iff it is still current. */
    private static synchronized void unregister(ConnectAgent agent) {
        // Closing an older agent after a newer one was registered leaves the newer one in place.
        if (current == agent) current = null;
    }

    public String status() {
        // An engine-side problem outranks the Hub status. For example, a failed engine-user
        // sign-in shows SIGN_IN_PROBLEM even while the Hub session is live.
        String problem = engineProblem;
        return problem != null ? problem : status;
    }

    /** True when the agent holds a live Hub session and has no engine-side fault. */
    public boolean healthy() {
        // Depends on the exact text set by run just before each poll; changing that string breaks
        // this check.
        return engineProblem == null && token != null && "Connected to Connect Hub".equals(status);
    }

    /** Current settings (for the UI). */
    public ConnectSettings settings() { return engine.settings(); }
    public long lastContact() { return lastContact; } // epoch ms of the last completed Hub round trip

    public synchronized void start() {
        // A closed agent, or one whose connect mode is off, starts nothing. A later start or
        // restart is needed once the mode is switched on.
        if (closed || !engine.settings().connectMode()) return;
        // A prior poller notices the generation bump and dies on its own; interrupt wakes it sooner.
        if (poller != null) poller.interrupt();
        // The new loop owns this generation; any older loop sees a different value at its next
        // current(gen) check or pause slice and returns.
        final long gen = generation.incrementAndGet();
        Thread t = new Thread(() -> run(gen), "evmelin-connect");
        t.setDaemon(true);
        poller = t;
        t.start();
    }

    public synchronized void stop() {
        // Dropping the token here and clearing status makes the UI show Disconnected at once, even
        // while a leftover round trip is still in flight.
        generation.incrementAndGet(); // every in-flight run loop dies at its next check
        token = null;
        status = "Disconnected";
        engineProblem = null;
        workers.getQueue().clear(); // queued, unanswered work belongs to a disconnected session
        if (poller != null) {
            poller.interrupt();
            // A later start makes a fresh thread; no thread is ever reused.
            poller = null;
        }
    }

    /** Final teardown: stops the agent, shuts down both pools and deregisters this instance. */
    public synchronized void close() {
        // A second close finds closed set and returns, so pools are shut down and the instance
        // deregistered only once.
        if (closed) return; // idempotent
        closed = true;
        stop();
        // shutdownNow interrupts running tasks; backup checks the interrupt flag between parts and
        // stops uploading.
        workers.shutdownNow();
        backups.shutdownNow();
        unregister(this);
    }

    public synchronized void restart() {
        // Both calls take this same monitor, which Java lets the holder re-enter, so restart runs
        // as one step against concurrent start/stop calls.
        stop();
        start();
    }

    /**
     * True only while the agent is open and no start or stop has bumped the generation since this
     * loop or task captured gen.
     */
    private boolean current(long gen) { return !closed && generation.get() == gen; }

    /**
     * Builds a client with a 10 s connect timeout and, when settings name a proxy, a fixed proxy
     * selector for that host and port.
     */
    private static HttpClient http(ConnectSettings s) {
        var b = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER); // redirects off: bearer/challenges must not follow a redirect
        if (s.proxy() != null)
            b.proxy(ProxySelector.of(new InetSocketAddress(s.proxy().getHost(), s.proxy().getPort())));
        return b.build();
    }

    private void run(long gen) {
        // Reset to 1 s after each good poll and doubled after each failure up to 5 minutes: 1, 2,
        // 4 … 256 s, then 300 s.
        long backoff = 1_000;
        // The HTTP client is rebuilt only when the settings change.
        HttpClient http = null;
        ConnectSettings httpFor = null;
        while (current(gen)) {
            ConnectSettings s = engine.settings();
            // The comparison is by identity, so the client is rebuilt only when settings() returns
            // a different object, for example after a proxy change.
            if (http == null || s != httpFor) { http = http(s); httpFor = s; }
            // Taken before any network call, so the minimum-interval pause below counts the whole
            // round trip.
            long iterationStart = System.currentTimeMillis();
            try {
                if (s.engineId() == null) {
                    // With neither an engine id nor a pairing key there is nothing to do, so the
                    // loop checks again every 30 s.
                    if (s.pairingKey() == null) { status = "Waiting for a pairing key"; pause(gen, 30_000); continue; }
                    // A refused pairing throws HubRefused marked permanent, which pauses the loop
                    // 5 minutes before it retries with whatever key is saved then.
                    pair(http, s);
                    continue; // settings re-read on the next pass
                }
                // Without an engine user and password, create one before opening a Hub session.
                if (s.engineUser().isEmpty() || s.engineUserPassword() == null) {
                    // Returns null on success. Settings are not re-read here; the pause and
                    // continue let the next pass pick up the new credentials.
                    String mintProblem = engine.ensureEngineUser();
                    if (mintProblem != null) {
                        engineProblem = mintProblem;
                        pause(gen, 60_000); // back off instead of busy-looping
                        continue;
                    }
                    engineProblem = null;
                    pause(gen, MIN_POLL_MS); // loop back and open the Hub session with the new credentials
                    continue;
                }
                // Paired but without readable keys, no session can be signed, so the loop waits a
                // minute and shows a disconnect-and-reconnect hint.
                if (s.privateKey() == null || s.hubPublicKey() == null) {
                    engineProblem = "This engine's saved connection can't be read. Click Disconnect, then connect again with a new pairing key from Evmelin.";
                    status = "Not connected";
                    pause(gen, 60_000);
                    continue;
                }
                // The token is null on the first pass, after stop, after any failure and after a
                // 401 from the poll, so a new signed session is opened only then.
                if (token == null) openSession(http, s);
                status = "Connected to Connect Hub";
                pollOnce(http, s, gen);
                if (current(gen)) {
                    // Runs on the poller thread but only queues work on the backup pool, so the
                    // next poll is not delayed by an upload.
                    maybeBackup(http, s);
                    lastContact = System.currentTimeMillis();
                    backoff = 1_000;
                    // A Hub answer that comes back instantly must not become a tight loop.
                    long elapsed = System.currentTimeMillis() - iterationStart;
                    // For example, a poll answered in 300 ms pauses another 700 ms, so there is at
                    // most about one poll a second.
                    if (elapsed < MIN_POLL_MS) pause(gen, MIN_POLL_MS - elapsed);
                }
            } catch (HubRefused e) {
                // Returning before touching token or status keeps this leftover loop from
                // overwriting what stop or a newer loop has already set.
                if (!current(gen)) return; // a stop/disconnect overlapped this round trip
                token = null;
                status = e.getMessage();
                LOG.warn("Evmelin Hub: " + e.getMessage());
                // A permanent refusal, such as a bad pairing key or a revoked engine, waits the
                // full 5 minutes; others wait the current backoff.
                pause(gen, e.permanent ? 300_000 : backoff);
                backoff = Math.min(backoff * 2, 300_000);
            } catch (Exception e) {
                if (!current(gen)) return;
                token = null;
                // Never the raw exception text: class name only.
                status = "Can't reach " + s.hub().replaceFirst("^https?://", "")
                        + ". Check outbound HTTPS from this server, or set a proxy under Advanced. Retrying.";
                LOG.warn("Evmelin Hub: Connect Hub unreachable (" + e.getClass().getSimpleName() + "); retrying");
                // Adds up to half the backoff at random. With a 4 s backoff the pause is 4 to 6 s,
                // so many engines don't retry in step.
                pause(gen, backoff + ThreadLocalRandom.current().nextLong(backoff / 2 + 1)); // jittered
                backoff = Math.min(backoff * 2, 300_000);
            }
        }
    }

    /** Interruptible sleep that wakes the instant this run loop is no longer current. */
    private void pause(long gen, long millis) {
        // Sleeps in slices of at most 250 ms, so a stop or restart is noticed within a quarter
        // second even without an interrupt.
        long end = System.currentTimeMillis() + millis;
        while (current(gen) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(250, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException ignored) {
                // Catching the exception clears the interrupt flag. The caller's loop then tests
                // current(gen) and ends on its own if it was stopped.
                return;
            }
        }
    }

    /** Hex SHA-256 of the decoded Hub public key. */
    static String fingerprint(String hubPublicKeyBase64) throws Exception {
        // Hashes the decoded key bytes, not the Base64 text, so two encodings of the same key give
        // the same fingerprint.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(Base64.getDecoder().decode(hubPublicKeyBase64));
        return HexFormat.of().formatHex(digest);
    }

    /** Accepts an expected fingerprint of 16 or 64 hex characters, compared against that prefix
     *  of the key's fingerprint. */
    static boolean fingerprintMatches(String expected, String actualHubKeyBase64) throws Exception {
        String presented = fingerprint(actualHubKeyBase64);
        // Any other length, or null, never matches. A 16-character value is checked against the
        // first 16 hex digits; a 64-character value against the whole SHA-256 digest.
        if (expected == null || (expected.length() != 16 && expected.length() != 64)) return false;
        // Compared with MessageDigest.isEqual, so the check time does not depend on where the
        // first differing character is.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                presented.substring(0, expected.length()).getBytes(StandardCharsets.US_ASCII));
    }

    private void pair(HttpClient http, ConnectSettings s) throws Exception {
        // A fresh key pair is made for every attempt. Only the private half of a successful
        // pairing is kept, through savePairing.
        KeyPair kp = ConnectProtocol.newKeyPair();
        JsonNode answer = post(http, s, "/engine/v1/pair", ConnectProtocol.JSON.createObjectNode()
                .put("pairingKey", s.pairingKey())
                .put("publicKey", ConnectProtocol.publicKeyBase64(kp.getPublic()))
                .put("family", engine.family())
                .put("engineVersion", engine.engineVersion())
                .put("extensionVersion", EXTENSION_VERSION), null);
        // A missing field reads as empty text, which fails the engine-id pattern or the empty-key
        // test and is refused as permanent.
        String engineId = answer.path("engineId").asText("");
        String hubKey = answer.path("hubPublicKey").asText("");
        if (!engineId.matches("eng_[A-Za-z0-9_-]{8,40}") || hubKey.isEmpty())
            throw new HubRefused("Pairing answer was invalid", true);
        // The Hub key is parsed before the fingerprint check and before anything is saved; the
        // parsed result itself is discarded here.
        ConnectProtocol.publicKey(hubKey);
        // Without an expected fingerprint the Hub key can't be checked, so pairing is refused
        // rather than trusting whatever key the answer carries.
        String fingerprint = s.hubKeyFingerprint();
        if (fingerprint == null) {
            engine.record("FAILURE", "Refused to pair: the pairing key doesn't name Connect Hub's key", Map.of());
            throw new HubRefused("This pairing key can't be checked against Connect Hub's key. Ask Evmelin for a new pairing key.", true);
        }
        if (!fingerprintMatches(fingerprint, hubKey)) {
            engine.record("FAILURE", "Refused to pair: Connect Hub's key doesn't match the pairing key", Map.of());
            // Permanent: retrying the same pair cannot change the fingerprint.
            throw new HubRefused("Refused to pair: the Hub key doesn't match the pairing key. A network device may be intercepting the connection; tell Evmelin.", true);
        }
        String name = answer.path("name").asText("");
        // Names longer than 120 characters are cut to their first 120.
        engine.savePairing(engineId, name.length() > 120 ? name.substring(0, 120) : name,
                ConnectProtocol.privateKeyBase64(kp.getPrivate()), hubKey);
        engine.record("SUCCESS", "Paired with Connect Hub as " + engineId, Map.of());
        status = "Paired";
        LOG.info("Evmelin Hub: paired with Connect Hub as " + engineId);
    }

    private void openSession(HttpClient http, ConnectSettings s) throws Exception {
        // Session opening takes two round trips: ask for a challenge for this engine id, then post
        // it back signed with the paired private key.
        String challenge = post(http, s, "/engine/v1/session",
                ConnectProtocol.JSON.createObjectNode().put("engineId", s.engineId()), null).path("challenge").asText("");
        // A malformed challenge is non-permanent, so the loop retries with the normal backoff.
        if (!challenge.matches("[A-Za-z0-9_-]{20,100}")) throw new HubRefused("Session challenge was invalid", false);
        PrivateKey privateKey = ConnectProtocol.privateKey(s.privateKey());
        ObjectNode proof = ConnectProtocol.JSON.createObjectNode().put("engineId", s.engineId()).put("challenge", challenge)
                .put("signature", ConnectProtocol.sign(privateKey, ConnectProtocol.sessionMessage(s.engineId(), challenge)));
        // The hello reports the engine's family and versions and its current allowed abilities,
        // including whether backup is on.
        ObjectNode hello = proof.putObject("hello");
        hello.put("family", engine.family()).put("engineVersion", engine.engineVersion())
                .put("extensionVersion", EXTENSION_VERSION);
        hello.putObject("allowed").put("content", s.allow().content).put("operations", s.allow().operations)
                .put("administration", s.allow().administration).put("backup", s.backupEnabled())
                .put("restricted", s.allow().restricted);
        JsonNode answer = post(http, s, "/engine/v1/session/proof", proof, null);
        // asText(null) yields null when the field is absent, which is refused as non-permanent and
        // retried.
        token = answer.path("token").asText(null);
        if (token == null) throw new HubRefused("Session was not granted", false);
        licence(answer);
    }

    /** Hands an optional licence string (at most 4096 characters) in a Hub answer to the engine. */
    void licence(JsonNode answer) {
        // Checked on every session grant and every poll answer. A missing, non-text or
        // over-4096-character value is ignored without error.
        JsonNode l = answer == null ? null : answer.get("licence");
        if (l == null || !l.isTextual() || l.asText().length() > 4096) return;
        try { engine.deliverLicence(l.asText()); }
        catch (RuntimeException runtimeFailure) {
            // A failed delivery must not drop the Hub session.
            LOG.warn("Evmelin Hub: licence not stored: " + runtimeFailure.getMessage());
        }
    }

    /** Records at most ten refusals a minute; the rest are summed into one record. */
    private static final int MAX_RECORDED_REFUSALS_PER_MINUTE = 10;
    /**
     * The window, count and dropped total are guarded by recordRefusal's lock, since several
     * workers can refuse at once.
     */
    private long refusalWindow; private int refusalCount; private int refusalsDropped;
    private synchronized void recordRefusal(ConnectProtocol.Checked c) {
        long now = System.currentTimeMillis();
        // The dropped total is reported only when a refusal arrives after the window ends. For
        // example, 12 refusals in one minute record 10, and the next refusal after that minute
        // first records "Refused 2 more …".
        if (now - refusalWindow > 60_000) {
            if (refusalsDropped > 0) engine.record("FAILURE", "Refused " + refusalsDropped + " more Connect Hub requests in the last minute", Map.of());
            refusalWindow = now; refusalCount = 0; refusalsDropped = 0;
        }
        if (++refusalCount <= MAX_RECORDED_REFUSALS_PER_MINUTE)
            engine.record("FAILURE", "Refused Connect Hub request: " + c.refusal + (c.path != null ? " (" + c.method + " " + c.path + ")" : ""), c.actor);
        else refusalsDropped++;
    }

    private void pollOnce(HttpClient http, ConnectSettings s, long gen) throws Exception {
        // Sent with the current token and a 20 s timeout; the Hub may hold the request open until
        // work arrives.
        HttpResponse<InputStream> response = http.send(
                HttpRequest.newBuilder(URI.create(s.hub() + "/engine/v1/requests")).timeout(Duration.ofSeconds(20))
                        .header("Authorization", "Bearer " + token).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 204) { response.body().close(); return; } // nothing waiting
        // Returning with no token makes the next loop pass open a new session instead of counting
        // this as a failure.
        if (response.statusCode() == 401) { response.body().close(); token = null; return; } // session lost — reopen
        if (response.statusCode() != 200) { response.body().close(); throw new HubRefused("Connect Hub answered " + response.statusCode(), false); }
        // Parsed once per poll and shared by every envelope check below.
        PublicKey hubKey = ConnectProtocol.publicKey(s.hubPublicKey());
        int taken = 0;
        JsonNode answer = ConnectProtocol.JSON.readTree(boundedBody(response));
        licence(answer);
        // Envelopes beyond the cap are not handled in this poll.
        for (JsonNode envelope : answer.path("requests")) {
            // For example, with 10 envelopes the first 8 are checked and queued, and the loop
            // breaks at the ninth.
            if (++taken > MAX_ENVELOPES) break;
            // Checks run on the poller thread, in envelope order, before any worker sees them; the
            // result, refused or not, goes to a worker.
            ConnectProtocol.Checked c = ConnectProtocol.check(envelope, hubKey, s.engineId(), s.allow(), replay,
                    System.currentTimeMillis());
            try {
                // The pool has two threads and a 16-slot queue, so at most 18 requests are in hand
                // at once. Each task carries this loop's generation so it can tell whether
                // settings changed after queueing.
                workers.execute(() -> answer(http, s, c, gen));
            } catch (RejectedExecutionException full) {
                // Queue full: answer instead of leaving the request hanging.
                respond(http, s, c.id, 503, "application/json", "{\"error\":\"engine busy\"}".getBytes());
            }
        }
    }

    /** Reads a Hub response body with a hard size cap. */
    private static String boundedBody(HttpResponse<InputStream> response) throws Exception {
        try (InputStream in = response.body()) {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // The size test runs before each write, so the buffer never grows past
                // MAX_HUB_BODY. The whole answer is refused, not cut short.
                if (collected.size() + read > MAX_HUB_BODY) throw new HubRefused("Connect Hub sent an oversized answer", false);
                collected.write(buffer, 0, read);
            }
            return collected.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Routing order matters: envelope refusals, staleness, current abilities, then each special
     * write path, the configuration read, test email and rebuild refusals, and finally the plain
     * engine call. Every path ends in exactly one respond.
     */
    private void answer(HttpClient http, ConnectSettings s, ConnectProtocol.Checked c, long gen) {
        try {
            if (!c.ok()) {
                // A bad signature also changes the visible status, since it means the paired Hub
                // key no longer matches whatever is signing.
                if ("signature".equals(c.refusal)) { status = "Connect Hub's signing key doesn't match. Ask Evmelin to check, or pair this engine again."; LOG.warn("Evmelin Hub: refused a request not signed by the paired Connect Hub key"); }
                if ("expired".equals(c.refusal)) status = "Connected, but Hub requests arrive expired: check this server's clock.";
                recordRefusal(c);
                // Signature and malformed refusals answer 400; every other envelope refusal
                // answers 403.
                respond(http, s, c.id, "signature".equals(c.refusal) || "malformed".equals(c.refusal) ? 400 : 403,
                        "application/json", ("{\"error\":\"" + c.refusal.replace("\"", "") + "\"}").getBytes());
                return;
            }
            // A stop or restart after queueing makes this task stale; it answers 503 so the Hub
            // can retry under the new settings.
            if (!current(gen)) { // the settings changed after this job was queued
                respond(http, s, c.id, 503, "application/json", "{\"error\":\"engine settings changed; retry\"}".getBytes());
                return;
            }
            // Abilities re-checked at execution time against the current settings.
            String denial = ConnectProtocol.refusal(c.method, c.path, c.body, engine.settings().allow());
            if (denial != null) {
                recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denial));
                respond(http, s, c.id, 403, "application/json", ("{\"error\":\"" + denial.replace("\"", "") + "\"}").getBytes());
                return;
            }
            // The envelope body is URL-safe Base64; a request without a body stays null.
            String body = c.body == null ? null : new String(Base64.getUrlDecoder().decode(c.body), StandardCharsets.UTF_8);
            body = ConnectProtocol.studioBody(c.method, c.path, body, engine.settings().allow().content);
            // A non-null path means this request writes code, and the engine's current copy is
            // read from that path.
            String codePath = TemplateWrites.currentPath(c.method, c.path);
            LocalApi.Result engineResult = null;
            if (codePath != null) {
                // A template save is read-current + overlay + whole write, done inside the monitor.
                String denied; boolean sent = false;
                synchronized (TEMPLATE_WRITES) {
                    try {
                        LocalApi.Result current = engine.call("GET", codePath, null);
                        boolean templatePath = c.path.startsWith("/codeTemplates/");
                        // The full listing is read unless the request targets /codeTemplates/ and
                        // an item already exists there.
                        LocalApi.Result listed = (current.status == 200 && templatePath)
                                ? null : engine.call("GET", "/codeTemplates", null);
                        if (listed != null && listed.status != 200) denied = "the engine's code templates couldn't be read to check this change";
                        else if (current.status == 404 && templatePath) {
                            // Nothing exists at the requested id: build a creation.
                            TemplateWrites.Built made = TemplateWrites.buildNew(ConnectProtocol.JSON.readTree(body), ConnectProtocol.JSON.readTree(listed.body), engine.engineVersion(), System.currentTimeMillis());
                            // At a template path with nothing there yet, the write becomes a
                            // creation built against the full listing.
                            denied = made.refusal;
                            if (denied == null) body = made.body;
                        } else if (current.status != 200) denied = "the engine's code templates couldn't be read to check this change";
                        else {
                            TemplateWrites.Built built = TemplateWrites.build(c.path, ConnectProtocol.JSON.readTree(body), ConnectProtocol.JSON.readTree(current.body), listed == null ? null : ConnectProtocol.JSON.readTree(listed.body), engine.engineVersion(), System.currentTimeMillis());
                            denied = built.refusal;
                            if (denied == null) body = built.body;
                        }
                        // The engine's answer is kept in engineResult and relayed by the shared
                        // tail at the end, which masks, records and responds.
                        if (denied == null) { sent = true; engineResult = engine.call(c.method, c.path, body); }
                    } catch (Exception ex) {
                        // A failure in a read or a parse is answered as a refusal with this reason;
                        // one in the write itself leaves its outcome unknown (a 502 "not confirmed").
                        if (sent) {
                            engine.record("FAILURE", "Connect Hub: " + c.method + " " + c.path + " (not confirmed: " + ex.getClass().getSimpleName() + ")", c.actor);
                            respond(http, s, c.id, 502, "application/json", "{\"error\":\"the engine may have changed the code templates but didn't confirm it; check them\"}".getBytes());
                            return;
                        }
                        denied = "the engine's code templates couldn't be read to check this change";
                    }
                }
                if (denied != null) {
                    recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denied));
                    respond(http, s, c.id, 403, "application/json", ("{\"error\":\"" + denied.replace("\"", "") + "\"}").getBytes());
                    return;
                }
            }
            if (AlertWrites.applies(c.method, c.path)) {
                // An alert save is read-current + merge + write, done inside the monitor.
                synchronized (ALERT_WRITES) {
                    String denied = null;
                    boolean sent = false;
                    LocalApi.Result done = null;
                    try {
                        JsonNode proposal = ConnectProtocol.JSON.readTree(body);
                        JsonNode existing = null;
                        String readPath = AlertWrites.readPath(c.method, c.path, proposal);
                        // A null read path means the proposal itself couldn't be placed, so it is
                        // refused before the engine is read.
                        if (readPath == null) {
                            denied = "an alert change carries only its name, on/off, what triggers it (error types, text pattern, channels) and who hears about it";
                        } else {
                            LocalApi.Result current = engine.call("GET", readPath, null);
                            // A 404, 204 or empty body counts as no alert. That is acceptable for
                            // a creation but refused for a PUT, which needs an existing alert to
                            // merge into.
                            boolean absent = current.status == 404 || current.status == 204 || current.body == null
                                    || current.body.length == 0;
                            if (!absent && current.status != 200) denied = "the engine's copy of this alert couldn't be read to check this change";
                            else if (absent && "PUT".equals(c.method)) denied = "the engine has no alert with this id";
                            else if (!absent) existing = ConnectProtocol.JSON.readTree(current.body);
                        }
                        if (denied == null) {
                            AlertWrites.Built built = AlertWrites.build(c.method, c.path, proposal, existing, engine.engineVersion());
                            denied = built.refusal;
                            if (denied == null) {
                                // Set just before the write, so the catch below can tell a failed
                                // read (a 403 refusal) from a write whose outcome is unknown (a
                                // 502 "not confirmed").
                                sent = true;
                                done = engine.call(c.method, c.path, built.body);
                            }
                        }
                    } catch (Exception ex) {
                        if (sent) {
                            engine.record("FAILURE", "Connect Hub: " + c.method + " " + c.path + " (not confirmed: " + ex.getClass().getSimpleName() + ")", c.actor);
                            respond(http, s, c.id, 502, "application/json", "{\"error\":\"the engine may have changed the alert but didn't confirm it; check it\"}".getBytes());
                            return;
                        }
                        denied = "the engine's copy of this alert couldn't be read to check this change";
                    }
                    if (denied != null) {
                        recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denied));
                        respond(http, s, c.id, 403, "application/json", ("{\"error\":\"" + denied.replace("\"", "") + "\"}").getBytes());
                        return;
                    }
                    // Engine answers of 400 and above are still relayed with their own status;
                    // they are only recorded as failures.
                    engine.record(done.status < 400 ? "SUCCESS" : "FAILURE", "Connect Hub: " + c.method + " " + c.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"), c.actor);
                    respond(http, s, c.id, done.status, done.contentType, done.body, done.date);
                    return;
                }
            }
            // A non-null kind means this path is a settings resource, which is always written as a
            // whole-resource PUT, whatever the request method.
            SettingsWrites.Kind settingsKind = SettingsWrites.kind(c.method, c.path);
            if (settingsKind != null) {
                // A settings save is read-current + overlay + whole-resource PUT, done inside the monitor.
                synchronized (SETTINGS_WRITES) {
                    String denied; LocalApi.Result done = null; boolean sent = false;
                    try {
                        LocalApi.Result current = engine.call("GET", c.path, null);
                        // An empty or non-200 read is refused, since the overlay needs the full
                        // current settings as its base.
                        if (current.status == 200 && current.body != null && current.body.length != 0) {
                            SettingsWrites.Built built = SettingsWrites.build(settingsKind, ConnectProtocol.JSON.readTree(body), ConnectProtocol.JSON.readTree(current.body), engine.engineVersion());
                            denied = built.refusal;
                            if (denied == null) { sent = true; done = engine.call("PUT", c.path, built.body); }
                        } else denied = "the engine's current settings couldn't be read to check this change";
                    } catch (Exception ex) {
                        if (sent) {
                            engine.record("FAILURE", "Connect Hub: PUT " + c.path + " (not confirmed: " + ex.getClass().getSimpleName() + ")", c.actor);
                            respond(http, s, c.id, 502, "application/json", "{\"error\":\"the engine may have changed these settings but didn't confirm it; check them\"}".getBytes());
                            return;
                        }
                        denied = "the engine's current settings couldn't be read to check this change";
                    }
                    if (denied != null) {
                        recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denied));
                        respond(http, s, c.id, 403, "application/json", ("{\"error\":\"" + denied.replace("\"", "") + "\"}").getBytes());
                        return;
                    }
                    engine.record(done.status < 400 ? "SUCCESS" : "FAILURE", "Connect Hub: PUT " + c.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"), c.actor);
                    respond(http, s, c.id, done.status, done.contentType, done.body, done.date);
                    return;
                }
            }
            if ("POST".equals(c.method) && "/extensions/evmelin/channel-groups".equals(c.path)) {
                synchronized (GROUP_WRITES) {
                    String update;
                    // A parse failure and a null from build both lead to the same refusal.
                    try { update = GroupWrites.build(ConnectProtocol.JSON.readTree(body)); }
                    catch (Exception ex) { update = null; }
                    if (update == null) {
                        recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, "a channel group change names the groups that stay and the groups removed"));
                        respond(http, s, c.id, 403, "application/json", "{\"error\":\"a channel group change names the groups that stay and the groups removed\"}".getBytes());
                        return;
                    }
                    LocalApi.Result done;
                    try {
                        // override=false is sent so the engine is asked not to overwrite groups
                        // changed since they were read.
                        done = engine.call("POST", "/channelgroups/_bulkUpdate?override=false", update);
                    } catch (Exception ex) {
                        // The write may have happened, so it is reported as unconfirmed (502)
                        // rather than refused.
                        engine.record("FAILURE", "Connect Hub: channel groups (not confirmed: " + ex.getClass().getSimpleName() + ")", c.actor);
                        respond(http, s, c.id, 502, "application/json", "{\"error\":\"the engine may have changed the channel groups but didn't confirm it; check them\"}".getBytes());
                        return;
                    }
                    boolean kept = false;
                    // Only a 200 is inspected. Any other status is relayed as the engine gave it
                    // and recorded as a failure.
                    if (done.status == 200) {
                        try { kept = GroupWrites.kept(ConnectProtocol.JSON.readTree(done.body)); } catch (Exception ignored) {}
                    }
                    engine.record(kept ? "SUCCESS" : "FAILURE", "Connect Hub: channel groups" + (kept ? "" : done.status == 200 ? " (refused: changed since read)" : " (engine answered " + done.status + ")"), c.actor);
                    // The engine answered 200 but the kept check failed, so the Hub is told to
                    // reload with a 409 instead of being shown the 200.
                    if (done.status == 200 && !kept) {
                        respond(http, s, c.id, 409, "application/json", "{\"error\":\"a channel group changed on the engine since the Hub read it; reload and try again\"}".getBytes());
                        return;
                    }
                    respond(http, s, c.id, done.status, done.contentType, done.body, done.date);
                    return;
                }
            }
            if ("PUT".equals(c.method) && "/server/channelDependencies".equals(c.path)) {
                // A dependency save is read-current + merge + PUT + read-back, done inside the monitor.
                synchronized (DEPENDENCY_WRITES) {
                    // The denial status defaults to 403 and becomes 409 only when the read-back
                    // shows the engine didn't keep the change.
                    String denied; int denialStatus = 403; LocalApi.Result done = null; boolean sent = false;
                    try {
                        LocalApi.Result current = engine.call("GET", "/server/channelDependencies", null);
                        JsonNode proposal = ConnectProtocol.JSON.readTree(body);
                        if (current.status != 200) denied = "the engine's channel dependencies couldn't be read to check this change";
                        else {
                            DependencyWrites.Built built = DependencyWrites.build(proposal,
                                    ConnectProtocol.JSON.readTree(current.body));
                            denied = built.refusal;
                            if (denied == null) {
                                sent = true;
                                done = engine.call("PUT", "/server/channelDependencies", built.body);
                                if (done.status < 400) { // the engine silently drops a list it refuses, so read it back
                                    LocalApi.Result saved = engine.call("GET", "/server/channelDependencies", null);
                                    // A failed read-back, or one that doesn't match the proposal,
                                    // turns an apparently good write into a 409 refusal.
                                    if (saved.status != 200 || !DependencyWrites.kept(proposal, ConnectProtocol.JSON.readTree(saved.body))) {
                                        denied = "the engine didn't keep these dependencies (it refuses a list with a loop)";
                                        denialStatus = 409;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        if (sent) {
                            engine.record("FAILURE", "Connect Hub: PUT " + c.path + " (not confirmed: " + ex.getClass().getSimpleName() + ")", c.actor);
                            respond(http, s, c.id, 502, "application/json", "{\"error\":\"the engine may have changed the dependencies but didn't confirm it; check them\"}".getBytes());
                            return;
                        }
                        denied = "the engine's channel dependencies couldn't be read to check this change";
                    }
                    if (denied != null) {
                        recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denied));
                        respond(http, s, c.id, denialStatus, "application/json", ("{\"error\":\"" + denied.replace("\"", "") + "\"}").getBytes());
                        return;
                    }
                    engine.record(done.status < 400 ? "SUCCESS" : "FAILURE", "Connect Hub: PUT " + c.path + (done.status < 400 ? "" : " (engine answered " + done.status + ")"), c.actor);
                    respond(http, s, c.id, done.status, done.contentType, done.body, done.date);
                }
                // Placed after the monitor block, so every dependency request returns here
                // whatever happened inside.
                return;
            }
            if ("GET".equals(c.method) && "/server/configuration".equals(ConnectProtocol.bare(c.path))) {
                // Backup Config: a large raw XML read, stripped before it is relayed.
                LocalApi.Result raw = engine.fetchXml(c.path, 5_505_024);
                LocalApi.Result stripped = raw;
                if (raw.status == 413) { // the body carries the size that was too large
                    long total;
                    // An unreadable size becomes -1 and is still handed to tooLarge.
                    try { total = Long.parseLong(new String(raw.body, StandardCharsets.UTF_8).trim()); }
                    catch (RuntimeException ex) { total = -1L; }
                    stripped = new LocalApi.Result(413, "application/json", ServerTasks.tooLarge(total), raw.date);
                } else if (raw.status == 200) {
                    byte[] redacted;
                    try { redacted = ServerTasks.stripConfiguration(raw.body); } catch (Exception ignored) { redacted = null; }
                    // A stripping failure fails closed with 502 rather than relaying the raw XML.
                    if (redacted == null) stripped = new LocalApi.Result(502, "application/json",
                            "{\"error\":\"the engine's answer couldn't be read safely\"}".getBytes(), raw.date);
                    else if (redacted.length > 5 * 1024 * 1024) stripped = new LocalApi.Result(413, "application/json",
                            ServerTasks.tooLarge(redacted.length), raw.date);
                    else stripped = new LocalApi.Result(200, "application/xml", redacted, raw.date);
                }
                // A failed engine-user sign-in becomes the persistent engine problem; any real answer clears it.
                if (stripped.status == 503 && new String(stripped.body).contains("sign-in failed")) engineProblem = SIGN_IN_PROBLEM;
                else if (stripped.status < 500) engineProblem = null;
                engine.record(stripped.status < 400 ? "SUCCESS" : "FAILURE", "Connect Hub: Backup Config (GET " + c.path + ")" + (stripped.status < 400 ? "" : " (answered " + stripped.status + ")"), c.actor);
                // Method and path are passed on so the restricted-data filter in respond sees what
                // was read.
                respond(http, s, c.id, c.method, c.path, stripped.status, stripped.contentType, stripped.body, stripped.date);
                return;
            }
            // A test email may ask for the saved SMTP password, which is filled in from the engine's settings.
            if ("POST".equals(c.method) && "/server/_testEmail".equals(c.path)) {
                // Stays null when no saved password is wanted or it was filled in; otherwise it
                // holds the refusal reason.
                String denied = null;
                try { if (ServerTasks.wantsSavedPassword(body)) {
                    LocalApi.Result smtp = engine.call("GET", "/server/settings", null);
                    // Only a non-empty 200 read of the settings can supply the saved password.
                    if (smtp.status == 200 && smtp.body != null && smtp.body.length != 0) body = ServerTasks.withSavedPassword(body, ConnectProtocol.JSON.readTree(smtp.body));
                    else denied = "the engine's SMTP settings couldn't be read to use the saved password";
                }}
                catch (ServerTasks.Refused refused) { denied = refused.getMessage(); }
                catch (Exception ex) { denied = "the engine's SMTP settings couldn't be read to use the saved password"; }
                if (denied != null) { recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, denied)); respond(http, s, c.id, 403, "application/json", ("{\"error\":\"" + denied.replace("\"", "") + "\"}").getBytes()); return; }
            }
            // Checked after every special path above, so it catches only requests that none of
            // them handled.
            if (ConnectProtocol.mustRebuild(c.method, c.path)) {
                recordRefusal(new ConnectProtocol.Checked(c.id, c.method, c.path, c.body, c.actor, "not rebuilt"));
                respond(http, s, c.id, 403, "application/json", "{\"error\":\"not rebuilt\"}".getBytes());
                return;
            }
            // A template write already called the engine inside its monitor, so it is not sent a
            // second time here.
            LocalApi.Result r = engineResult != null ? engineResult : engine.call(c.method, c.path, body);
            // Successful reads are masked before they leave; a masking failure fails closed.
            if ("GET".equals(c.method) && r.status == 200) try { r = new LocalApi.Result(200, r.contentType, "/users".equals(ConnectProtocol.bare(c.path)) ? ConnectProtocol.usersAnswer(r.body) : SettingsWrites.maskAnswer(c.path, r.body), r.date); } catch (Exception ignored) { r = new LocalApi.Result(502, "application/json", "{\"error\":\"the engine's answer couldn't be read safely\"}".getBytes(), r.date); }
            // A failed engine-user sign-in becomes the persistent engine problem; any real answer clears it.
            if (r.status == 503 && new String(r.body).contains("sign-in failed")) engineProblem = SIGN_IN_PROBLEM;
            else if (r.status < 500) engineProblem = null;
            // Reads made by the system actor are not recorded.
            boolean systemRead = "GET".equals(c.method) && c.actor.containsKey("system");
            // Reads by the system actor are left out, so routine reads don't fill the activity
            // list.
            if (!systemRead) engine.record(r.status < 400 ? "SUCCESS" : "FAILURE", "Connect Hub: " + c.method + " " + c.path + (r.status < 400 ? "" : " (engine answered " + r.status + ")"), c.actor);
            respond(http, s, c.id, c.method, c.path, r.status, r.contentType, r.body, r.date);
        } catch (Exception e) {
            LOG.warn("Evmelin Hub: engine call failed for " + c.method + " " + c.path + ": " + e);
            // Recording may itself fail; that failure is swallowed so a 502 reply can still be
            // sent.
            try { engine.record("FAILURE", "Connect Hub: " + c.method + " " + c.path + " (the extension's call to this engine failed: " + e.getClass().getSimpleName() + ")", c.actor); } catch (Exception already) { /* activity store unavailable */ }
            // String.valueOf turns a null message into "null", so the contains test never throws.
            if (String.valueOf(e.getMessage()).contains("sign-in")) engineProblem = SIGN_IN_PROBLEM;
            // If the reply can't be sent either, the request is left for the Hub to time out.
            try { respond(http, s, c.id, 502, "application/json", "{\"error\":\"engine call failed\"}".getBytes()); }
            catch (Exception alsoGone) { /* the session is gone too */ }
        }
    }

    /**
     * Shorthand for replies that carry no engine date.
     */
    private void respond(HttpClient http, ConnectSettings s, String id, int status, String contentType, byte[] body) throws Exception {
        respond(http, s, id, status, contentType, body, null);
    }

    /**
     * Shorthand for replies that need no method or path, which the restricted-data filter then
     * receives as null.
     */
    private void respond(HttpClient http, ConnectSettings s, String id, int status, String contentType, byte[] body, String date) throws Exception {
        respond(http, s, id, null, null, status, contentType, body, date);
    }

    private void respond(HttpClient http, ConnectSettings s, String requestId, String method, String path, int status, String contentType, byte[] body, String date) throws Exception {
        // Filtering applies when either the settings captured at poll time or the current settings
        // ask for it, so a setting turned on mid-request still takes effect.
        if (s.restrictPhi() || engine.settings().restrictPhi()) {
            try { body = RestrictedHubData.filter(method, path, body, status); }
            catch (Exception ex) {
                status = 502;
                // When filtering fails, a body built for the 502 status replaces the engine's
                // body, so nothing unfiltered leaves.
                body = RestrictedHubData.filter(null, status);
            }
            contentType = "application/json"; // a filtered body is no longer the engine's media type
            date = null;
        }
        // The reply carries the request id, status, a content type (JSON when none is given) and
        // the body in standard Base64, empty when the body is null.
        ObjectNode reply = ConnectProtocol.JSON.createObjectNode().put("id", requestId).put("status", status)
                .put("contentType", contentType == null ? "application/json" : contentType)
                .put("body", Base64.getEncoder().encodeToString(body == null ? new byte[0] : body));
        // The date rides only when the engine supplied one of sane length.
        if (date != null && date.length() <= 64) reply.put("date", date);
        // Posted with the token as it is now, not the one the request arrived under; after stop
        // this is null.
        post(http, s, "/engine/v1/responses", reply, token);
    }

    private JsonNode post(HttpClient http, ConnectSettings s, String path, JsonNode body, String bearer) throws Exception {
        // Backup traffic stops the moment backups are turned off.
        if (path.startsWith("/engine/v1/backups") && !engine.settings().backupEnabled()) throw new IllegalStateException("Hub backup disabled");
        // 30 s timeout; the Content-Type is always JSON since every body posted here is a JSON
        // tree.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(s.hub() + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(ConnectProtocol.JSON.writeValueAsString(body)));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        HttpResponse<InputStream> response = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
        int status = response.statusCode();
        // Bodies that won't be read are closed unread.
        if (status == 401 || status == 204 || status / 100 != 2) response.body().close();
        // 401 during pairing means the key was bad, used or expired. Elsewhere it means the engine
        // was revoked. Both are permanent, so the loop waits 5 minutes.
        if (status == 401 && path.endsWith("/pair")) throw new HubRefused("The pairing key is invalid, used or expired. Ask Evmelin for a new one.", true);
        if (status == 401) throw new HubRefused("Connect Hub refused this engine. It may have been disconnected in ONE.", true);
        // No content yields an empty object, so callers' path lookups read defaults instead of
        // failing.
        if (status == 204) return ConnectProtocol.JSON.createObjectNode();
        // Non-permanent. backup relies on this text ending in the status number to spot a 403.
        if (status / 100 != 2) throw new HubRefused("Connect Hub answered " + status, false);
        return ConnectProtocol.JSON.readTree(boundedBody(response));
    }

    // --- automatic configuration backup ---

    private static final int MAX_CONFIGURATION = 256 * 1024 * 1024; // bounds the configuration read
    /**
     * One thread and a one-slot queue; backingUp already keeps it to one job, and a rejection
     * simply releases the flag.
     */
    private final ThreadPoolExecutor backups = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), r -> { Thread t = new Thread(r, "evmelin-connect-backup"); t.setDaemon(true); return t; });
    /**
     * Claimed by compare-and-set in maybeBackup and released in the task's finally block, so there
     * is never more than one backup queued or running.
     */
    private final AtomicBoolean backingUp = new AtomicBoolean();
    /**
     * lastBackupDay holds an ISO date; nextBackupTry is an epoch-millisecond time before which no
     * new backup starts.
     */
    private volatile String lastBackupDay, backupStatus; private volatile long nextBackupTry;

    public String backupStatus() { return backupStatus; }

    /** Starts at most one backup a day, from 2 o'clock on (the first one at any hour). */
    private void maybeBackup(HttpClient http, ConnectSettings s) {
        String blocked = s.backupPaused();
        // A pause reason only replaces the shown status. It doesn't stop the backup by itself; the
        // checks below decide that.
        if (blocked != null) backupStatus = blocked;
        if (closed || !s.backupEnabled() || token == null || System.currentTimeMillis() < nextBackupTry) return;
        LocalDateTime now = LocalDateTime.now();
        String day = now.toLocalDate().toString();
        // The first backup runs at any hour. After that, a new day must also reach 2 o'clock: a
        // backup on the 4th at 14:00 is followed by none before the 5th at 02:00.
        if (day.equals(lastBackupDay) || (now.getHour() < 2 && lastBackupDay != null)) return;
        if (!backingUp.compareAndSet(false, true)) return; // one in flight, ever
        // The token is captured now, so the upload uses the session current at scheduling even if
        // the poller replaces the token later.
        final String session = token;
        try {
            backups.execute(() -> {
                try { backup(http, s, session, day); }
                catch (HubRefused e) { backupStatus = e.getMessage(); nextBackupTry = System.currentTimeMillis() + (e.permanent ? 30 * 60_000 : 60 * 60_000); }
                catch (Exception e) { backupStatus = "The last backup failed (" + e.getClass().getSimpleName() + "); trying again within an hour."; nextBackupTry = System.currentTimeMillis() + 60 * 60_000; LOG.warn("Evmelin Hub: configuration backup failed: " + e); }
                finally { backingUp.set(false); }
            });
        } catch (RejectedExecutionException full) { backingUp.set(false); }
    }

    private void backup(HttpClient http, ConnectSettings s, String session, String day) throws Exception {
        // Checked before the heavy read, so a close, interrupt or backup switch-off stops it from
        // starting.
        if (closed || Thread.currentThread().isInterrupted() || !engine.settings().backupEnabled()) return;
        LocalApi.Result config = engine.fetchLarge("/server/configuration", MAX_CONFIGURATION);
        // Non-permanent, so the next try is within an hour.
        if (config.status != 200) throw new HubRefused("The last backup couldn't read this engine's configuration (HTTP " + config.status + "). Check the engine user's permissions.", false);
        byte[] archive = EngineBackup.prepare(config.body);
        JsonNode created;
        try {
            created = post(http, s, "/engine/v1/backups", ConnectProtocol.JSON.createObjectNode().put("size", archive.length).put("sha256", EngineBackup.sha256(archive)), session);
        } catch (HubRefused e) {
            // The Hub refused to create the backup with a 403, read as backups not being enabled
            // for this engine; marked permanent, it is retried after 30 minutes.
            if (e.getMessage().endsWith("403")) throw new HubRefused("Backups aren't turned on for this engine yet. Evmelin turns them on in ONE.", true);
            throw e;
        }
        // On a skip the day still counts as done, so no further backup is tried until the next
        // qualifying day.
        if (created.path("skip").asBoolean(false)) { lastBackupDay = day; return; } // the Hub needs no new backup
        String backupId = created.path("id").asText("");
        // The Hub's part size is clamped to between 64 KiB and 2 MiB; a missing value means 2 MiB.
        // Asking for 10 MiB gives 2 MiB; asking for 1000 bytes gives 64 KiB.
        int partSize = Math.max(64 * 1024, Math.min(created.path("partSize").asInt(2 * 1024 * 1024), 2 * 1024 * 1024));
        if (!backupId.matches("[A-Za-z0-9_-]{22}")) throw new HubRefused("Connect Hub gave an invalid backup id", false);
        // Parts are numbered from 0. A 5 MiB archive with 2 MiB parts goes as parts 0, 1 and 2 of
        // 2, 2 and 1 MiB. An empty archive sends no parts and goes straight to finish.
        for (int offset = 0, number = 0; offset < archive.length; offset += partSize, number++) {
            byte[] part = Arrays.copyOfRange(archive, offset, Math.min(archive.length, offset + partSize));
            // Stopping mid-upload leaves lastBackupDay unchanged and sends no finish, so the same
            // day is tried again later.
            if (closed || Thread.currentThread().isInterrupted() || !engine.settings().backupEnabled()) return;
            HttpResponse<Void> uploaded = http.send(HttpRequest.newBuilder(URI.create(s.hub() + "/engine/v1/backups/" + backupId + "/" + number)).timeout(Duration.ofSeconds(60)).header("Content-Type", "application/octet-stream").header("Authorization", "Bearer " + session).PUT(HttpRequest.BodyPublishers.ofByteArray(part)).build(), HttpResponse.BodyHandlers.discarding());
            if (uploaded.statusCode() / 100 != 2) throw new HubRefused("Connect Hub answered " + uploaded.statusCode() + " to a backup part", false);
        }
        // Only after every part was accepted is the backup finished and the day marked done.
        post(http, s, "/engine/v1/backups/" + backupId + "/finish", ConnectProtocol.JSON.createObjectNode(), session);
        lastBackupDay = day;
        // At 1 MiB and above the size is shown in MB with one decimal, so 1,572,864 bytes shows as
        // "1.5 MB". Below that it is whole KB with a floor of 1, so 500 bytes shows as "1 KB".
        String size = archive.length >= 1024 * 1024 ? String.format("%.1f MB", archive.length / (1024.0 * 1024.0)) : Math.max(1, archive.length / 1024) + " KB";
        backupStatus = "Last backup " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMM d, HH:mm")) + " \u00b7 " + size;
        engine.record("SUCCESS", "Evmelin Hub: configuration backup sent to Evmelin (" + size + ")", Map.of());
    }

    static final class HubRefused extends Exception {
        /**
         * Read by run, where permanent means a 5-minute pause, and by maybeBackup, where permanent
         * means the next try in 30 minutes instead of 60.
         */
        final boolean permanent;

        HubRefused(String message, boolean permanent) {
            super(message);
            this.permanent = permanent;
        }
    }

}
