/*
 * Tests LicenseController against a local registration server, which is started on a free port
 * before any test and stopped after all of them, with its URL published in the registration.server
 * system property. Each test deletes reg.info afterwards, so a licence file saved by one test is
 * not seen by the next. The tests expect local ids to round-trip, and licence checks and
 * registrations to fail.
 */
package com.mellevio.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import registrationserver.RegistrationServer;

class LicenseControllerTest {

    /**
     * A fixed licence string, used only as input: the tests expect it to be refused and to be
     * written to reg.info unchanged.
     */
    private static final String TEST_LICENSE = "9f1524cf31e428a54a3ac21235aa421e9dd860d8cecf649fc999fd49ff0d5521794fad8afbfed03df1e58c0bedfa2fca46ad38937ab88f1fecd1801c2daab77dd490226b80b02f1360583a74a226be3c0dc3da6898edac2fa991e98f259f3e30c60603cea440a689274b2dad2aae34ea601e7528d569793f528c57b62c1dabf0ca7c1e82078658f748b57c666a1a29e842ca1eb4ac16edd0e8c6b496dbf7cbe17c9b183bf990ecb65cc65b866ea50d4027cba0b053241e07751c60de1bbe27827f65b12a344d0f893e27ee1e07d6aeb453ce218eccef2cc0ebf8c7c5f08aecdb";

    private static HttpServer server;

    // before LicenseController is loaded, which reads registration.server once
    @BeforeAll
    static void startRegistrationServer() throws Exception {
        // Port 0 lets the operating system choose a free port, which getAddress().getPort()
        // reports on the next line.
        server = RegistrationServer.start(0);
        System.setProperty("registration.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopRegistrationServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @AfterEach
    void removeRegInfo() {
        // The result of delete is ignored, so tests that never write reg.info still pass this
        // step.
        new File("reg.info").delete();
    }

    @Test
    void localIdIsSavedToAndReadFromRegistry() {
        assertTrue(LicenseController.saveLocalIDToRegedit("1111-1111-3333-1111"));
        assertEquals("1111-1111-3333-1111", LicenseController.getLocalIDFromRegedit());
        // a stored 19-character id is kept
        assertTrue(LicenseController.saveLocalIDToRegedit("2222-2222-2222-2222"));
        assertEquals("1111-1111-3333-1111", LicenseController.getLocalIDFromRegedit());
        // a stored id of another length is replaced
        assertTrue(LicenseController.saveLocalIDToRegedit("short", "node"));
        assertTrue(LicenseController.saveLocalIDToRegedit("3333-3333-3333-3333", "node"));
        assertEquals("3333-3333-3333-3333", LicenseController.getLocalIDFromRegedit("node"));
    }

    @Test
    void licenseFileIsSavedAndRefused() throws Exception {
        // With no reg.info present, the check must fail before anything has been saved.
        assertFalse(LicenseController.checkLicenseFileStatus("1111-1111-3333-1111"));
        LicenseController.saveRegInfo(TEST_LICENSE);
        assertEquals(TEST_LICENSE, Files.readString(new File("reg.info").toPath()));
        assertFalse(LicenseController.checkLicenseFileStatus("1111-1111-3333-1111"));
    }

    @Test
    void licenseStringIsRefused() {
        assertFalse(LicenseController.checkLicenseStatus("1111-1111-3333-1111", TEST_LICENSE));
        assertNull(LicenseController.parseKey(TEST_LICENSE, "max_channel"));
    }

    @Test
    void onlineRegistrationIsRefused() {
        LicenseController lc = new LicenseController();
        // All seven fields are non-empty, so the server passes its field check and answers 403
        // naming the serial number; getErrMsg is expected to carry that text exactly.
        assertFalse(lc.onlineRegister(3, "1111-1111-3333-1111", "0000-0000-0000-0000", "tester@mail.example", "st", "ddd", "cm addr"));
        assertEquals("serial number 0000-0000-0000-0000 is refused", lc.getErrMsg());
        assertNull(lc.getLicenseStr());
        // a null addr is sent as ""
        assertFalse(lc.onlineRegister(3, "1111-1111-3333-1111", "0000-0000-0000-0000", "tester@mail.example", "st", "ddd", null));
        // The server checks fields in the order productid, localid, sn, email, company, user,
        // addr, so naming addr shows that the six fields before it arrived non-empty.
        assertEquals("field addr is empty", lc.getErrMsg());
    }

    @Test
    void offlineRegistrationIsRefused() {
        assertFalse(new LicenseController().onlineRegister("{\"localid\":\"1111-1111-3333-1111\"}"));
    }
}
