package com.obvaren.license.linux;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.LicDemoCause;
import com.obvaren.license.LicInstall;
import com.obvaren.license.LicReg;
import com.obvaren.license.LicRegDevices;
import com.obvaren.license.License;
import com.obvaren.license.LicenseException;
import com.obvaren.license.enumeration.EnvironmentType;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for handling links with a Linux file system
 */
public class LinuxLicense extends License {

    /**
     * Registry Key where to save install license file
     */
    public static final String RGY_KEY_INSTALL = "kDknLUv5iGt2OLGTZ6oPXCG7FL8AXGNMjZHOyTfDlOHui6ZjeqMvexfzXbBA2Cu7DcLbSwelW471Z8bSMz+2Nw==";

    /**
     * Registry Key where to save real last active version key
     */
    private static final String RGY_KEY_LAST_ACTIVE_VERSION = "kDknLUv5iGt2OLGTZ6oPXCG7FL8AXGNMjZHOyTfDlOE+RCP3rq6SWlmU7zdEQbU2DcLbSwelW471Z8bSMz+2Nw==";

    /**
     * Registry Key where to save registration license file
     */
    public static final String RGY_KEY_REG = "kDknLUv5iGt2OLGTZ6oPXCG7FL8AXGNMjZHOyTfDlOHuzFlS7G6z7HjAWLCkhxH0";


    /**
     * Registry Key where to save the result of a remote install
     */
    private static final String RGY_KEY_REMOTE_INSTALL = "";

    /**
     * Registry Key where to save the remote server ID
     */
    private static final String RGY_KEY_REMOTE_ID = "kDknLUv5iGt2OLGTZ6oPXCG7FL8AXGNMjZHOyTfDlOG5z/T7lpkNalSQTLW1EcOnHi75vcpAZnYB8aenbYiZbw==";

    private static final String RGY_CLEARKEY_TS = "/etc/Gespage/GespageCore/licenses/.gp_remote_ts.lic";

    public static final String RGY_KEY_ROOT = "kDknLUv5iGt2OLGTZ6oPXCG7FL8AXGNMjZHOyTfDlOFbnTnfiKh2j6FmKdmHHy4D";

    byte[] pass_install = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Public key stored in the code used to decode the environmental
     * registration file.
     */
    String pubkey_reg = "";

    /**
     * Hostname of the current server
     */
    String serverHostname;

    Boolean isRemote = false;

    /**
     * Creates the handler for the Linux OS
     *
     * @param pubkey_reg the public key to read registration licenses
     * @param type Type of license
     * @param version the complete version number
     * @param install_validity the initial validity duration of execution
     * without registration
     */
    public LinuxLicense(String pubkey_reg, Integer type, String version, Integer install_validity) {
        this.pubkey_reg = pubkey_reg;
        serverID = getRemoteOrRealID();
        serverHostname = retrieveHostname();
        this.type = type;
        this.version = version;
        this.install_validity = install_validity;
    }

    @Override
    public void refreshServerId() {
        serverID = getRemoteOrRealID();
    }

    /**
     * Check the environment to determine if it is a demonstration environment
     *
     * @param curr_devices the current number of logical devices
     * @return LicDemoCause the cause of the start of the demo mode
     */
    @Override
    public LicDemoCause computeDemoCause(int curr_devices) {

        LicDemoCause cause;

        if (lic_reg == null) {
            cause = LicDemoCause.NO_REGISTRATION_KEY;
        } else if (lic_install == null || !lic_install.isValid(serverID, version)) {
            cause = LicDemoCause.INVALID_INSTALL;
        } else if (lic_reg.getDevices() < curr_devices) {
            cause = LicDemoCause.TOO_MUCH_DEVICES;
        } else {
            Calendar cal = Calendar.getInstance();
            // type 3 : rental license
            if (lic_reg.getType() == 3 && lic_reg.getMaintenance().before(cal.getTime())) {
                cause = LicDemoCause.RENTAL_EXPIRED;
            } else {
                cause = LicDemoCause.INVALID_REGISTRATION_KEY;
            }
        }

        return cause;
    }

    /**
     * Check the environment to determine the end of the validity of the license
     *
     * @return Date end date of the license
     */
    @Override
    public Date computeEndDate() {
        Date date = new Date(0);

        if (lic_reg != null) {
            date = lic_reg.getMaintenance();
        } else if (lic_install != null) {
            date = EncodingUtils.deltaDate(lic_install.getFirst_install(), install_validity.longValue());
        }

        return date;
    }

