/*
 * Tests License rules that do not depend on the store: isValid for server and device keys, whether
 * the product of the last checked device key fits a cloud or standard server, the cause reported
 * for limited mode, and an expired final licence kept active by the last active version. Cloud
 * mode is set by the system property server.is.cloud.deployment, which is cleared after each test.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvaren.license.enumeration.GpeLicExtType;
import com.obvaren.license.enumeration.GpeLicenseWay;
import com.obvaren.license.linux.LinuxLicense;
import com.obvaren.license.win32.WinLicense;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

    private static final Date NEXT_YEAR = EncodingUtils.deltaDate(new Date(), 365);
    private static final Date LAST_YEAR = EncodingUtils.deltaDate(new Date(), -365);

    @TempDir
    Path tmp;

    @AfterEach
    void standardServer() {
        System.clearProperty("server.is.cloud.deployment");
    }

    /**
     * Both helpers sign keys for 10 devices with maintenance a year ahead; server keys take the
     * given type, and device keys are always FINAL.
     */
    private String serverKey(TestKeys keys, String serverId, int type) throws Exception {
        return new LicReg(LicenseManager.APP_TYPE_GESPAGE, serverId, 10, NEXT_YEAR, type).encodeKey(keys.privateKeyFile);
    }

    private String deviceKey(TestKeys keys, String serverId, GpeLicExtType product) throws Exception {
        return new LicRegDevices(LicenseManager.APP_TYPE_GESPAGE, serverId, 10, NEXT_YEAR, LicReg.TYPE_FINAL, product).encodeKey(keys.privateKeyFile);
    }

    @Test
    void keyIsValidForThisServerOnly() throws Exception {
        TestKeys keys = new TestKeys(tmp, "obvaren");
        License license = new LicenseManager().getLicense();
        String id = license.getServerID();
        // A key for another server ID, or text that is not a key at all, makes isValid return
        // false rather than throw.
        assertTrue(license.isValid(serverKey(keys, id, LicReg.TYPE_FINAL), keys.publicKeyFile, GpeLicenseWay.GLOBAL));
        assertFalse(license.isValid(serverKey(keys, "WXYZ9876", LicReg.TYPE_FINAL), keys.publicKeyFile, GpeLicenseWay.GLOBAL));
        assertFalse(license.isValid("not a key", keys.publicKeyFile, GpeLicenseWay.GLOBAL));

        // On a cloud server, a FINAL key for this server is refused and a RENTAL key is accepted.
        System.setProperty("server.is.cloud.deployment", "true");
        assertFalse(license.isValid(serverKey(keys, id, LicReg.TYPE_FINAL), keys.publicKeyFile, GpeLicenseWay.GLOBAL));
        assertTrue(license.isValid(serverKey(keys, id, LicReg.TYPE_RENTAL), keys.publicKeyFile, GpeLicenseWay.GLOBAL));
    }

    @Test
    void deviceLicenceFitsItsEnvironment() throws Exception {
        TestKeys keys = new TestKeys(tmp, "obvaren");
        License license = new LicenseManager().getLicense();
        String id = license.getServerID();
        // The environment check follows the product of the last device key passed to isValid. With
        // none checked yet it fails; the first product tried fits a standard server, and
        // cloud_eterminal does not.
        assertFalse(license.isLicenseCompatibleWithEnvironment());
        assertTrue(license.isValid(deviceKey(keys, id, GpeLicExtType.xerox), keys.publicKeyFile, GpeLicenseWay.DEVICE));
        assertTrue(license.isLicenseCompatibleWithEnvironment());
        license.isValid(deviceKey(keys, id, GpeLicExtType.cloud_eterminal), keys.publicKeyFile, GpeLicenseWay.DEVICE);
        assertFalse(license.isLicenseCompatibleWithEnvironment());

        // On a cloud server the answers flip for those two products: cloud_eterminal, still the
        // last product checked, passes, the first product fails, and webshop passes.
        System.setProperty("server.is.cloud.deployment", "true");
        assertTrue(license.isLicenseCompatibleWithEnvironment());
        license.isValid(deviceKey(keys, id, GpeLicExtType.xerox), keys.publicKeyFile, GpeLicenseWay.DEVICE);
        assertFalse(license.isLicenseCompatibleWithEnvironment());
        license.isValid(deviceKey(keys, id, GpeLicExtType.webshop), keys.publicKeyFile, GpeLicenseWay.DEVICE);
        assertTrue(license.isLicenseCompatibleWithEnvironment());
    }

    @Test
    void demoCauseNamesWhatIsMissing() {
        // Both stores are built directly with app type 3, version 9.4.3 and 60 trial days, and
        // their lic_reg and lic_install fields are set by hand.
        List<License> licenses = List.of(new LinuxLicense("none", 3, "9.4.3", 60),
                new WinLicense("LicenseTest\\reg", "LicenseTest\\demo", LicenseManager.pass, "none", 3, "9.4.3", 60));
        for (License license : licenses) {
            String id = license.getServerID();
            // Causes come in this order. First, no registration key. Then a registration key but
            // no install key. Then more devices asked than the 10 licensed (11 here). Otherwise a
            // final key gives INVALID_REGISTRATION_KEY, since 10 devices is within the limit, and
            // an expired rental gives RENTAL_EXPIRED.
            assertEquals(LicDemoCause.NO_REGISTRATION_KEY, license.computeDemoCause(1));
            license.lic_reg = new LicReg(3, id, 10, NEXT_YEAR, LicReg.TYPE_FINAL);
            assertEquals(LicDemoCause.INVALID_INSTALL, license.computeDemoCause(1));
            license.lic_install = new LicInstall("9.4.3", new Date(), id, LicenseManager.pass);
            assertEquals(LicDemoCause.TOO_MUCH_DEVICES, license.computeDemoCause(11));
            assertEquals(LicDemoCause.INVALID_REGISTRATION_KEY, license.computeDemoCause(10));
            license.lic_reg = new LicReg(3, id, 10, LAST_YEAR, LicReg.TYPE_RENTAL);
            assertEquals(LicDemoCause.RENTAL_EXPIRED, license.computeDemoCause(10));
        }
    }

    @Test
    void expiredFinalLicenceNeedsNoUpdateSinceLastActiveVersion() throws Exception {
        // A final key whose maintenance ended a year ago is LIMITED until the last active version
        // equals the running 9.4.3; an older last active version, 9.4.1, makes it LIMITED again.
        License license = new WinLicense("LicenseTest\\reg", "LicenseTest\\mode", LicenseManager.pass, "none", 3, "9.4.3", 60);
        license.lic_reg = new LicReg(3, license.getServerID(), 10, LAST_YEAR, LicReg.TYPE_FINAL);
        assertEquals(LicMode.LIMITED, license.computeMode(1));
        license.generateLastActiveVersionKey("9.4.3");
        assertEquals(LicMode.ACTIVE_NO_MAINT, license.computeMode(1));
        license.generateLastActiveVersionKey("9.4.1");
        assertEquals(LicMode.LIMITED, license.computeMode(1));
    }
}
