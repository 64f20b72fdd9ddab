package com.obvaren.license.win32;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.LicDemoCause;
import com.obvaren.license.LicInstall;
import com.obvaren.license.LicReg;
import com.obvaren.license.LicRegDevices;
import com.obvaren.license.License;
import com.obvaren.license.LicenseException;
import com.obvaren.license.enumeration.GpeLicExtType;
import com.obvaren.license.util.ServerLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import jnacontrib.win32.Registry;

/**
 * Specific windows implementation for storing license keys in Windows registry
 * 
 */
public class WinLicense extends License {

    /** Windows registry key for storing regular registered key */
    public static final String RGY_KEY_REG = 
    		"TMpimd/o6Yd5DA9KTnMMUg=="; 
    /** Windows registry key for storing install key */
    public static final String RGY_KEY_INSTALL = 
    		"cK75OEx3+0M99k1bj+Jg/w=="; 

    /** Windows registry key for storing remote install key, if any.         */
 		private static final String RGY_KEY_REMOTE_INSTALL = "";
    /** Windows registry key for storing remote server ID, if any.              */
 		private static final String RGY_KEY_REMOTE_ID = "OT1j5zu3sCmwO8fRfhqCXA==";
    /** Windows registry key for storing the last timestamp of ID updates, if any   */
 		private static final String RGY_KEY_REMOTE_TS = "pBLM1ZjDGpQ1jtgpZBmOfA==";
    /** Windows registry key storing the last active version of Gespage, if installed */
    private static final String RGY_KEY_LAST_ACTIVE_VERSION = "a8lApzOBXwfNuBMzrSTO4p2ikJ4CfPhtDQnbuZ6I7+8=";

    /** Windows registry subkey for storing regular registered key */
    String rgy_subkey_reg = ""; 
    /** Windows registry subkey for storing install key */
    String rgy_subkey_install = "";
    /** Password to encrypt install server time stamp. */ 
    byte[] pass_install = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /** Public key to verify the registered key. */
    String pubkey_reg = "";

    /** The server hostname retrieved with {@link WinServerID}. */
    String serverHostname;
    /** true is serverID is not the real serverID but the one from Central */
    Boolean isRemote = false;

    /**
     * Constructor 
     * 
     * @param rgy_subkey_reg Windows registry subkey for storing regular registered key
     * @param rgy_subkey_install Windows registry subkey for storing install key
     * @param pass_install password to encrypt install server time stamp
     * @param pubkey_reg public key to verify the registered key
     * @param type type of license {@link #type}
     * @param version version of the product
     * @param install_validity duration of the trial validity period
     */
    public WinLicense(String rgy_subkey_reg, String rgy_subkey_install, 
    		byte[] pass_install, String pubkey_reg, 
    		Integer type, String version, Integer install_validity ) {
    	this.rgy_subkey_reg = rgy_subkey_reg;
    	this.rgy_subkey_install = rgy_subkey_install;
        this.pass_install = EncodingUtils.xorByteArrays(this.pass_install, pass_install);
    	this.pubkey_reg = pubkey_reg;
        this.serverID = getRemoteOrRealID();
        this.serverHostname = WinServerID.retrieveHostname();
        this.type = type;
        this.version = version;
        this.install_validity = install_validity;
    }
    
    /**
     * Generate the server ID
     */
    public static String generateID() {
        return WinServerID.generateID(); 
    }

    /** Re-evaluates the server ID. */
    @Override
    public void refreshServerId() {
        this.serverID = getRemoteOrRealID();
    }

    
    
    @Override
    public LicDemoCause computeDemoCause (int curr_devices) {
    	LicDemoCause cause;
       if( lic_reg == null ) {
        cause = LicDemoCause.NO_REGISTRATION_KEY;
       }
       else if(!(lic_install != null && lic_install.isValid(serverID, version))) {
            cause = LicDemoCause.INVALID_INSTALL;
        }
        else if(lic_reg.getDevices() < curr_devices) {
            cause = LicDemoCause.TOO_MUCH_DEVICES;
        }
        else {
            /*
             * Check whether the rental period has expired
             */
            Calendar cal  = Calendar.getInstance();
            if(lic_reg.getType() == 3  && lic_reg.getMaintenance().before(cal.getTime())) {
                cause = LicDemoCause.RENTAL_EXPIRED;
            }
            else {
                cause = LicDemoCause.INVALID_REGISTRATION_KEY;
            }
        }
       return cause;
    }
    
