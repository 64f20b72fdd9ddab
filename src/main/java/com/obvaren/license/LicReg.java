/*
 * Holds a registration record (installation signature, license type, application type, device
 * count, maintenance end date) and turns it into and out of an RSA-signed registration key.
 * encodeKey writes the record as fixed-width text with encodeLicense, signs it with SHA1withRSA
 * using a PKCS#8 private key file, appends the signature and Base64-encodes the whole in lines;
 * decodeKey splits at getLicenseMsgLen(), verifies with an X.509 public key file and parses with
 * decodeLicense. When verification does not succeed, decodeKeyWithGeps retries with a second
 * public key file, and only for LicRegDevices instances. getMode then maps the decoded values and
 * the current context to a LicMode.
 */
package com.obvaren.license;

import biz.source_code.base64Coder.Base64Coder;

import com.obvaren.license.util.ServerLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.logging.Level;

/**
 *
 * This class manages registration data for the application.
 *
 * ------------------------------------- | Object file structure |
 * ------------------------------------- | char (8 bytes) | Signature | | char (1
 * byte) | Type of licence (0:trial, 1:final) | | char (2 bytes) | application
 * type (0:not specified) | | char (5 bytes) | Maximum number of licences for
 * full application | | char (6 bytes) | date of end of maintenance (number of
 * days since 01/01/2010) |
 *
 */
public class LicReg {

    /**
     * constructor a license for an unknown application (mainly test purposes).
     * The license will not pass any internal test.
     */
    public LicReg() {
    }

    /**
     * constructor with arguments provided explicitly.
     *
     * @param app_type type number of the application
     * @param signature identifier of the installation
     * @param devices number of devices licensed
     * @param maintenance maintenance end date of license
     * @param type license code
     */
    public LicReg(Integer app_type, String signature, Integer devices, Date maintenance, Integer type) {
        // No validation here; out-of-range numbers are only replaced by zero later, in
        // encodeLicense.
        this.app_type = app_type;
        this.type = type;
        this.signature = signature;
        this.devices = devices;
        this.maintenance = maintenance;
    }

    /**
     * Returns the current mode of the registration
     *
     * @param curr_sign expected id of the server
     * @param curr_date current date
     * @param curr_app_type type of application expected
     * @param curr_devices number of devices requesting licensing
     * @param isFreshInstall
     * @param updatedAfterExpiredMaintenance
     * @return LicMode of the license
     */
    public LicMode getMode(String curr_sign, Date curr_date, Integer curr_app_type, Integer curr_devices, boolean isFreshInstall, boolean updatedAfterExpiredMaintenance)
    {
        // En cas de non respect, limited mode
        LicMode mode = LicMode.LIMITED;
        // Application type and signature must both match; otherwise the mode stays LIMITED.
        if (curr_app_type.equals(app_type) && curr_sign.equals(signature))
        {
            // The maintenance end is exclusive: on a current date equal to or after the stored
            // end, the license counts as expired.
            if (maintenance.after(curr_date))
            {
                // type is an Integer compared with int constants, so it is unboxed; a type outside
                // the four constants leaves LIMITED.
                if (type == TYPE_FINAL) 
                {
                    mode = LicMode.ACTIVE_WITH_MAINT;
                }
                else if (type == TYPE_RENTAL) 
                {
                    mode = LicMode.ACTIVE_RENTAL;
                }
                else if (type == TYPE_TRIAL || type == TYPE_TRIAL_2) 
                {
                    mode = LicMode.TRIAL;
                }
            } 
            else if (type == TYPE_FINAL)
            {
                // With maintenance over, a final license keeps working without maintenance unless
                // an existing install was updated after the maintenance ended; rental and trial
                // licenses fall back to LIMITED here.
                if (isFreshInstall || !updatedAfterExpiredMaintenance) 
                {
                    mode = LicMode.ACTIVE_NO_MAINT;
                }
                else
                {
                    mode = LicMode.LIMITED;
                }
            }
        }
        // The device check runs last and applies to whichever modes LicMode.isActive() accepts.
        // Example: with 10 licensed devices, 11 requesting turns such a mode into LIMITED, while
        // 10 requesting keeps it.
        if (mode.isActive() && curr_devices > devices) 
        {
            mode = LicMode.LIMITED;
        }
        return mode;
    }
    
