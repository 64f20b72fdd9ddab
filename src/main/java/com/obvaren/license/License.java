/*
 * Holds the registration license (lic_reg) and installation license (lic_install) loaded by
 * platform-specific subclasses, and derives from them the license mode, the device count and
 * whether the license fits the environment. computeDevices and computeMode always prefer lic_reg
 * over lic_install; with neither present they give 0 devices and LIMITED. isValid replaces lic_reg
 * with a newly decoded key before computing the mode, so calling it changes the state that later
 * calls see. Subclasses supply storage access, the server identity and the version bookkeeping
 * through the abstract methods.
 */
package com.obvaren.license;

import com.obvaren.license.enumeration.EnvironmentType;
import com.obvaren.license.enumeration.GpeLicExtType;
import com.obvaren.license.enumeration.GpeLicenseWay;

import java.lang.module.ModuleDescriptor;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class License {

    /** Devices illimites */
    public static final int DEVICES_ILLIMITED = 99999;

    /**
     * 2592000000 ms = 30 days × 86,400,000 ms per day.
     */
    protected static final long MAX_SYNC_TIME = 2592000000L; // 1 mois de synchronisation maxi

    protected LicReg lic_reg = null;

    protected LicInstall lic_install = null;

    protected String serverID;

    protected Integer type, install_validity;

    protected String version;

    public abstract void refreshServerId();

    public abstract void readLicenseReg() throws LicenseException;

    public abstract String readStrLicenseReg() throws LicenseException;

    public abstract void readLicenseInstall() throws LicenseException;

    public abstract String readStrLicenseInstall() throws LicenseException;

    public abstract Date computeEndDate();

    public abstract LicDemoCause computeDemoCause(int curr_devices);

    public abstract void generateLicenseInstallKey(Date installDate) throws LicenseException;

    public abstract void generateRemoteInstallKey(String CentralID, String CentralInstallKey) throws LicenseException;

    public abstract void removeRemoteInstallKey();

    public abstract String readStrLicenseExtension(String regKeyName) throws LicenseException;

    public abstract void generateLastActiveVersionKey(String version) throws LicenseException;

    public abstract Optional<String> readLastActiveVersionKey();


    /**
     * A registration gives its own device count; an install license alone counts as unlimited
     * (99999); with neither, the count is 0.
     */
    public Integer computeDevices() {
        Integer devices = 0;
        if ( lic_reg != null ) {
            devices = lic_reg.getDevices();
        }
        else if ( lic_install != null ) {
            devices = DEVICES_ILLIMITED;
        }
        return devices;
    }


    /**
     * Calcule le mode de licence a partir de la licence d'enregistrement,
     * sinon a partir de la licence d'installation.
     * 
     * @return LIMITED si aucune licence n'est disponible
     */
    public LicMode computeMode(int curr_devices) {
        Calendar cal = Calendar.getInstance();
        // With a stored last active version, the flag is true only if the running version is
        // strictly newer: "9.4.3" against "9.4.2" gives true, equal versions give false. With
        // nothing stored it defaults to true. A version string that ModuleDescriptor.Version
        // cannot parse throws IllegalArgumentException.
        Boolean updatedAfterExpiredMaintenance = readLastActiveVersionKey().map(lastActiveVersion ->
                ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(lastActiveVersion)) > 0).orElse(true);
        if ( lic_reg != null ) {
            // The registration decides the mode whenever it is present, even if an install license
            // is also loaded.
            return lic_reg.getMode(serverID, cal.getTime(), type, curr_devices, isFreshInstall(), updatedAfterExpiredMaintenance);
        }
        else if ( lic_install != null ) {
            return lic_install.getMode(serverID, cal.getTime(), version, install_validity);
        }
        return LicMode.LIMITED;
    }


    public boolean isValid(String lic, String pubKey, GpeLicenseWay way) {
        // Any other way leaves lic_reg unreplaced, so a registration loaded earlier, if there is
        // one, receives the decode.
        switch ( way ) {
            case GLOBAL:
                lic_reg = new LicReg();
            break;
            case DEVICE:
                lic_reg = new LicRegDevices();
            break;
            default:
            break;
        }
        try {
            if ( null != lic_reg ) {
                lic_reg.decodeKey(lic, pubKey);
                Logger.getLogger(License.class.getSimpleName()).log(Level.FINER, "We have successfully decoded {0}. It creates {1}. ", new Object[] { lic, lic_reg });
            }
        }
        catch ( LicenseException le ) {
            Logger.getLogger(License.class.getSimpleName()).log(Level.SEVERE, "Unable to import " + lic + ". It yields " + lic_reg, le);
            return false;
        }
        catch ( RuntimeException re ) {
            Logger.getLogger(License.class.getSimpleName()).log(Level.SEVERE, "We should not decode {0} in {1} way. {2}", new Object[] { lic, way, re });
            return false;
        }
        // The mode is computed with the decoded device count as the current device count.
        Integer devices = computeDevices();
        LicMode mode = computeMode(devices);
        // On cloud servers a GLOBAL key is accepted only when its mode is ACTIVE_RENTAL, even if
        // it would otherwise be valid.
        if ( GpeLicenseWay.GLOBAL.equals(way) && EnvironmentType.CLOUD.equals(EnvironmentType.getCurrentType()) && !LicMode.ACTIVE_RENTAL.equals(mode) ) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, "Only ACTIVE RENTAL license are authorized for cloud server");
            return false;
        }
        // Any non-null mode other than LIMITED counts as valid.
        return null != mode && !LicMode.LIMITED.equals(mode);
    }


    public abstract void registerLicenseRegKey(String regKey) throws LicenseException;

    public abstract void registerDeviceLicenseRegKey(String keyName, String keyVal) throws LicenseException;

    public abstract void registerDeviceRemoteRegKey(String clearKeyName, String keyVal) throws LicenseException;

    public abstract void disableDeviceRemoteRegKey(String clearKeyName) throws LicenseException;

    public abstract Boolean isRemote();

    public abstract String getServerID();

    public abstract String getServerHostname();

    public abstract Boolean isLic_installInstalled();

    public abstract String getLic_installVersion();

    public abstract Boolean isLic_regInstalled();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[lic_reg=" + lic_reg + ", lic_install = " + lic_install + "]";
    }


    public boolean isFreshInstall() {
        // True only when an install key exists and the version it recorded equals the running
        // version; a null version on both sides also matches under StringUtils.equals.
        return isLic_installInstalled() && StringUtils.equals(this.version, getLic_installVersion());
    }

    public boolean isLicenseCompatibleWithEnvironment() {
        if (lic_reg == null) {
            return false;
        }

        // Registrations without a product extension are treated as compatible in any environment.
        if (!(lic_reg instanceof LicRegDevices)) {
            return true;
        }

        LicRegDevices devices = (LicRegDevices) lic_reg;
        GpeLicExtType ext = devices.getLicExt();
        boolean runningInCloud = EnvironmentType.CLOUD.equals(EnvironmentType.getCurrentType());
        // A null extension would throw NullPointerException here.
        boolean deviceLicense = ext.getLicenseWay() == GpeLicenseWay.DEVICE;
        boolean cloudLicense = ext == GpeLicExtType.cloud_eterminal;
        // Extensions that are not device licenses always pass. Device extensions pass only when
        // cloud_eterminal matches the environment: cloud_eterminal in the cloud gives true,
        // cloud_eterminal outside the cloud gives false, and any other device extension in the
        // cloud gives false.
        return !deviceLicense || runningInCloud == cloudLicense;
    }

}
