/*
 * Reads the registration key of a single extension product instead of the main one. It reuses the
 * parent's registry subkeys, public key, install handling and server ID, and changes only which
 * registry value is read and how it is decoded, based on the product given at construction.
 */
package com.obvaren.license.win32;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.LicRegDevices;
import com.obvaren.license.LicenseException;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.io.UnsupportedEncodingException;

import jnacontrib.win32.Registry;

public class WinLicenseExtension extends WinLicense {
  
  /**
   * Product whose registry value name and decoder readLicenseReg uses; set once in the
   * constructor.
   */
  private GpeLicExtType licExt  ;

    
  public WinLicenseExtension( String rgy_subkey_reg, 
      String rgy_subkey_install, 
      byte[] pass_install, 
      String pubkey_reg, 
      Integer type, 
      String version, 
      Integer install_validity, 
      GpeLicExtType product) {
    super(rgy_subkey_reg, rgy_subkey_install, pass_install, pubkey_reg, type, version, install_validity);
    licExt = product;
  }

  @Override
  public void readLicenseReg() throws LicenseException {
      // Cleared first, so a missing value or a registry read error leaves no registration from an
      // earlier read.
      lic_reg = null;
      String key_reg;
      try {
          key_reg = Registry.getStringValue(
                Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,  rgy_subkey_reg, EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(licExt), false));
          if (key_reg == null) {
              throw new LicenseException("No registration license registered for device product [" + licExt + "]");
          }
          // Decodes through a LicRegDevices built for the product instead of a plain LicReg, with
          // the same public key as the main license.
          lic_reg = new LicRegDevices(licExt );
          lic_reg.decodeKey(key_reg, pubkey_reg);
      } catch (UnsupportedEncodingException e) {
          throw new LicenseException("Error while reading registry for registered license for device product [" + licExt + "]", e);
      }
  }
  
}
