/*
 * Unit tests of ServerTasks' static helpers with no servers: the stripping of configuration
 * passwords, the saved SMTP password rule, and the restricted reply projections and size error.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ServerTasksTest {
    @Test
    void configurationPasswordsAreEmptiedAndNoDtdIsRead() throws Exception {
        String xml = "<c><name>n</name><db><PASSWORD>a<b>nested</b></PASSWORD><keystorePassword>k</keystorePassword></db></c>";
        // Both PASSWORD and keystorePassword are emptied, together with nested children, and any
        // XML declaration the output adds is cut before comparing.
        assertEquals("<c><name>n</name><db><PASSWORD/><keystorePassword/></db></c>",
                new String(ServerTasks.stripConfiguration(xml.getBytes()), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*>", ""));
        String entity = "<!DOCTYPE c [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><c>&x;</c>";
        // A DOCTYPE that declares an external entity makes stripping throw instead of reading the
        // file.
        assertThrows(Exception.class, () -> ServerTasks.stripConfiguration(entity.getBytes()));
    }

    @Test
    void theSavedSmtpPasswordGoesOnlyToTheSavedHostAndUser() throws Exception {
        var settings = ConnectProtocol.JSON.readTree("{\"serverSettings\":{\"smtpHost\":\"h\",\"smtpUsername\":\"u\",\"smtpPassword\":\"p\"}}");
        assertFalse(ServerTasks.wantsSavedPassword("{\"password\":\"typed\"}"));
        assertEquals("{\"host\":\"h\",\"username\":\"u\",\"password\":\"p\"}", ServerTasks.withSavedPassword("{\"host\":\"h\",\"username\":\"u\",\"password\":\"********\"}", settings));
        assertThrows(ServerTasks.Refused.class, () -> ServerTasks.withSavedPassword("{\"host\":\"h\",\"username\":\"other\"}", settings));
    }

    @Test
    void restrictedProjectionsKeepOnlyTheirFields() throws Exception {
        var answer = ConnectProtocol.JSON.readTree("{\"connectionTestResponse\":{\"type\":\"Sent to Ana\",\"message\":\"m\"},\"dataPrunerStatus\":{\"running\":\"yes\",\"startTime\":5,\"lastProcess\":\"x\"}}");
        // Both the free-text type and the message are dropped, leaving an empty object.
        assertEquals("{}", ServerTasks.testEmailResult(answer).toString());
        assertEquals("{\"dataPrunerStatus\":{\"startTime\":5}}", ServerTasks.prunerStatus(answer).toString());
        // A negative size gives this wording instead of the byte count shown at a 413.
        assertEquals("{\"error\":\"the engine's configuration is too large to count\"}", new String(ServerTasks.tooLarge(-1)));
    }
}