    @Override
    public Date computeEndDate()
    {
      Date date = new Date((long)0);
      
      if( lic_reg!= null ) {
        date = lic_reg.getMaintenance();
      } else if( lic_install != null ) {
        if( lic_install.getFirst_install().before( new Date() ) ) {
          date = EncodingUtils.deltaDate( lic_install.getFirst_install(), install_validity.longValue() );
        }
      }

      return date;
    }
    

    
    /**
     * Read the install key from the windows specific location and decode the
     * {@link LicInstall License}
     * 
     * @throws LicenseException when fail to set registry value
     */
    @Override
    public void readLicenseInstall() throws LicenseException {
        lic_install = null;
        String key_install;
        try {
            key_install = Registry.getStringValue(
                    Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
            if (key_install == null) {
                throw new LicenseException("No install license registered.");
            }
            lic_install = new LicInstall(key_install, pass_install);
        } catch (UnsupportedEncodingException e) {
            throw new LicenseException("Error while reading registry for install license", e);
        }
    }

	/**
	 * Read the install key from the Windows specific location
	 *
	 * @throws LicenseException when fail to read registry value
	 */
	@Override
	public String readStrLicenseInstall() throws LicenseException {
		String key_install = "";
		try {
			key_install = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
			if (key_install == null) {
				key_install = "";
			}
		} catch (UnsupportedEncodingException e) {
			throw new LicenseException("Error while reading registry for install license", e);
		}
		return key_install;
	}

    /**
     * Read the registered key from the windows specific location and decode the
     * {@link LicReg License}
     * 
     * @throws LicenseException when fail to set registry value
     */
    @Override
    public void readLicenseReg() throws LicenseException {
        lic_reg = null;
        String key_reg;
        try {
            key_reg = Registry.getStringValue(
                    Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,  rgy_subkey_reg, EncodingUtils.stringCodec(RGY_KEY_REG, false));
            if (key_reg == null) {
                throw new LicenseException("No registration license registered.");
            }
            lic_reg = new LicReg();
            lic_reg.decodeKey(key_reg, pubkey_reg);
        } catch (UnsupportedEncodingException e) {
            throw new LicenseException("Error while reading registry for registered license", e);
        }
    }

	/**
	 * Read the registered key from the windows specific location
	 *
	 * @throws LicenseException when fail to set registry value
	 */
	@Override
	public String readStrLicenseReg() throws LicenseException {
		String key_reg = "";
		try {
			key_reg = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,  rgy_subkey_reg, EncodingUtils.stringCodec(RGY_KEY_REG, false));
			if (key_reg == null) {
				key_reg = "";
			}
		} catch (UnsupportedEncodingException e) {
			throw new LicenseException("Error while reading registry for registered license", e);
		}
		return key_reg;
	}
    
