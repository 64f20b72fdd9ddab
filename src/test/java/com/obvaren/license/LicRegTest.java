/*
 * Tests the signed registration keys: LicReg for the server and LicRegDevices for one product.
 * Keys are encoded with a private key file and decoded into an empty object with the matching
 * public one. getMode turns server ID, app type, device count, type, maintenance date and two
 * flags into a LicMode.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvaren.license.enumeration.GpeLicExtType;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicRegTest {

    /**
     * Day-trimmed dates, so the maintenance date read back can equal NEXT_YEAR exactly.
     */
    private static final Date TODAY = EncodingUtils.deltaDate(new Date(), 0);
    private static final Date NEXT_YEAR = EncodingUtils.deltaDate(TODAY, 365);
    private static final Date LAST_YEAR = EncodingUtils.deltaDate(TODAY, -365);

    @TempDir
    Path tmp;

    @Test
    void keysAreSignedAndReadBack() throws Exception {
        TestKeys keys = new TestKeys(tmp, "obvaren");
        LicReg server = new LicReg();
        // decodeKey fills a blank LicReg, and every value given to the constructor must come back.
        server.decodeKey(new LicReg(3, "ABCD1234", 25, NEXT_YEAR, LicReg.TYPE_RENTAL).encodeKey(keys.privateKeyFile), keys.publicKeyFile);
        assertEquals("ABCD1234", server.getSignature());
        assertEquals(3, server.getApp_type());
        assertEquals(25, server.getDevices());
        assertEquals(NEXT_YEAR, server.getMaintenance());
        assertEquals(LicReg.TYPE_RENTAL, server.getType());

        LicRegDevices device = new LicRegDevices();
        // The device key also carries its product constant, which must come back as well.
        device.decodeKey(new LicRegDevices(3, "ABCD1234", 7, NEXT_YEAR, LicReg.TYPE_FINAL, GpeLicExtType.canon).encodeKey(keys.privateKeyFile), keys.publicKeyFile);
        assertEquals(GpeLicExtType.canon, device.getLicExt());
        assertEquals(7, device.getDevices());
        assertTrue(device.toString().startsWith("LicRegDevices[end="), device.toString());
    }

    @Test
    void deviceKeySignedWithGepsKeyIsRefused() throws Exception {
        TestKeys obvaren = new TestKeys(tmp, "obvaren");
        TestKeys geps = new TestKeys(tmp, "geps");
        // A key from the second test pair must get a message of its own. A key from an unrelated
        // third pair gets the generic invalid-signature one. Both are refused.
        String key = new LicRegDevices(3, "ABCD1234", 7, NEXT_YEAR, LicReg.TYPE_FINAL, GpeLicExtType.oki).encodeKey(geps.privateKeyFile);
        LicenseException e = assertThrows(LicenseException.class, () -> new LicRegDevices().decodeKey(key, obvaren.publicKeyFile));
        assertTrue(e.getMessage().contains("GEPS mode"), e.getMessage());

        String foreign = new LicRegDevices(3, "ABCD1234", 7, NEXT_YEAR, LicReg.TYPE_FINAL, GpeLicExtType.oki).encodeKey(new TestKeys(tmp, "other").privateKeyFile);
        e = assertThrows(LicenseException.class, () -> new LicRegDevices().decodeKey(foreign, obvaren.publicKeyFile));
        assertEquals("Registration key has an invalid signature", e.getMessage());
    }

    /**
     * Fixes server ABCD1234, app type 3 and 10 licensed devices, and checks with the same values,
     * so only the maintenance date, the type and the two flags vary.
     */
    private static LicMode mode(Date maintenance, int type, boolean fresh, boolean updated) {
        return new LicReg(3, "ABCD1234", 10, maintenance, type).getMode("ABCD1234", TODAY, 3, 10, fresh, updated);
    }

    @Test
    void modeFollowsTypeMaintenanceAndUpdates() {
        // For a final licence, maintenance still ahead gives ACTIVE_WITH_MAINT. Once maintenance
        // has expired, it stays ACTIVE_NO_MAINT when the first flag is true or the second is
        // false, and is LIMITED otherwise. A rental is active only while its date is ahead,
        // whatever the flags. Both trial types give TRIAL.
        assertEquals(LicMode.ACTIVE_WITH_MAINT, mode(NEXT_YEAR, LicReg.TYPE_FINAL, false, true));
        assertEquals(LicMode.ACTIVE_NO_MAINT, mode(LAST_YEAR, LicReg.TYPE_FINAL, true, true));
        assertEquals(LicMode.ACTIVE_NO_MAINT, mode(LAST_YEAR, LicReg.TYPE_FINAL, false, false));
        assertEquals(LicMode.LIMITED, mode(LAST_YEAR, LicReg.TYPE_FINAL, false, true));
        assertEquals(LicMode.ACTIVE_RENTAL, mode(NEXT_YEAR, LicReg.TYPE_RENTAL, false, true));
        assertEquals(LicMode.LIMITED, mode(LAST_YEAR, LicReg.TYPE_RENTAL, true, false));
        assertEquals(LicMode.TRIAL, mode(NEXT_YEAR, LicReg.TYPE_TRIAL, false, true));
        assertEquals(LicMode.TRIAL, mode(NEXT_YEAR, LicReg.TYPE_TRIAL_2, false, true));
    }

    @Test
    void modeIsLimitedForAnotherServerApplicationOrTooManyDevices() {
        LicReg reg = new LicReg(3, "ABCD1234", 10, NEXT_YEAR, LicReg.TYPE_FINAL);
        // Each mismatch gives LIMITED: another server ID, app type 2 instead of 3, or 11 devices
        // against 10 licensed. Exactly 10 devices passes in the helper above.
        assertEquals(LicMode.LIMITED, reg.getMode("WXYZ9876", TODAY, 3, 10, false, true));
        assertEquals(LicMode.LIMITED, reg.getMode("ABCD1234", TODAY, 2, 10, false, true));
        assertEquals(LicMode.LIMITED, reg.getMode("ABCD1234", TODAY, 3, 11, false, true));
    }
}
