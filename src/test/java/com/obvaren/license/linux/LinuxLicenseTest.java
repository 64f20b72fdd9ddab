package com.obvaren.license.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvaren.license.LicDemoCause;
import com.obvaren.license.LicMode;
import com.obvaren.license.LicenseManager;

import org.junit.jupiter.api.Test;

class LinuxLicenseTest {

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
}