    @Override
    public void generateLicenseInstallKey(Date date) throws LicenseException {
        lic_install = new LicInstall(version, date, serverID, pass_install);
        String key;
        key = lic_install.encodeKey();
        registerLicenseKey(rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_INSTALL, false), key);
    }

    @Override
    public void generateLastActiveVersionKey(String currentVersion) throws LicenseException {
        registerLicenseKey(rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_LAST_ACTIVE_VERSION, false), EncodingUtils.stringCodec(currentVersion, true));
    }

    @Override
    public Optional<String> readLastActiveVersionKey() {
        try {
            return Optional.ofNullable(Registry.getStringValue(
                    Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install,EncodingUtils.stringCodec(RGY_KEY_LAST_ACTIVE_VERSION, false)))
                    .map(crypted -> EncodingUtils.stringCodec(crypted, false));
        } catch (UnsupportedEncodingException e) {
            return Optional.empty();
        }
    }

    /**
     * Store the central server ID (enclosed with the real server ID), the central install key
     * and the current time stamp (enclosed with the real server ID) in the registry.
     * 
     * @param CentralID The ID of GespageCentral
     * @param CentralInstallKey The install key, generally made by the Gespagecentral serverID
     */
    @Override
    public void generateRemoteInstallKey(String CentralID, String CentralInstallKey) throws LicenseException {

      // get the real serverID and enclose it with the central ID
      String myRealID = generateID();
      String EcryptedID = EncodingUtils.stringCodec(myRealID + CentralID, true);
      String curRemodeID;
   	  try 
   	  {			
        curRemodeID = Registry.getStringValue(
                Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
        if (curRemodeID == null) {curRemodeID = "";}
   	  } 
   	  catch (UnsupportedEncodingException e) 
   	  {
   			throw new LicenseException("Error while reading registry for generateRemoteInstallKey()", e);
   	  }
   	  if(!curRemodeID.equals(EcryptedID)) 
   	  {
   			registerLicenseKey(rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false), EcryptedID);
   	  }
   	  
   	  String curInstallKey;
   	  try 
   	  {
   		curInstallKey = Registry.getStringValue(
   				                       Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
              if (curInstallKey == null) {curInstallKey = "";}
   	  }
   	  catch (UnsupportedEncodingException e)
   	  {
   		throw new LicenseException("Error while reading registry for generateRemoteInstallKey()", e);
   	  }
   	  if(!curInstallKey.equals(CentralInstallKey)) 
   	  {
   	    registerLicenseKey(rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_INSTALL, false), CentralInstallKey);
   	  }
   	  // Finally register the current time stamp, enclosed with the real server ID
   	  Long curTime=System.currentTimeMillis();
   	  String sCurTime = curTime.toString();
   	  String EcryptedTime = EncodingUtils.stringCodec(myRealID + sCurTime, true);
      registerLicenseKey(rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_TS, false), EcryptedTime);
    }
    
    /** Remove the install keys inserted by the remote Central server
     *  
     */
     @Override
     public void removeRemoteInstallKey() 
     {
       if(Registry.valueExists(
           Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false)))
       {
           Registry.deleteValue(
              Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
       }
       if(Registry.valueExists(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, 
    		                               rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_TS, false))) 
       {
           Registry.deleteValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, 
        		                    rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_TS, false));
       }
     }

    @Override
    public void registerLicenseRegKey( String value ) throws LicenseException {
        registerLicenseKey( rgy_subkey_reg, EncodingUtils.stringCodec(RGY_KEY_REG, false), value );
    }

    @Override
    public void registerDeviceLicenseRegKey(String keyName, String keyVal) throws LicenseException {
        registerLicenseKey( rgy_subkey_reg, EncodingUtils.stringCodec(keyName, false), keyVal );
    }

    @Override
    public void registerDeviceRemoteRegKey(String clearKeyName, String keyVal) throws LicenseException {
        GpeLicExtType product = GpeLicExtType.valueOf(clearKeyName);
        String cryptedKey = LicRegDevices.getRegKeyName(product);
        registerLicenseKey( rgy_subkey_reg, EncodingUtils.stringCodec(cryptedKey, false), keyVal );
    }

    @Override
    public void disableDeviceRemoteRegKey(String clearKeyName) throws LicenseException {
        Registry.deleteValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_reg,
                EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(GpeLicExtType.valueOf(clearKeyName)), false));
    }

    /**
     * Read an extension registered key from the windows specific location
     *
     * @throws LicenseException when fail to read registry value
     */
    @Override
    public String readStrLicenseExtension(String EncryptedKey) throws LicenseException {
        String key_reg = "";
        try {
            key_reg = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey_reg,
                    EncodingUtils.stringCodec(EncryptedKey, false));
            if (key_reg == null) {
                key_reg = "";
            }
            return key_reg;
        } catch (UnsupportedEncodingException e) {
            throw new LicenseException("Error while reading registry for registered license", e);
        }
    }

    @Override
    public Boolean isLic_installInstalled() {
        return lic_install != null;
    }

    @Override
    public String getLic_installVersion() {
        String install_version = "";
        if (lic_install != null) {
            install_version = lic_install.getVersion();
        }
        return install_version;
    }

    @Override
    public Boolean isLic_regInstalled() {
        return lic_reg != null;
    }

    @Override
    public String getServerID() {
        return serverID;
    }

    @Override
    public String getServerHostname() {
        return serverHostname;
    }

    @Override
    public Boolean isRemote() {
        return isRemote;
    }

    /**
     * Store the license keys in protected storage.
     * 
     * @param rgy_subkey the registry path,
     * @param rgy_key the registry value name
     * @param key the registry key
     * @throws LicenseException if encoding is not supproted on platform
     */
    private void registerLicenseKey(String rgy_subkey, String rgy_key, String key) throws LicenseException {
        try {
            // remove the TAB, CR and LF
            StringBuffer sb_key = new StringBuffer(key);
            for(int i=0; i<sb_key.length(); i++) {
                char c = sb_key.charAt(i);
                if(c == '\r' || c == '\t' || c == '\n') {
                    sb_key.deleteCharAt(i);
                    i--;
                }
            }
            
            String key_tostore = sb_key.toString();
            if (!Registry.valueExists(
                    Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, rgy_subkey, rgy_key)) {
                registryCreateKeyWithParent(rgy_subkey, rgy_key);
            }
            Registry.setStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, 
            		                     rgy_subkey, rgy_key, key_tostore );
            // the key value itself is not written to the log
            ServerLogger.getInstance().getLogger().log(Level.FINER, "we succeeded to register the key"
                                                                                             + " {0} under the parameters: rgy_key = {1} "
                                                                                             + " , rgy_sub_key = {2}", new Object[]{"***", rgy_key, rgy_subkey});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.err);
            throw new LicenseException("Error while writing in registry", e); 
            
        }
    }

    /**
     * This method, recreate possibly needed path:before creating the 
     * needed final value
     * 
     * @param rgy_subkey sub key for registry, iitialy without ending '\'
     * @param rgy_key value for registry
     */
    private void registryCreateKeyWithParent(String rgy_subkey, String rgy_key) {
        List<String> rgy_keys_tocreate = new ArrayList<String>();
        String s_rgy_subkey_curr = rgy_subkey;
        String s_rgy_key_curr = rgy_key;
        
        // Remove the ending '\' in subkey
        while(s_rgy_subkey_curr.endsWith("\\")) {     
            s_rgy_subkey_curr = s_rgy_subkey_curr.substring(0, s_rgy_subkey_curr.length()-1);
        }

        while(! Registry.valueExists(
                Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, s_rgy_subkey_curr, s_rgy_key_curr)) {
            
            rgy_keys_tocreate.add( s_rgy_key_curr );
            int index = s_rgy_subkey_curr.lastIndexOf("\\");
            if( index == -1 ) {
                break;
            }
            s_rgy_key_curr = s_rgy_subkey_curr.substring(index+1, s_rgy_subkey_curr.length());
            s_rgy_subkey_curr = s_rgy_subkey_curr.substring(0, index);
            
            while(s_rgy_subkey_curr.endsWith("\\")) {     
                s_rgy_subkey_curr = s_rgy_subkey_curr.substring(0, s_rgy_subkey_curr.length()-1);
            }
        }

        // Recreate the path
        for(int i=rgy_keys_tocreate.size()-1; i >= 0; i--) {
            s_rgy_key_curr = rgy_keys_tocreate.get(i);
            
            Registry.createKey(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE, s_rgy_subkey_curr, s_rgy_key_curr);
            
            s_rgy_subkey_curr = s_rgy_subkey_curr + "\\" + s_rgy_key_curr; 
        }
    }

    /** 
     * Get the remote ID if it exists and if it was synchronized less than 30 days ago.
     * Else, return the real ID. 
     * 
     * @return the remote ID if its last synchronization is less than 30 days old,
     *  the real ID otherwise
     */
    private String getRemoteOrRealID() 
    {
       String curRemodeID = "";
       String myRealID = generateID(); 
       String EcryptedID = "";
       String FirstPartID = "";
       try 
       {	
        EcryptedID = Registry.getStringValue(Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,
          rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
        if (EcryptedID == null) {EcryptedID = "";}
       } 
       catch (UnsupportedEncodingException e) 
       {
    	   EcryptedID = "";
       }

       if(EcryptedID.length() != 0)
       {
         String clearConcatenatedRemoteID = EncodingUtils.stringCodec(EcryptedID, false);
         try
         {
           FirstPartID = clearConcatenatedRemoteID.substring(0, myRealID.length());
           if(myRealID.contentEquals(FirstPartID)) 
           {
             curRemodeID = clearConcatenatedRemoteID.substring(myRealID.length());
           }
         } 
         catch(StringIndexOutOfBoundsException e) 
         {
           curRemodeID = "";
         }
       }
       if(curRemodeID.length() != 0)
       {
         Long curTime=System.currentTimeMillis();
         String encryptedRemoteTS = "";
         try {
               encryptedRemoteTS = Registry.getStringValue(
            		   Registry.REGISTRY_ROOT_KEY.LOCAL_MACHINE,  rgy_subkey_install, EncodingUtils.stringCodec(RGY_KEY_REMOTE_TS, false));
               if (encryptedRemoteTS == null) {encryptedRemoteTS = "";}
         } 
         catch (UnsupportedEncodingException e) 
         {
             encryptedRemoteTS = "";
         }
         if(encryptedRemoteTS.length() != 0)
         {
           String clearRemoteTS = EncodingUtils.stringCodec(encryptedRemoteTS, false);
           Long remoteTS = (long) 0;
           try
           {
             clearRemoteTS = clearRemoteTS.substring(myRealID.length());
           }
           catch(StringIndexOutOfBoundsException e)
           {
        	  clearRemoteTS = "";
           }
           if (clearRemoteTS.length() != 0)
           {
        	   try{
        		   remoteTS = Long.parseLong(clearRemoteTS);
        	   }
        	   catch(NumberFormatException e){
        		   remoteTS = (long) 0;
        	   }
           }
           Long remoteSyncAge = curTime - remoteTS;
           // 30 days in milliseconds
           if(remoteSyncAge < 2592000000L) {isRemote = true; return curRemodeID;}
         }
       }
       isRemote = false;
       return myRealID;
    }

}