    /**
     * Builds the registration key from the information in the license instance, signed with the private key.
     *
     * @param privateKeyFilename full filename with path of the private key
     * @return String registration key
     * @throws LicenseException
     */
    public String encodeKey(String privateKeyFilename) throws LicenseException 
    {
        String message = "";
        try {
            // The signed bytes are the text from encodeLicense in the default charset; decodeKey
            // verifies the first getLicenseMsgLen() bytes, so the record length and that split
            // point must agree.
            message = encodeLicense();
            Signature sig = Signature.getInstance("SHA1withRSA");
            PrivateKey k_priv = readPrivateKey(privateKeyFilename);
            sig.initSign(k_priv);
            byte[] b_msg = message.getBytes();
            sig.update(b_msg);
            byte[] b_sig = sig.sign();
            byte[] b_lic = new byte[b_msg.length + b_sig.length];

            //  On ajoute la signature
            System.arraycopy(b_msg, 0, b_lic, 0, b_msg.length);
            // The layout is message then raw signature, with no separator; decoding finds the
            // signature as everything after the fixed-length message.
            System.arraycopy(b_sig, 0, b_lic, b_msg.length, b_sig.length);
            message = Base64Coder.encodeLines(b_lic);
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Security error while encoding registration key", e);
        }
        return message;
    }

    /**
     * Decode the registration key. If the registration key is really an
     * Obvaren key, the object will be updated with the real information
     * contained in the code. Otherwise, the object will be initialized to
     * invalid values
     *
     * @param regKey String regitrationKey decoded.
     * @param publicKeyFilename full filename with path of the public key
     * @throws com.obvaren.license.LicenseException error occuring when manipulating the key content
     */
    public void decodeKey(String regKey, String publicKeyFilename) throws LicenseException 
    {
        // Fields are reset first, so any failure below leaves the invalid defaults (empty
        // signature, maintenance at the epoch) that getMode turns into LIMITED. This includes the
        // quiet return of decodeKeyWithGeps for non-device licenses.
        app_type = 0;
        type = 0;
        signature = "";
        devices = 0;
        maintenance = new Date(0);

        try {
            byte[] b_key = Base64Coder.decodeLines(regKey);
            // A key shorter than the message cannot hold a signature; a key of exactly the message
            // length leaves an empty signature, which does not verify.
            if (b_key.length < getLicenseMsgLen()) {
                throw new LicenseException("Registration key is too short.");
            }

            // Extraction du message (en clair)
            byte[] b_msg = new byte[getLicenseMsgLen()];
            System.arraycopy(b_key, 0, b_msg, 0, b_msg.length);

            // Extraction de la signature
            byte[] b_sig = new byte[b_key.length - getLicenseMsgLen()];
            System.arraycopy(b_key, getLicenseMsgLen(), b_sig, 0, b_sig.length);

            // Vérification de la signature
            Signature sig = Signature.getInstance("SHA1withRSA");
            PublicKey k_pub = readPublicKey(publicKeyFilename);
            sig.initVerify(k_pub);
            sig.update(b_msg);
            // Only a verified message is parsed; a false result goes to the fallback path instead
            // of throwing here.
            if (sig.verify(b_sig)) {
                // Extraction des informations de license
                String lic_info = new String(b_msg, 0, getLicenseMsgLen());
                // lic_info holds exactly getLicenseMsgLen() characters, and decodeLicense reads
                // only its first 22.
                decodeLicense(lic_info);
            } else {
                // CHECK WITH PUBLIC GEPS KEY
                ServerLogger.getInstance().getLogger().log(Level.WARNING, "verify() yields false. We want to use geps pub key as last check.");
                decodeKeyWithGeps(regKey, publicKeyFilename);
                ServerLogger.getInstance().getLogger().log(Level.INFO, "decoding {0} OK. resulting licence instance is {1}", new Object[]{regKey, this});
            }

        } catch (SignatureException e) {
            // CHECK WITH PUBLIC GEPS KEY
            ServerLogger.getInstance().getLogger().log(Level.WARNING, "We want to use geps pub key as last check.");
            // Every failure path ends in decodeKeyWithGeps, so for LicRegDevices objects decodeKey
            // either parses a verified key or throws, and for other objects it returns quietly
            // with the reset values.
            decodeKeyWithGeps(regKey, publicKeyFilename);
        } catch (IllegalArgumentException e) {
            ServerLogger.getInstance().getLogger().log(Level.SEVERE, "Unrecognizable arguments.. " + e.getMessage(), e);
            decodeKeyWithGeps(regKey, publicKeyFilename);
        } catch (GeneralSecurityException e) {
            ServerLogger.getInstance().getLogger().log(Level.WARNING, "We want to use geps pub key as last check.", e);
            decodeKeyWithGeps(regKey, publicKeyFilename);
        }
    }

