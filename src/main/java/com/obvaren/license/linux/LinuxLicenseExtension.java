/*
 * Reads the registration license of one extension product, whose file name comes from that
 * product's registration key name under the license root folder. Only readLicenseReg changes; the
 * parent's constructor and remaining methods run unchanged. A local key file is used first, and a
 * copy in the remote subfolder is decoded only when no local key is found.
 */
package com.obvaren.license.linux;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.LicRegDevices;
import com.obvaren.license.LicenseException;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.io.File;

public class LinuxLicenseExtension extends LinuxLicense {

    /**
     * Product whose key file is read; it is also passed to each LicRegDevices built here.
     */
    private GpeLicExtType licExt;

    public LinuxLicenseExtension(String pubkey_reg, Integer type, String version, Integer install_validity, GpeLicExtType product) {
        super(pubkey_reg, type, version, install_validity);
        this.licExt = product;
    }

    @Override
    /**
     * Loads the registration license informations
     * @throws LicenseException
     */
    public void readLicenseReg() throws LicenseException {
        // Clearing first means a failed read leaves no registration from an earlier call.
        lic_reg = null;
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);
        String dev_lic_file = base_path + File.separator
                + ".lic_".concat(EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(this.licExt), false)).concat(".lic");
        String key_reg = getFileContent(dev_lic_file);

        if (key_reg != null) {
            lic_reg = new LicRegDevices(this.licExt);
            lic_reg.decodeKey(key_reg, pubkey_reg);
        } else {
            // we use the registration key of remote
            String dev_lic_file_remote = base_path + File.separator
                    + ".gp_reg.lic_remote" + File.separator
                    + ".lic_".concat(EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(this.licExt), false)).concat(".lic");
            // Same file name inside the subfolder that registerDeviceRemoteRegKey writes and
            // disableDeviceRemoteRegKey deletes.
            key_reg = getFileContent(dev_lic_file_remote);
            if (key_reg == null) {
                throw new LicenseException("No registration license registered for device product [" + this.licExt + "]");
            }
            lic_reg = new LicRegDevices(this.licExt);
            lic_reg.decodeKey(key_reg, pubkey_reg);
        }
    }

}
