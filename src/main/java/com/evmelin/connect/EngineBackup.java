/*
 * The daily configuration backup's archive: the engine's configuration gzipped, and its digest.
 */
package com.evmelin.connect;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

/** Builds the archive that the daily backup uploads. */
public final class EngineBackup {
    private EngineBackup() {}

    public static byte[] prepare(byte[] configuration) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(configuration);
        }
        return out.toByteArray();
    }

    /** Lowercase hex SHA-256. */
    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
