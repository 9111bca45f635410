/*
 * End-to-end checks of the extension's server tasks. Each test builds a Stands, which points the
 * extension at local engine and Hub servers, waits for a healthy agent, and reads each reply to a
 * Hub user's request as "status body" text.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class ServerTasksJobsTest {
    /**
     * The masked password asks for the saved SMTP password. The engine answers SUCCESS only when
     * host, username and password all equal its saved settings, so a SUCCESS shows the saved
     * password was filled in.
     */
    private static final String TEST_EMAIL = "{\"host\":\"smtp.example.org\",\"username\":\"engine\",\"password\":\"********\",\"toAddress\":\"ops@example.org\"}";

    @Test
    void backupConfigAndTheTestEmailKeepPasswordsOnTheEngine() throws Exception {
        try (Stands s = new Stands().start().connected()) {
            String configuration = s.answer("GET", "/server/configuration", null);
            assertTrue(configuration.startsWith("200 <?xml") && configuration.contains("<smtpPassword/>"), configuration);
            assertFalse(configuration.matches("(?s).*(Smtp-Secret-42|Ehr-Feed-Pass-7|Client-Store-9|Lab-Db-Pass-3).*"));
            assertEquals(configuration, s.answer("GET", "/server/configuration?x=1", null));
            // The document is 3 + 6,291,456 + 4 = 6,291,463 bytes, above 5 MB (5,242,880 bytes),
            // so the relay answers 413 and names the exact size.
            s.engine.put("/server/configuration", "<a>" + "x".repeat(6 * 1024 * 1024) + "</a>");
            assertEquals("413 {\"error\":\"the engine's configuration is 6291463 bytes, over the 5 MB that Backup Config relays\"}",
                    s.answer("GET", "/server/configuration", null));

            assertTrue(s.answer("POST", "/server/_testEmail", TEST_EMAIL).matches("200 .*\"type\":\"SUCCESS\".*"));
            // Once the host differs, the saved password is not filled in and the request gets 403.
            assertTrue(s.answer("POST", "/server/_testEmail", TEST_EMAIL.replace("smtp.example.org", "mail.elsewhere.test"))
                    .startsWith("403 {\"error\":\"the saved SMTP password is used only with the saved SMTP host and user"));
        }
    }

    @Test
    void thePatientDataRestrictionLetsOnlyProjectionsThrough() throws Exception {
        try (Stands s = new Stands("restrictPhi=true", "backup=true").start().connected()) {
            String statuses = s.answer("GET", "/channels/statuses", null);
            assertTrue(statuses.contains("\"name\":\"Channel 5f2c1a7e\"") && statuses.contains("\"RECEIVED\":"), statuses);
            assertFalse(statuses.contains("ADT Inbound"));
            assertEquals("200 {\"dataPrunerStatus\":{\"running\":false,\"startTime\":1735700400000,\"endTime\":1735700460000}}",
                    s.answer("GET", "/extensions/datapruner/status", null));
            // The regex allows any start time, because the engine stamps the current clock.
            assertTrue(s.answer("POST", "/extensions/datapruner/_start", null).matches("200 \\{\"dataPrunerStatus\":\\{\"startTime\":\\d+}}"));
            assertEquals("200 {\"connectionTestResponse\":{\"type\":\"SUCCESS\"}}", s.answer("POST", "/server/_testEmail", TEST_EMAIL));
            assertTrue(s.answer("GET", "/users", null).startsWith("403 "));
            // Nine numeric fields pass through, one for each figure the engine measures.
            assertTrue(s.answer("GET", "/extensions/evmelin/runtime", null).matches("200 \\{(\"\\w+\":\\d+,?){9}}"));
            assertEquals("Backups are paused while the patient-data restriction is on.", s.agent().backupStatus());
        }
    }

    @Test
    void theDailyBackupIsUploadedInParts() throws Exception {
        try (Stands s = new Stands("backup=true")) {
            // 150,000 random bytes from seed 7 become 200,000 Base64 characters, or 200,007 bytes
            // with the tags, and random content leaves gzip little to remove.
            byte[] noise = new byte[150_000];
            new Random(7).nextBytes(noise);
            s.engine.put("/server/configuration", "<a>" + Base64.getEncoder().encodeToString(noise) + "</a>");
            s.start().connected();
            // String.valueOf turns a null status into "null", so polling goes on until a backup is
            // reported, for at most 30 seconds.
            Stands.await(() -> String.valueOf(s.agent().backupStatus()).startsWith("Last backup "));
            try (GZIPInputStream archive = new GZIPInputStream(Files.newInputStream(s.hub.lastBackup()))) {
                assertArrayEquals(s.engine.doc("/server/configuration").getBytes(StandardCharsets.UTF_8), archive.readAllBytes());
            }
        }
    }
}
