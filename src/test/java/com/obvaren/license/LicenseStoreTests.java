/*
 * Test cases shared by both licence stores; each subclass runs them against its own store and
 * supplies the device-licence extension reader. They cover an unlicensed server, the 60-day trial,
 * storing a registration key, device keys stored remotely and locally, a central server ID taken
 * over and then dropped, and the last active version stored beside the install key. Every case
 * starts from a new LicenseManager and relies on the subclass cleanup to empty the store between
 * tests.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvaren.license.enumeration.GpeLicExtType;

import java.nio.file.Path;
import java.util.Date;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs that both licence stores offer, run by each store's test class against its own store.
 */
public abstract class LicenseStoreTests {

    /**
     * JUnit gives each test a fresh folder, where the key pairs are written.
     */
    @TempDir
    protected Path tmp;

    /** The store's device licence extension for the product, checked with the given public key */
    protected abstract License extension(License license, String publicKeyFile, GpeLicExtType product) throws Exception;

    @Test
    void checkWithoutLicenceIsLimited() {
        LicenseManager manager = new LicenseManager();
        // With nothing stored, the result is LIMITED for NO_REGISTRATION_KEY, with the end date at
        // epoch 0 and no devices, yet an 8-character server ID still exists.
        manager.checkServerLicense(3);
        assertEquals(LicMode.LIMITED, manager.getMode());
        assertEquals(LicDemoCause.NO_REGISTRATION_KEY, manager.getLimited_cause());
        assertEquals(0L, manager.getEnd_date().getTime());
        assertEquals(0, manager.getNb_devices());
        assertEquals(8, manager.getLicense().getServerID().length());
    }

    @Test
    void trialRunsSixtyDaysThenEnds() throws Exception {
        LicenseManager manager = new LicenseManager();
        Date today = new Date();
        manager.getLicense().generateLicenseInstallKey(today);
        assertFalse(manager.getLicense().readStrLicenseInstall().isEmpty());
        manager.checkServerLicense(3);
        assertEquals(LicMode.TRIAL, manager.getMode());
        // The trial ends 60 days after the install day and sets no device limit.
        assertEquals(EncodingUtils.deltaDate(today, 60), manager.getEnd_date());
        assertEquals(License.DEVICES_ILLIMITED, manager.getNb_devices());

        // An install key dated 61 days back puts today past that end, so the mode is LIMITED.
        manager.getLicense().generateLicenseInstallKey(EncodingUtils.deltaDate(today, -61));
        manager.checkServerLicense(3);
        assertEquals(LicMode.LIMITED, manager.getMode());
    }

    @Test
    void registrationKeyIsStoredAndReadBack() throws Exception {
        LicenseManager manager = new LicenseManager();
        License license = manager.getLicense();
        TestKeys keys = new TestKeys(tmp, "obvaren");
        String key = new LicReg(LicenseManager.APP_TYPE_GESPAGE, license.getServerID(), 10,
                EncodingUtils.deltaDate(new Date(), 365), LicReg.TYPE_FINAL).encodeKey(keys.privateKeyFile).replaceAll("\\R", "");
        license.registerLicenseRegKey(key);
        assertEquals(key, license.readStrLicenseReg());
        manager.checkServerLicense(3);
        // The key is installed and readable, but that alone does not make it active.
        assertTrue(license.isLic_regInstalled());
        // not signed by the product's key
        assertEquals(LicMode.LIMITED, manager.getMode());
    }

    @Test
    void deviceLicencesLocalAndRemote() throws Exception {
        License license = new LicenseManager().getLicense();
        TestKeys keys = new TestKeys(tmp, "obvaren");
        GpeLicExtType product = GpeLicExtType.xerox;
        String key = new LicRegDevices(LicenseManager.APP_TYPE_GESPAGE, license.getServerID(), 10,
                EncodingUtils.deltaDate(new Date(), 365), LicReg.TYPE_FINAL, product).encodeKey(keys.privateKeyFile).replaceAll("\\R", "");
        // Unlike the manager, this reader checks keys with the test public key, so the test-signed
        // device key counts as valid.
        License extension = extension(license, keys.publicKeyFile, product);

        // A remote registration goes under product.name(); once it is disabled, reading the
        // extension throws.
        license.registerDeviceRemoteRegKey(product.name(), key);
        extension.readLicenseReg();
        assertEquals(10, extension.computeDevices());
        license.disableDeviceRemoteRegKey(product.name());
        assertThrows(LicenseException.class, extension::readLicenseReg);

        // A local registration goes under LicRegDevices.getRegKeyName(product); with maintenance a
        // year ahead, the same key gives ACTIVE_WITH_MAINT.
        license.registerDeviceLicenseRegKey(LicRegDevices.getRegKeyName(product), key);
        assertEquals(key, license.readStrLicenseExtension(LicRegDevices.getRegKeyName(product)));
        extension.readLicenseReg();
        assertEquals(LicMode.ACTIVE_WITH_MAINT, extension.computeMode(3));
    }

    @Test
    void centralIdIsTakenThenDroppedWithTheTrialIntact() throws Exception {
        LicenseManager manager = new LicenseManager();
        License license = manager.getLicense();
        String realId = license.getServerID();
        license.generateLicenseInstallKey(new Date());
        String installKey = license.readStrLicenseInstall();

        // The central ID is stored beside the install key. After refreshServerId the store is
        // remote and reports that ID, while the install key text stays unchanged.
        license.generateRemoteInstallKey("CENTRAL1", installKey);
        license.refreshServerId();
        assertTrue(license.isRemote());
        assertEquals("CENTRAL1", license.getServerID());
        assertEquals(installKey, license.readStrLicenseInstall());

        // Dropping the remote key and checking again brings back the server's own ID and the trial
        // from the untouched install key.
        license.removeRemoteInstallKey();
        manager.checkServerLicense(3);
        assertFalse(license.isRemote());
        assertEquals(realId, license.getServerID());
        assertEquals(LicMode.TRIAL, manager.getMode());
    }

    @Test
    void lastActiveVersionIsKeptBesideTheInstallKey() throws Exception {
        License license = new LicenseManager().getLicense();
        license.generateLicenseInstallKey(new Date());
        String installKey = license.readStrLicenseInstall();
        // Writing the last active version leaves the install key unchanged, and the version reads
        // back wrapped in an Optional.
        license.generateLastActiveVersionKey("9.4.1");
        assertEquals(Optional.of("9.4.1"), license.readLastActiveVersionKey());
        assertEquals(installKey, license.readStrLicenseInstall());
    }
}
