package com.evmelin.connect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** REST client for the local engine that trusts only the certificates from the engine keystore. */
public final class LocalApi {
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    private final String base;
    private final String host;
    private final SSLContext ssl;
    private volatile String session;
    private static final String JSON = "application/json";
    private static final String XML = "application/xml";
    private static final long LOGIN_RETRY_MS = 5 * 60 * 1000L;
    private volatile long loginBlockedUntil;
    private volatile String credentialsTried;

    public static final class Result {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final String date;

        public Result(int status, String contentType, byte[] body) {
            this(status, contentType, body, null);
        }
        public Result(int status, String contentType, byte[] body, String date) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.date = date;
        }
    }

    public LocalApi(String baseUrl, String keystorePath, String keystoreType, char[] password) throws Exception {
        List<String> names = new ArrayList<>();
        KeyStore engine = KeyStore.getInstance(keystoreType);
        try (InputStream in = new FileInputStream(keystorePath)) {
            engine.load(in, password);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        int count = 0;
        for (Enumeration<String> e = engine.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (!engine.isKeyEntry(alias)) continue;
            Certificate c = engine.getCertificate(alias);
            if (c instanceof X509Certificate) {
                trust.setCertificateEntry("engine-" + (count++), c);
                names.addAll(certificateNames((X509Certificate) c));
            }
        }
        host = loopbackHost(names, loopbackOnly("localhost"));
        base = "localhost".equals(host)
                ? baseUrl.replaceFirst("^https://127\\.0\\.0\\.1:", "https://localhost:")
                : baseUrl;
        if (count == 0) {
            throw new IllegalStateException("The engine keystore has no server certificate");
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
    }

    private HttpsURLConnection open(String path) throws Exception {
        return open(path, JSON);
    }
    private HttpsURLConnection open(String path, String accept) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> host.equals(h));
        c.setConnectTimeout(5000);
        c.setReadTimeout(40000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", accept);
        c.setRequestProperty("X-Requested-With", "Evmelin-Connect");
        return c;
    }

    static String loopbackHost(Collection<String> names, boolean localOnly) {
        for (String name : names) {
            if ("localhost".equalsIgnoreCase(name) && localOnly) return "localhost";
        }
        return "127.0.0.1";
    }

    static boolean loopbackOnly(String name) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            if (addresses.length == 0) return false;
            for (InetAddress address : addresses) {
                if (!address.isLoopbackAddress()) return false;
            }
            return true;
        } catch (Exception e) { return false; }
    }

    static List<String> certificateNames(X509Certificate certificate) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> alternative : alternatives) {
                    // Type 2 is a DNS name
                    if (alternative.size() >= 2 && Integer.valueOf(2).equals(alternative.get(0))) {
                        names.add(String.valueOf(alternative.get(1)));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            for (Rdn rdn : new LdapName(
                    certificate.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) names.add(String.valueOf(rdn.getValue()));
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    private synchronized void login(String username, String password, String expired) throws Exception {
        if (session != null && !session.equals(expired)) return;
        if (expired != null) logout(expired);
        session = null;
        HttpsURLConnection c = open("/users/_login");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) throw new IllegalStateException("Engine user sign-in failed");
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie == null || !cookie.startsWith("JSESSIONID=")) throw new IllegalStateException("Engine did not provide a session");
        session = cookie.split(";", 2)[0];
    }

    private void logout(String value) {
        try {
            HttpsURLConnection c = open("/users/_logout");
            c.setRequestMethod("POST");
            c.setRequestProperty("Cookie", value);
            c.getResponseCode();
        } catch (Exception ignored) {
        }
    }

    public Result call(String method, String path, String body, String username, String password) throws Exception {
        return call(method, path, body, username, password, MAX_BYTES);
    }

    public Result call(String method, String path, String body, String username, String password, int maxBytes) throws Exception {
        return exchange(method, path, body, username, password, maxBytes, JSON, 0L);
    }

    /**
     * Fetches XML. If the body exceeds maxBytes, a 200 response yields 413 with the counted size,
     * or -1 once the size passes exactSize.
     */
    public Result fetchXml(String path, String username, String password, int maxBytes, long exactSize) throws Exception {
        return exchange("GET", path, null, username, password, maxBytes, XML, exactSize);
    }

    private Result exchange(String method, String path, String body, String username, String password, int maxBytes, String accept, long exactSize) throws Exception {
        if (username == null || username.isEmpty() || password == null) {
            return new Result(503, JSON, "{\"error\":\"engine user is not configured\"}".getBytes());
        }
        String credentialState = username + '\u0000' + password.hashCode();
        if (!credentialState.equals(credentialsTried)) {
            loginBlockedUntil = 0L;
            String current = session;
            if (current != null) {
                session = null;
                logout(current);
            }
        }
        if (session == null && System.currentTimeMillis() < loginBlockedUntil) {
            return new Result(503, JSON, "{\"error\":\"engine user sign-in failed; check the engine user and password in Settings\"}".getBytes());
        }
        if (session == null) {
            credentialsTried = credentialState;
            try { login(username, password, null); }
            catch (IllegalStateException e) { loginBlockedUntil = System.currentTimeMillis() + LOGIN_RETRY_MS; throw e; }
        }
        String current = session;
        Result result = send(method, path, body, current, maxBytes, accept, exactSize);
        if (result.status == 401) {
            if (System.currentTimeMillis() < loginBlockedUntil) return result;
            try { login(username, password, current); }
            catch (IllegalStateException e) { loginBlockedUntil = System.currentTimeMillis() + LOGIN_RETRY_MS; throw e; }
            result = send(method, path, body, session, maxBytes, accept, exactSize);
        }
        return result;
    }

    private Result send(String method, String path, String body, String currentSession, int maxBytes, String accept, long exactSize) throws Exception {
        HttpsURLConnection c = open(path, accept);
        c.setRequestMethod(method);
        if (currentSession != null) c.setRequestProperty("Cookie", currentSession);
        if (body == null && ("POST".equals(method) || "PUT".equals(method))) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", JSON);
            try (OutputStream out = c.getOutputStream()) { out.flush(); }
        } else if (body != null && !"GET".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ConnectProtocol.contentType(method, path));
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream data = in) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = data.read(buffer)) > 0) {
                    if (out.size() + read > maxBytes) {
                        if (exactSize > 0L && status == 200) {
                            long remaining = out.size() + (long) read;
                            while (remaining <= exactSize && (read = data.read(buffer)) > 0) {
                                remaining += read;
                            }
                            return new Result(413, "text/plain", String.valueOf(remaining > exactSize ? -1L : remaining).getBytes(StandardCharsets.UTF_8));
                        }
                        return new Result(502, JSON, "{\"error\":\"response too large\"}".getBytes());
                    }
                    out.write(buffer, 0, read);
                }
            }
        }
        return new Result(status, c.getContentType(), out.toByteArray(), c.getHeaderField("Date"));
    }
}