    /**
     * Fallback check of the registration key with the GEPS public key. This
     * method should be used only on licence keys for network devices. It
     * always ends with a LicenseException, except when called on a licence
     * that is not a devices licence.
     *
     * @param regKey String regitrationKey decoded.
     * @param publicKeyFilename full filename with path of the public key
     * @throws com.obvaren.license.LicenseException error occuring when manipulating the key content
     */
    public void decodeKeyWithGeps(String regKey, String publicKeyFilename) throws LicenseException {
        // For any other class the method returns without an exception, so the caller sees the
        // reset fields rather than an error.
        if (!(this instanceof LicRegDevices)) {
            ServerLogger.getInstance().getLogger().log(Level.WARNING, "This fallback method shall only be used to check devices licences, not Gespage server licence.");
            return;
        }
        // The key is looked up at the same location under a second file name; if the path lacks
        // the first file name, it is unchanged and the same key is tried again.
        publicKeyFilename = publicKeyFilename.replace("obvaren_pub.der", "geps_pub.der");

        // Reset again because this method is public and can be called directly, not only from
        // decodeKey.
        app_type = 0;
        type = 0;
        signature = "";
        devices = 0;
        maintenance = new Date(0);

        // Longueur du message des licences de peripheriques
        short DEVICES_LIC_LENGTH = 25;

        // For a device license this method never returns normally: every outcome below, a valid
        // signature included, ends in a LicenseException.
        try {
            byte[] b_key = Base64Coder.decodeLines(regKey);
            // Device license messages are 25 bytes instead of 22, so the split point differs from
            // the one in decodeKey.
            if (b_key.length < DEVICES_LIC_LENGTH) {
                throw new LicenseException("Registration key is too short.");
            }

            // Extraction du message (en clair)
            byte[] b_msg = new byte[DEVICES_LIC_LENGTH];
            System.arraycopy(b_key, 0, b_msg, 0, b_msg.length);

            // Extraction de la signature
            byte[] b_sig = new byte[b_key.length - DEVICES_LIC_LENGTH];
            System.arraycopy(b_key, DEVICES_LIC_LENGTH, b_sig, 0, b_sig.length);

            // Vérification de la signature
            Signature sig = Signature.getInstance("SHA1withRSA");
            PublicKey k_pub = readPublicKey(publicKeyFilename);
            sig.initVerify(k_pub);
            sig.update(b_msg);
            // A signature that verifies under this second key means the key was issued under the
            // other signing scheme and has to be replaced; one that does not verify is rejected
            // outright.
            if (sig.verify(b_sig)) {
                throw new LicenseException("Your license " + this + " is in GEPS mode. You should move to Obvaren mode");
            } else {
                ServerLogger.getInstance().getLogger().log(Level.SEVERE, "decoding " + regKey + " failed even in " + publicKeyFilename);
                throw new LicenseException("Registration key has an invalid signature");
            }
        } catch (NoSuchAlgorithmException e) {
            ServerLogger.getInstance().getLogger().log(Level.SEVERE, "Unable to instantiate  Signature with algorithm SHA1withRSA.", e);
            throw new LicenseException("Unable to instantiate Signature with algorithm SHA1withRSA", e);
        } catch (SignatureException se) {
            ServerLogger.getInstance().getLogger().log(Level.SEVERE, "Unable to process signature.", se);
            throw new LicenseException(se.getMessage(), se);
        } catch (GeneralSecurityException e) {
            ServerLogger.getInstance().getLogger().log(Level.WARNING, "UNABLE to use geps pub key as last check.", e);
            throw new LicenseException(e.getMessage(), e);
        }
    }

    //
    // Getters and Setters 
    public Integer getDevices() {
        return devices;
    }

    public void setDevices(Integer devices) {
        this.devices = devices;
    }

