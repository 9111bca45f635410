/*
 * The extension's settings as one immutable snapshot of its properties file; a changed file gives a
 * new object.
 */
package com.evmelin.connect;

import java.net.URI;
import java.util.Properties;

/** What the agent reads of the extension's settings. */
public final class ConnectSettings {
    /** What Connect Hub may do on this engine. */
    public static final class Allow {
        public final boolean content, operations, administration, restricted;

        Allow(boolean content, boolean operations, boolean administration, boolean restricted) {
            this.content = content;
            this.operations = operations;
            this.administration = administration;
            this.restricted = restricted;
        }
    }

    /**
     * The constructor copies the source's entries into this instance's own Properties.
     */
    private final Properties values = new Properties();
    private final Allow allow;

    public ConnectSettings(Properties source) {
        values.putAll(source);
        // The abilities are fixed when the snapshot is built.
        allow = new Allow(flag("allowContent"), flag("allowOperations"), flag("allowAdministration"), restrictPhi());
    }

    /** A setting's text, or null when it is absent or blank. */
    String text(String key) {
        String value = values.getProperty(key);
        // Values are trimmed, and a blank value reads as absent.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * True only for "true" in any case; an absent, blank or other value gives false.
     */
    private boolean flag(String key) { return Boolean.parseBoolean(text(key)); }

    public boolean connectMode() { return flag("connectMode"); }

    public String hub() {
        String hub = text("hub");
        return hub == null ? "" : hub.replaceAll("/+$", "");
    }

    public URI proxy() {
        String proxy = text("proxy");
        return proxy == null ? null : URI.create(proxy);
    }

    public String pairingKey() { return text("pairingKey"); }

    public String engineId() { return text("engineId"); }

    public String privateKey() { return text("privateKey"); }

    public String hubPublicKey() { return text("hubPublicKey"); }

    public String hubKeyFingerprint() {
        String key = pairingKey();
        // The text after the pairing key's last '.', or null when the key has no dot.
        return key == null || key.indexOf('.') < 0 ? null : key.substring(key.lastIndexOf('.') + 1);
    }

    public String engineUser() {
        String user = text("engineUser");
        return user == null ? "" : user;
    }

    public String engineUserPassword() {
        // Read untrimmed, unlike text(); only an absent or empty value gives null.
        String password = values.getProperty("engineUserPassword");
        return password == null || password.isEmpty() ? null : password;
    }

    public Allow allow() { return allow; }

    public boolean restrictPhi() { return flag("restrictPhi"); }

    /**
     * While restrictPhi is on, backup stays off and backupPaused gives the reason.
     */
    public boolean backupEnabled() { return flag("backup") && !restrictPhi(); }

    public String backupPaused() {
        return flag("backup") && restrictPhi() ? "Backups are paused while the patient-data restriction is on." : null;
    }
}