    /**
     * Loads the install license informations
     *
     * @throws LicenseException
     */
    @Override
    public void readLicenseInstall() throws LicenseException {
        lic_install = null;
        String key_install = getFileContent(EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
        if (key_install != null) {
            lic_install = new LicInstall(key_install, pass_install);
        } else {
            throw new LicenseException("No install license registered.");
        }
    }

    /**
     *
     * @return the installed license key
     */
    @Override
    public String readStrLicenseInstall() throws LicenseException {
        String key_install = getFileContent(EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
        if (key_install == null) {
            key_install = "";
        }
        return key_install;
    }

    /**
     * Loads the registration license informations
     *
     * @throws LicenseException
     */
    @Override
    public void readLicenseReg() throws LicenseException {
        lic_reg = null;
        String key_reg = getFileContent(EncodingUtils.stringCodec(RGY_KEY_REG, false));
        if (key_reg != null) {
            lic_reg = new LicReg();
            lic_reg.decodeKey(key_reg, pubkey_reg);
        } else {
            throw new LicenseException("No registration license registered.");
        }
    }

    /**
     *
     * @return the registered license key
     */
    @Override
    public String readStrLicenseReg() throws LicenseException {
        String key_reg = getFileContent(EncodingUtils.stringCodec(RGY_KEY_REG, false));
        if (key_reg == null) {
            throw new LicenseException("No registration license registered.");
        }
        return key_reg;
    }

    /**
     * Writes the install license to the environment file
     *
     * @param date
     * @throws LicenseException
     */
    @Override
    public void generateLicenseInstallKey(Date date) throws LicenseException {
        lic_install = new LicInstall(version, date, serverID, pass_install);
        String key = lic_install.encodeKey();
        registerLicenseKey(EncodingUtils.stringCodec(RGY_KEY_INSTALL, false), key);
    }

    /**
     * Generates the last version active license
     *
     * @param version
     * @throws LicenseException
     */
    @Override
    public void generateLastActiveVersionKey(String version) throws LicenseException {
        String encodedVersion = EncodingUtils.stringCodec(version, true);
        registerLicenseKey(EncodingUtils.stringCodec(RGY_KEY_LAST_ACTIVE_VERSION, false), encodedVersion);
    }

    /**
     *
     * @return the last version active license key
     */
    @Override
    public Optional<String> readLastActiveVersionKey() {
        return Optional.ofNullable(getFileContent(EncodingUtils.stringCodec(RGY_KEY_LAST_ACTIVE_VERSION, false)))
                .map(ev -> EncodingUtils.stringCodec(ev, false));
    }

    /**
     * Writes the remote install result in the environment file
     *
     * @param CentralID
     * @param CentralInstallKey
     * @throws LicenseException
     */
    @Override
    public void generateRemoteInstallKey(String CentralID, String CentralInstallKey) throws LicenseException {

        String myRealID = LinuxLicense.generateID();
        String EcryptedID = EncodingUtils.stringCodec(myRealID + CentralID, true);
        String curRemodeID = getFileContent(EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
        if (curRemodeID == null) {
            curRemodeID = "";
        }
        if (!curRemodeID.equals(EcryptedID)) {
            registerLicenseKey(EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false), EcryptedID);
        }

        String curInstallKey = getFileContent(EncodingUtils.stringCodec(RGY_KEY_INSTALL, false));
        if (curInstallKey == null) {
            curInstallKey = "";
        }
        if (!curInstallKey.equals(CentralInstallKey)) {
            registerLicenseKey(EncodingUtils.stringCodec(RGY_KEY_INSTALL, false), CentralInstallKey);
        }

        Long curTime = System.currentTimeMillis();
        String sCurTime = curTime.toString();
        String EcryptedTime = EncodingUtils.stringCodec(myRealID + sCurTime, true);
        registerLicenseKey(RGY_CLEARKEY_TS, EcryptedTime);
    }

    @Override
    public void removeRemoteInstallKey() {
        File licFile = new File(EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
        if (licFile.exists()) {
            licFile.delete();
        }

        licFile = new File(RGY_CLEARKEY_TS);
        if (licFile.exists()) {
            licFile.delete();
        }
    }

    /**
     * Registers a new encoded key corresponding to the registration license
     *
     * @param key
     * @throws LicenseException
     */
    @Override
    public void registerLicenseRegKey(String key) throws LicenseException {
        registerLicenseKey(EncodingUtils.stringCodec(RGY_KEY_REG, false), key);
    }

    /**
     * Registers a new license value for the product concerned
     *
     * @param keyName product concerned
     * @param keyVal encoded key of the license to register
     */
    @Override
    public void registerDeviceLicenseRegKey(String keyName, String keyVal) throws LicenseException {
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);
        String dev_lic_file = base_path + File.separator
                + ".lic_".concat(EncodingUtils.stringCodec(keyName, false)).concat(".lic");
        checkInsideFolder(base_path, dev_lic_file);

        registerLicenseKey(dev_lic_file, keyVal);
    }

    /**
     *
     * @return if the install license is already registered
     */
    @Override
    public Boolean isLic_installInstalled() {
        return lic_install != null;
    }

    /**
     *
     * @return the version number of the installed license
     */
    @Override
    public String getLic_installVersion() {
        String install_version = "";
        if (lic_install != null) {
            install_version = lic_install.getVersion();
        }
        return install_version;
    }

    /**
     *
     * @return if the registration license is already registered
     */
    @Override
    public Boolean isLic_regInstalled() {
        return lic_reg != null;
    }

    @Override
    public void registerDeviceRemoteRegKey(String clearKeyName, String keyVal) throws LicenseException {
        GpeLicExtType product = GpeLicExtType.valueOf(clearKeyName);
        String cryptedKey = EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(product), false);
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);
        String dev_lic_file = base_path + File.separator + ".gp_reg.lic_remote" + File.separator
                + ".lic_".concat(cryptedKey).concat(".lic");

        registerLicenseKey(dev_lic_file, keyVal);
    }

