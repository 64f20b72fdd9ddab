/*
 * Tests LicInstall, the install key that holds version, first-install day and server ID. The key
 * must decode back to those values, refuse a key whose first character was changed, give TRIAL
 * only within the trial days on its own server, and accept its own version and older ones.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LicInstallTest {

    /**
     * Trimmed to the day by deltaDate, so getFirst_install can equal it after encoding.
     */
    private static final Date TODAY = EncodingUtils.deltaDate(new Date(), 0);

    @Test
    void installKeyRoundTripAndBrokenCrc() throws Exception {
        String key = new LicInstall("9.4.3", TODAY, "ABCD1234", LicenseManager.pass).encodeKey();
        LicInstall install = new LicInstall(key, LicenseManager.pass);
        assertEquals("ABCD1234", install.getServerID());
        assertEquals("9.4.3", install.getVersion());
        assertEquals(TODAY, install.getFirst_install());

        // The first character becomes A, or B when it already is A, so the key always differs.
        String broken = (key.charAt(0) == 'A' ? 'B' : 'A') + key.substring(1);
        LicenseException e = assertThrows(LicenseException.class, () -> new LicInstall(broken, LicenseManager.pass));
        assertEquals("Invalid CRC while decoding install key", e.getMessage());
    }

    @Test
    void trialLastsSixtyDaysOnItsOwnServer() {
        LicInstall install = new LicInstall("9.4.3", TODAY, "ABCD1234", LicenseManager.pass);
        // With 60 trial days from TODAY, day 59 is still TRIAL and day 60 is LIMITED; another
        // server ID, or a date before the install day, is also LIMITED.
        assertEquals(LicMode.TRIAL, install.getMode("ABCD1234", EncodingUtils.deltaDate(TODAY, 59), "9.4.3", 60));
        assertEquals(LicMode.LIMITED, install.getMode("ABCD1234", EncodingUtils.deltaDate(TODAY, 60), "9.4.3", 60));
        assertEquals(LicMode.LIMITED, install.getMode("WXYZ9876", TODAY, "9.4.3", 60));
        assertEquals(LicMode.LIMITED, install.getMode("ABCD1234", EncodingUtils.deltaDate(TODAY, -1), "9.4.3", 60));
    }

    @Test
    void installAcceptsItsVersionAndOlderOnes() {
        LicInstall install = new LicInstall("9.4.3", TODAY, "ABCD1234", LicenseManager.pass);
        assertTrue(install.isValid("ABCD1234", "9.4.3"));
        assertTrue(install.isValid("ABCD1234", "9.3.9"));
        assertFalse(install.isValid("ABCD1234", "9.5.0"));
        // A version with fewer parts, or with a letter inside a part, is still treated as not
        // newer than 9.4.3.
        assertTrue(install.isValid("ABCD1234", "9.4"));
        assertTrue(install.isValid("ABCD1234", "9.4b.1"));
    }
}
