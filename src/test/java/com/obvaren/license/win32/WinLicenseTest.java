/*
 * Runs the shared store cases against the Windows store on any host. Before each test, os.name is
 * set to a Windows name and the in-memory registry gets a host name, domain, product ID and locale
 * values. After each test, os.name is restored and the registry is emptied. It also checks that
 * the server ID follows the host name.
 */
package com.obvaren.license.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvaren.license.License;
import com.obvaren.license.LicenseManager;
import com.obvaren.license.LicenseStoreTests;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.lang.reflect.Field;
import java.util.Map;

import jnacontrib.win32.Registry;
import jnacontrib.win32.Registry.REGISTRY_ROOT_KEY;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WinLicenseTest extends LicenseStoreTests {

    private static final String TCPIP = "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";

    private String osName;

    @BeforeEach
    void windowsHost() throws Exception {
        osName = System.getProperty("os.name");
        // SystemType reads os.name at each call, so the manager now builds a WinLicense.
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
        // The registry's private static map is cleared through reflection so that values never
        // carry over between tests.
        Field keys = Registry.class.getDeclaredField("keys");
        keys.setAccessible(true);
        ((Map<?, ?>) keys.get(null)).clear();
    }

    @Override
    protected License extension(License license, String publicKeyFile, GpeLicExtType product) throws Exception {
        // The reader is built on the same registry subkeys as the store that wrote the keys.
        WinLicense store = (WinLicense) license;
        return new WinLicenseExtension(store.rgy_subkey_reg, store.rgy_subkey_install, LicenseManager.pass,
                publicKeyFile, LicenseManager.APP_TYPE_GESPAGE, LicenseManager.VERSION, LicenseManager.INSTALL_DAYS, product);
    }

    @Test
    void serverIdentityFollowsTheHostName() throws Exception {
        String id = WinServerID.generateID();
        assertEquals(8, id.length());
        License license = new LicenseManager().getLicense();
        assertTrue(license instanceof WinLicense);
        // The host name is Domain and Hostname joined by a backslash; changing Hostname changes
        // the generated ID and is seen at once by retrieveHostname.
        assertEquals("CORP\\PRINTSRV", license.getServerHostname());
        Registry.setStringValue(REGISTRY_ROOT_KEY.LOCAL_MACHINE, TCPIP, "Hostname", "PRINTSRV2");
        assertNotEquals(id, WinServerID.generateID());
        assertEquals("CORP\\PRINTSRV2", WinServerID.retrieveHostname());
    }
}
