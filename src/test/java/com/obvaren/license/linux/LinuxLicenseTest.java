package com.obvaren.license.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.LicDemoCause;
import com.obvaren.license.LicMode;
import com.obvaren.license.LicReg;
import com.obvaren.license.LicRegDevices;
import com.obvaren.license.License;
import com.obvaren.license.LicenseException;
import com.obvaren.license.LicenseManager;
import com.obvaren.license.TestKeys;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxLicenseTest {

    private static final Path ROOT = Paths.get(EncodingUtils.stringCodec(LinuxLicense.RGY_KEY_ROOT, false));

    @TempDir
    Path tmp;

    @AfterEach
    void removeLicenceFolder() throws Exception {
        System.clearProperty("server.is.cloud.deployment");
        if (Files.exists(ROOT)) {
            try (Stream<Path> paths = Files.walk(ROOT)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            // the folders above it, when the store made them and they are left empty
            ROOT.getParent().toFile().delete();
            ROOT.getParent().getParent().toFile().delete();
        }
    }

    @Test
    void checkWithoutLicenceIsLimited() {
        LicenseManager manager = new LicenseManager();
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
        assertEquals(EncodingUtils.deltaDate(today, 60), manager.getEnd_date());
        assertEquals(License.DEVICES_ILLIMITED, manager.getNb_devices());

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
        assertTrue(license.isLic_regInstalled());
        // not signed by the product's key
        assertEquals(LicMode.LIMITED, manager.getMode());
    }

    @Test
    void deviceLicencesLocalAndRemote() throws Exception {
        LicenseManager manager = new LicenseManager();
        License license = manager.getLicense();
        TestKeys keys = new TestKeys(tmp, "obvaren");
        GpeLicExtType product = GpeLicExtType.xerox;
        String key = new LicRegDevices(LicenseManager.APP_TYPE_GESPAGE, license.getServerID(), 10,
                EncodingUtils.deltaDate(new Date(), 365), LicReg.TYPE_FINAL, product).encodeKey(keys.privateKeyFile).replaceAll("\\R", "");
        LinuxLicenseExtension extension = new LinuxLicenseExtension(keys.publicKeyFile,
                LicenseManager.APP_TYPE_GESPAGE, LicenseManager.VERSION, LicenseManager.INSTALL_DAYS, product);

        license.registerDeviceRemoteRegKey(product.name(), key);
        extension.readLicenseReg();
        assertEquals(10, extension.computeDevices());
        license.disableDeviceRemoteRegKey(product.name());
        assertThrows(LicenseException.class, extension::readLicenseReg);

        license.registerDeviceLicenseRegKey(LicRegDevices.getRegKeyName(product), key);
        assertEquals(key, license.readStrLicenseExtension(LicRegDevices.getRegKeyName(product)));
        extension.readLicenseReg();
        assertEquals(LicMode.ACTIVE_WITH_MAINT, extension.computeMode(3));
    }

    @Test
    void centralIdIsTakenThenDropped() throws Exception {
        LicenseManager manager = new LicenseManager();
        License license = manager.getLicense();
        String realId = license.getServerID();
        license.generateLicenseInstallKey(new Date());
        String installKey = license.readStrLicenseInstall();

        license.generateRemoteInstallKey("CENTRAL1", installKey);
        license.refreshServerId();
        assertTrue(license.isRemote());
        assertEquals("CENTRAL1", license.getServerID());

        license.removeRemoteInstallKey();
        license.refreshServerId();
        assertFalse(license.isRemote());
        assertEquals(realId, license.getServerID());
    }

    @Test
    void lastActiveVersionIsKeptBesideTheInstallKey() throws Exception {
        License license = new LicenseManager().getLicense();
        license.generateLicenseInstallKey(new Date());
        String installKey = license.readStrLicenseInstall();
        license.generateLastActiveVersionKey("9.4.1");
        assertEquals(Optional.of("9.4.1"), license.readLastActiveVersionKey());
        assertEquals(installKey, license.readStrLicenseInstall());
    }

    @Test
    void cloudServerKeepsItsStoredSignature() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostName(), new LicenseManager().getLicense().getServerHostname());
        System.setProperty("server.is.cloud.deployment", "true");
        Files.createDirectories(ROOT);
        String id = LinuxLicense.generateID();
        assertEquals(id, Files.readString(ROOT.resolve(".signature")));
        Files.writeString(ROOT.resolve(".signature"), "CLOUDID1");
        assertEquals("CLOUDID1", LinuxLicense.generateID());
    }

    @Test
    void countryComesFromTheLocaleCommandAndItsAbsenceIsNoFault() throws Exception {
        String idFromJava = idOfChildJvm("-Duser.country=FR", System.getenv("PATH"));
        assertEquals(idFromJava, idOfChildJvm("-Duser.country=", System.getenv("PATH")));
        // no locale command on the PATH: an ID all the same
        assertEquals(8, idOfChildJvm("-Duser.country=", tmp.toString()).length());
    }

    /** Server ID printed by another JVM, with LANG=fr_FR.UTF-8 and the given country and PATH */
    private static String idOfChildJvm(String country, String path) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=fr", country, "-cp", System.getProperty("java.class.path"), LinuxLicenseTest.class.getName());
        pb.environment().put("LANG", "fr_FR.UTF-8");
        pb.environment().put("PATH", path);
        Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> out = new String(p.getInputStream().readAllBytes()).lines().toList();
        assertEquals(0, p.waitFor());
        return out.get(out.size() - 1);
    }

    public static void main(String[] args) {
        System.out.println(LinuxLicense.generateID());
    }
}