    @Override
    public void disableDeviceRemoteRegKey(String clearKeyName) throws LicenseException {
        String cryptedKey = EncodingUtils.stringCodec(LicRegDevices.getRegKeyName(GpeLicExtType.valueOf(clearKeyName)), false);
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);
        String dev_lic_file = base_path + File.separator + ".gp_reg.lic_remote" + File.separator
                + ".lic_".concat(cryptedKey).concat(".lic");
        checkInsideFolder(base_path, dev_lic_file);

        File file = new File(dev_lic_file);
        file.delete();
    }

    @Override
    public String readStrLicenseExtension(String EncodedKey) throws LicenseException {
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);
        String dev_lic_file = base_path + File.separator
                + ".lic_".concat(EncodingUtils.stringCodec(EncodedKey, false)).concat(".lic");
        checkInsideFolder(base_path, dev_lic_file);
        String key_reg = getFileContent(dev_lic_file);

        if (key_reg == null) {
            throw new LicenseException("No registration license registered for ["
                    + EncodingUtils.stringCodec(EncodedKey, false) + "]");
        }

        // Return Encoded Registration Key
        return key_reg;
    }

    private static void checkInsideFolder(String basePath, String filePath) throws LicenseException {
        Path base = Paths.get(basePath + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new LicenseException("Invalid license key name.");
        }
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

    public static String retrieveHostname() {
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // nothing to do : hostname empty by default
        }
        return hostname;
    }

    /**
     * Create or get the device ID
     *
     * @return String
     */
    public static String generateID() {
        String s_id = "";
        boolean saveCloudServerID = false;
        String base_path = EncodingUtils.stringCodec(RGY_KEY_ROOT, false);

        // CLOUD STATE : if server id already exists, return it immediatly
        if (EnvironmentType.CLOUD.equals(EnvironmentType.getCurrentType())) {
            String fileName = base_path + File.separator + ".signature";
            String signature = null;
            try {
                signature = Files.readString(Paths.get(fileName));
                return signature;
            } catch (IOException ex) {
                saveCloudServerID = true;
                Logger.getLogger(LinuxLicense.class.getName()).log(Level.INFO, "Firt License API call : signature not generated yet", ex);
            }
        }
        
        // OTHER STATES : get Server ID from real server files and store as cloud server id
        try {
            String hostname = InetAddress.getLocalHost().getHostName();

            String uuid1 = execCommand(EncodingUtils.stringCodec("lQlEkmTBw5stgf+RmunNhtR5bXhn9Et0p3EiOGuTRNo=", false));

            String uuid2 = execCommand(EncodingUtils.stringCodec("HVcF73Wqmb3uj87oaLFWquYMyowvIWrPqlc4rPwsvinnU94EZ09l3dxvAuHH97OD", false));

            String productID_Current = execCommand("hostname");

            // seed init
            String host_domain = hostname + "." + uuid1 + uuid2;
            int seed_domain = 0;
            for (int i = 0; i < host_domain.length(); ++i) {
                seed_domain += host_domain.charAt(i);
            }

            // ID first digits init
            String productID;
            if (productID_Current == null || productID_Current.isEmpty()) {
                productID = "";
            } else {
                productID = productID_Current;
            }

            // Keep only digits
            String product = "";
            for (int i = 0; i < productID.length(); ++i) {
                char c = productID.charAt(i);
                if ("0123456789".indexOf(c) > -1) {
                    product += c;
                }
            }

            // 12 last
            product = (product.length() < 12) ? "" : product.substring(product.length() - 12);

            // Long for 12 digits number
            long id = 0;

            try {
                // Keep the whole number
                id = Long.parseLong(product);
            } catch (NumberFormatException ex) {
                // Compose a long integer
                Random random = new Random(seed_domain);
                for (int i = 0; i < 12; i++) {
                    id = (int) (id + Math.abs(random.nextInt()) % 10 * Math.pow((double) 10, (double) i));
                }
            }
            // if the id is less than 36 ** 7 (78364164096) increase by 50 billion
            for (; id < 78364164096L; id += 50000000000L);
            // if the id is more than 36 ** 8 - 1 (2821109907455) decrease by 1000 billion
            for (; id > 2821109907455L; id -= 1000000000000L);
            String list = EncodingUtils.generateList36(seed_domain);
            s_id = EncodingUtils.cryptLong(list, id);

            char[] c_id = s_id.toCharArray();

            // insertion of country code
            list = EncodingUtils.generateList36(c_id[0]);
            // encryption on the index of the third segment
            int x = c_id[1];
            String country = EncodingUtils.codeString(list, x, getCountry());
            // segment position
            c_id[3] = country.charAt(0);
            c_id[7] = country.charAt(1);

            // Back to a full id
            s_id = new String(c_id);
        } catch (UnknownHostException ex) {
            Logger.getLogger(LinuxLicense.class.getName()).log(Level.SEVERE, null, ex);
        }

        // CLOUD STATE : save server ID
        if (saveCloudServerID) {
            String fileName = base_path + File.separator + ".signature";
            try {
                Files.writeString(Paths.get(fileName), s_id);
            } catch (IOException ex) {
                Logger.getLogger(LinuxLicense.class.getName()).log(Level.SEVERE, "Server signature cannot be saved", ex);
            }
        }

        return s_id;
    }

    /**
     * @return the value of the country for computing cloud id
     */
    private static String getCountry() {
        String country = Locale.getDefault().getCountry();

        if (country == null || country.isEmpty()) {
            // so we look in the output of the locale command
            String locales = LinuxLicense.execCommand("locale");
            String[] split_locales = locales.split("\\R");

            for (String locale : split_locales) {
                if (locale.matches("^LANG=[a-z]{2}_[A-Z]{2}.*")) {
                    String tmp = locale.substring(locale.indexOf('=') + 1).substring(0, 5);
                    String[] lan_coun = tmp.split("_");
                    Locale locale_candidate = new Locale(lan_coun[0], lan_coun[1]);
                    String country_candidate = locale_candidate.getCountry();
                    if (country_candidate != null && !country_candidate.isEmpty()) {
                        country = country_candidate;
                        break;
                    }
                }
            }
        }

        if (country == null || country.isEmpty()) {
            // last attempt in default language file of linux
            File f = new File("/etc/sysconfig/i18n");
            try (FileInputStream fis = new FileInputStream(f);) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        if (line.matches("^LANG=\"[a-z]{2}_[A-Z]{2}.*")) {
                            String tmp = line.substring(line.indexOf('=') + 2).substring(0, 5);
                            String[] lan_coun = tmp.split("_");
                            Locale locale_candidate = new Locale(lan_coun[0], lan_coun[1]);
                            String country_candidate = locale_candidate.getCountry();
                            if (country_candidate != null && !country_candidate.isEmpty()) {
                                country = country_candidate;
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // nothing to do : country empty by default
                }
            } catch (IOException e) {
                // nothing to do : country empty by default
            }
        }
        if (country == null || country.isEmpty()) {
            country = "00";
        }

        return country;
    }

    /**
     * Execute an Operating System command and return the result
     *
     * @param command to execute
     * @return String
     */
    private static String execCommand(String command) {
        String output = "";
        try {
            Process p = Runtime.getRuntime().exec(command);
            char[] buffer = new char[512];
            int len;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                while ((len = br.read(buffer)) != -1) {
                    output = output.concat(new String(buffer, 0, len));
                }
            }
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            Logger.getLogger(LinuxLicense.class.getName()).log(Level.SEVERE, null, e);
        }
        return output;
    }

    /**
     * @param fileName
     * @return content of the file
     */
    protected String getFileContent(String fileName) {
        String key_install = null;
        File file = new File(fileName);
        try (FileInputStream fis = new FileInputStream(file);) {
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            key_install = new String(data, "UTF-8");
        } catch (IOException e) {
            // nothing to do : key_install is null by default
        }
        return key_install;
    }

    /**
     * Writes the license key to the environment file
     *
     * @param fileName
     * @param key
     * @throws LicenseException
     */
    private void registerLicenseKey(String fileName, String key) throws LicenseException {
        StringBuilder sb_key = new StringBuilder(key);
        for (int i = 0; i < sb_key.length(); ++i) {
            char c = sb_key.charAt(i);
            if (c == 0x0D || c == 0x0A || c == '\t') {
                sb_key.deleteCharAt(i);
                --i;
            }
        }
        String key_tostore = sb_key.toString();

        File licFile = new File(fileName);

        // if the file does not exist, we create it
        if (!licFile.exists()) {

            // if necessary, creation of a sub-directory.
            File licDir = licFile.getParentFile();
            try {
                if (!licDir.exists()) {
                    Files.createDirectories(licDir.toPath());
                }
                licFile.createNewFile();
            } catch (IOException ex) {
                throw new LicenseException("Error while writing license file", ex);
            }
        }

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(fileName),
               Charset.defaultCharset(), StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write(key_tostore, 0, key_tostore.length());
        } catch (IOException e) {
            throw new LicenseException("Error while writing license file", e);
        }
    }

    /**
     *
     * @return the remote ID if all the remote content exists and is valid, otherwise the real ID
     */
    private String getRemoteOrRealID() {
        String myRealID = LinuxLicense.generateID();
        String curRemodeID = "";
        String EcryptedID = "";
        String FirstPartID = "";
        EcryptedID = getFileContent(EncodingUtils.stringCodec(RGY_KEY_REMOTE_ID, false));
        if (EcryptedID == null) {
            EcryptedID = "";
        }

        if (EcryptedID.length() != 0) {
            String clearConcatenatedRemoteID = EncodingUtils.stringCodec(EcryptedID, false);
            try {
                FirstPartID = clearConcatenatedRemoteID.substring(0, myRealID.length());
                if (myRealID.contentEquals(FirstPartID)) {
                    curRemodeID = clearConcatenatedRemoteID.substring(myRealID.length());
                }
            } catch (java.lang.StringIndexOutOfBoundsException e) {
                curRemodeID = "";
            }
        }

        if (curRemodeID.length() != 0) {
            Long curTime = System.currentTimeMillis();
            String encryptedRemoteTS = "";
            encryptedRemoteTS = getFileContent(RGY_CLEARKEY_TS);
            if (encryptedRemoteTS == null) {
                encryptedRemoteTS = "";
            }

            if (encryptedRemoteTS.length() != 0) {
                String clearRemoteTS = EncodingUtils.stringCodec(encryptedRemoteTS, false);
                Long remoteTS = 0L;
                try {
                    clearRemoteTS = clearRemoteTS.substring(myRealID.length());
                } catch (java.lang.StringIndexOutOfBoundsException e) {
                    clearRemoteTS = "";
                }
                if (clearRemoteTS.length() != 0) {
                    try {
                        remoteTS = Long.parseLong(clearRemoteTS);
                    } catch (NumberFormatException e) {
                        remoteTS = 0L;
                    }
                }
                Long remoteSyncAge = curTime - remoteTS;

                // remote synchronization must be less than 30 days old
                if (remoteSyncAge < 2592000000L) {
                    isRemote = true;
                    return curRemodeID;
                }

            }
        }

        isRemote = false;
        return myRealID;
    }

}