    public Date getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(Date maintenance) {
        this.maintenance = maintenance;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * decodeKey uses this value for the split, so a subclass with a different record length can
     * override it.
     */
    public Integer getLicenseMsgLen() {
        return LICENSE_MSG_LEN;
    }

    //
    // Encodage du fichier de licence
    protected String encodeLicense() {
        // Produces signature + 1-digit type + 2-digit app type + 5-digit device count + 6-digit
        // day count, 22 characters when the signature has 8. Out-of-range numbers become 0 rather
        // than being rejected, so for example 100000 devices encodes as "00000". Example:
        // "AB12CD34" + "1" + "03" + "00010" + "004383".
        String lic_info = "";
        int i_type = type;
        if (i_type > 9 || i_type < 0) {
            i_type = 0;
        }
        String s_type = Integer.toString(i_type);

        int i_app_type = app_type;
        if (i_app_type > 99 || i_app_type < 0) {
            i_app_type = 0;
        }
        String s_app_type = Integer.toString(i_app_type);
        while (s_app_type.length() < 2) {
            s_app_type = '0' + s_app_type;
        }

        int i_devices = devices;
        if (i_devices > 99999 || i_devices < 0) {
            i_devices = 0;
        }
        String s_devices = Integer.toString(i_devices);
        while (s_devices.length() < 5) {
            s_devices = '0' + s_devices;
        }

        String s_delta_days = EncodingUtils.encodeDeltaDays(maintenance);

        lic_info = signature + s_type + s_app_type + s_devices + s_delta_days;
        return lic_info;
    }

    // Decodage de l'information de licence
    protected void decodeLicense(String lic_info) {
        // Fixed offsets matching encodeLicense; a non-digit in a numeric slot throws
        // NumberFormatException, an IllegalArgumentException, which decodeKey routes to the
        // fallback.
        signature = lic_info.substring(0, 8);
        String s_type = lic_info.substring(8, 9);
        String s_app_type = lic_info.substring(9, 11);
        String s_devices = lic_info.substring(11, 16);
        String s_maintenance = lic_info.substring(16, 22);

        type = Integer.parseInt(s_type);
        app_type = Integer.parseInt(s_app_type);
        devices = Integer.parseInt(s_devices);
        maintenance = EncodingUtils.decodeDeltaDays(s_maintenance);
    }

    // On lit la clé privée d'un fichier
    private PrivateKey readPrivateKey(String privateKeyFilename) throws LicenseException {
        PrivateKey key = null;

        try {
            File f = new File(privateKeyFilename);
            FileInputStream fis = new FileInputStream(f);
            try (DataInputStream dis = new DataInputStream(fis)) {
                // The whole file is read into one buffer sized by File.length(), so the file must
                // hold only the DER-encoded key.
                byte[] keyBytes = new byte[(int) f.length()];
                dis.readFully(keyBytes);
                dis.close();
                // The private key file must hold an RSA key in PKCS#8 DER form.
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                key = kf.generatePrivate(spec);
            }
        } catch (FileNotFoundException e) {
            throw new LicenseException("Can't find private key file : " + privateKeyFilename, e);
        } catch (IOException e) {
            throw new LicenseException("Error while reading private key file : " + privateKeyFilename, e);
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Security error with private key  : " + privateKeyFilename, e);
        }
        return key;
    }

    // On lit la clé publique d'un fichier
    private PublicKey readPublicKey(String publicKeyFilename) throws LicenseException {
        PublicKey key = null;

        try {
            File f = new File(publicKeyFilename);
            FileInputStream fis = new FileInputStream(f);
            try (DataInputStream dis = new DataInputStream(fis)) {
                byte[] keyBytes = new byte[(int) f.length()];
                dis.readFully(keyBytes);
                // The public key file must hold an RSA key in X.509 SubjectPublicKeyInfo DER form.
                X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                key = kf.generatePublic(spec);
            }
        } catch (FileNotFoundException e) {
            throw new LicenseException("Can't find public key file : " + publicKeyFilename, e);
        } catch (IOException e) {
            throw new LicenseException("Error while reading public key file : " + publicKeyFilename, e);
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Security error with public key  : " + publicKeyFilename, e);
        }
        return key;
    }

    public Integer getApp_type() {
        return app_type;
    }

    // Valeurs possibles du type de licence
    public static final int APP_TYPE_NONE = 0;
    /**
     * TYPE_TRIAL and TYPE_TRIAL_2 both give TRIAL in getMode; the field default 0 equals
     * TYPE_TRIAL.
     */
    public static final int TYPE_TRIAL = 0;
    public static final int TYPE_FINAL = 1;
    public static final int TYPE_TRIAL_2 = 2;
    public static final int TYPE_RENTAL = 3;

    // Longueur du message codé dans la licence
    private static final int LICENSE_MSG_LEN = 22;

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[end=" + maintenance + ", number of lic = " + devices + " , signature=" + signature + ", getLicenseMsgLen() = " + getLicenseMsgLen() + "]";
    }

    // Informations de licence codees
    Integer app_type = 0;
    /**
     * Package-private, so classes in this package can read and set them directly; decodeKey and
     * decodeKeyWithGeps reset them to these defaults before decoding.
     */
    Integer type = 0;
    String signature = "";
    Integer devices = 0;
    Date maintenance = new Date(0);

}
