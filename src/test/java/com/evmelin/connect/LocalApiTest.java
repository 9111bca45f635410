/*
 * Runs LocalApi against an EngineStandIn engine on a free port and checks its sign-in handling. A
 * blank user gets a 503 reply. A wrong password first throws, and the repeated call comes back as
 * a reply whose body says sign-in failed. The right credentials work both before and after a
 * logout.
 */
package com.evmelin.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LocalApiTest {
    @Test
    void aFailedSignInWaitsAndALostSessionSignsInAgain() throws Exception {
        EngineStandIn engine = new EngineStandIn(0, Path.of("target/engine.p12"));
        try {
            LocalApi api = new LocalApi("https://127.0.0.1:" + engine.port() + "/api", "target/engine.p12", "PKCS12", "changeit".toCharArray());
            assertEquals(503, api.call("GET", "/users", null, "", "admin").status);
            assertThrows(IllegalStateException.class, () -> api.call("GET", "/users", null, "admin", "wrong"));
            assertTrue(new String(api.call("GET", "/users", null, "admin", "wrong").body).contains("sign-in failed"));
            assertEquals(200, api.call("GET", "/users", null, "admin", "admin").status);
            assertEquals(204, api.call("POST", "/users/_logout", null, "admin", "admin").status);
            // This succeeds only if call signs in again by itself once the logout has ended the
            // session.
            assertEquals(200, api.call("GET", "/users", null, "admin", "admin").status);
        } finally {
            engine.close();
        }
    }
}
