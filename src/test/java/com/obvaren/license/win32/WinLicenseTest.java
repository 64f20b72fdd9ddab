package com.obvaren.license.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import jnacontrib.win32.Registry;
import jnacontrib.win32.Registry.REGISTRY_ROOT_KEY;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinLicenseTest {

    private static final String TCPIP = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";

    @TempDir
    Path tmp;

    private String osName;

    @BeforeEach
    void windowsHost() throws Exception {
        osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        Registry.setStringValue(REGISTRY_ROOT_KEY.LOCAL_MACHINE, TCPIP, "Hostname", "PRINTSRV");
        Registry.setStringValue(REGISTRY_ROOT_KEY.LOCAL_MACHINE, TCPIP, "Domain", "CORP");
        Registry.setStringValue(REGISTRY_ROOT_KEY.LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductId", "00330-80000-00000-AA123");
        Registry.setStringValue(REGISTRY_ROOT_KEY.USERS, ".DEFAULT\\Control Panel\\International", "iCountry", "33");
        Registry.setStringValue(REGISTRY_ROOT_KEY.USERS, ".DEFAULT\\Control Panel\\International", "Locale", "0000040C");
    }

    @AfterEach
    void emptyRegistry() throws Exception {
        System.setProperty("os.name", osName);
        Field keys = Registry.class.getDeclaredField("keys");
        keys.setAccessible(true);
        ((Map<?, ?>) keys.get(null)).clear();
    }

    @Test
    void checkWithoutLicenceIsLimited() {
        LicenseManager manager = new LicenseManager();
        assertTrue(manager.getLicense() instanceof WinLicense);
        manager.checkServerLicense(3);
        assertEquals(LicMode.LIMITED, manager.getMode());
        assertEquals(LicDemoCause.NO_REGISTRATION_KEY, manager.getLimited_cause());
        assertEquals(0L, manager.getEnd_date().getTime());
        assertEquals(0, manager.getNb_devices());
    }

    @Test
    void trialRunsSixtyDaysThenEnds() throws Exception {
        LicenseManager manager = new LicenseManager();
        Date today = new Date();
        manager.getLicense().generateLicenseInstallKey(today);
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
        String key = new LicReg(LicenseManager.APP_TYPE_GESPAGE, license.getServerID(), 10,
                EncodingUtils.deltaDate(new Date(), 365), LicReg.TYPE_FINAL).encodeKey(new TestKeys(tmp, "obvaren").privateKeyFile).replaceAll("\\R", "");
        license.registerLicenseRegKey(key);
        assertEquals(key, license.readStrLicenseReg());
        manager.checkServerLicense(3);
        assertTrue(license.isLic_regInstalled());
        // not signed by the product's key
        assertEquals(LicMode.LIMITED, manager.getMode());
    }

    @Test
    void deviceLicencesLocalAndRemote() throws Exception {
        WinLicense license = (WinLicense) new LicenseManager().getLicense();
        TestKeys keys = new TestKeys(tmp, "obvaren");
        GpeLicExtType product = GpeLicExtType.xerox;
        String key = new LicRegDevices(LicenseManager.APP_TYPE_GESPAGE, license.getServerID(), 10,
                EncodingUtils.deltaDate(new Date(), 365), LicReg.TYPE_FINAL, product).encodeKey(keys.privateKeyFile).replaceAll("\\R", "");
        WinLicenseExtension extension = new WinLicenseExtension(license.rgy_subkey_reg, license.rgy_subkey_install, LicenseManager.pass,
                keys.publicKeyFile, LicenseManager.APP_TYPE_GESPAGE, LicenseManager.VERSION, LicenseManager.INSTALL_DAYS, product);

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
    void centralIdIsTakenThenDroppedWithTheTrialIntact() throws Exception {
        LicenseManager manager = new LicenseManager();
        License license = manager.getLicense();
        String realId = license.getServerID();
        license.generateLicenseInstallKey(new Date());
        String installKey = license.readStrLicenseInstall();

        license.generateRemoteInstallKey("CENTRAL1", installKey);
        license.refreshServerId();
        assertTrue(license.isRemote());
        assertEquals("CENTRAL1", license.getServerID());
        assertEquals(installKey, license.readStrLicenseInstall());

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
        license.generateLastActiveVersionKey("9.4.1");
        assertEquals(Optional.of("9.4.1"), license.readLastActiveVersionKey());
        assertEquals(installKey, license.readStrLicenseInstall());
    }

    @Test
    void serverIdentityFollowsTheHostName() throws Exception {
        String id = WinServerID.generateID();
        assertEquals(8, id.length());
        assertEquals("CORP\\PRINTSRV", new LicenseManager().getLicense().getServerHostname());
        Registry.setStringValue(REGISTRY_ROOT_KEY.LOCAL_MACHINE, TCPIP, "Hostname", "PRINTSRV2");
        assertNotEquals(id, WinServerID.generateID());
        assertEquals("CORP\\PRINTSRV2", WinServerID.retrieveHostname());
    }
}
