/*
 * Holds an installation record (server id, version, first-install date) and converts it to and
 * from an installation key string. encodeKey builds a 24-character fixed-width record through
 * encodeInstall, encrypts it with DES, appends a 19-digit CRC32 of the ciphertext and
 * Base64-encodes the result in lines; decodeKey checks the CRC, decrypts and splits the record
 * back through decodeInstall. The DES key is des_pass combined with the caller's extra password in
 * the constructor, so both sides must pass the same password. getMode and isValid then judge the
 * stored values against the current server, date and version.
 */
package com.obvaren.license;

import biz.source_code.base64Coder.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 *
 * This class manages installation data for the application. Installation data
 * are stored in a string encrypted by a DES secret key.
 */
public class LicInstall 
{

    /**
     * Constructor from the data contained in the installation key. The
     * installation key is encrypted by a DES secret key (password) and then
     * encoded in lines of character readable on any platform. It is possible to
     * add a additional password for extra security.
     *
     * @param key the installation key
     * @param pass additional password
     * @throws com.obvaren.license.LicenseException error occuring when manipulating the key content
     */
    public LicInstall(String key, byte[] pass) throws LicenseException 
    {
        // The field initializer has already set des_pass before this body runs, so the XOR mixes
        // the caller's password into the built-in bytes; it must happen before decodeKey, which
        // reads des_pass. A password longer than 8 bytes makes des_pass longer, but DESKeySpec
        // uses only its first 8 bytes.
        des_pass = EncodingUtils.xorByteArrays(des_pass, pass);
        decodeKey(key);
    }

    /**
     * Constructor from the data contained in the installation properties. It is
     * possible to add a additional password for extra security.
     *
     * @param version
     * @param first_install
     * @param serverID
     * @param pass additional password
     */
    public LicInstall(String version, Date first_install, String serverID, byte[] pass) 
    {
        this.version = version;
        this.first_install = first_install;
        this.serverID = serverID;
        // Same key derivation as the key-based constructor, so an object built here produces a key
        // that the other constructor, given the same password, can read back.
        this.des_pass = EncodingUtils.xorByteArrays(des_pass, pass);
    }

    /**
     * Returns the current mode of the installation
     *
     * @param curr_sign expected id of the server
     * @param curr_date current date
     * @param curr_version current version of the application (unused)
     * @param max_delta maximum number of days in trial mode
     * @return LicMode for the installation
     */
    public LicMode getMode(String curr_sign, Date curr_date, String curr_version, Integer max_delta) 
    {
        // En cas de non respect, limited mode
        LicMode mode = LicMode.LIMITED;

        // Any server id mismatch leaves the mode LIMITED whatever the dates are.
        if (curr_sign.equals(serverID)) 
        {
            Integer delta_days = EncodingUtils.deltaDays(first_install, curr_date);


            // Trial lasts from the install day through max_delta - 1 days later. Example with
            // max_delta 30: 0 to 29 days since first install gives TRIAL, while day 30, or a
            // current date before the install date, gives LIMITED.
            if (delta_days >= 0 && delta_days < max_delta) 
            {
                mode = LicMode.TRIAL;
            }
        }
        return mode;
    }

    /**
     * Check if the current version of the application is valid regarding the
     * version of the installation.
     *
     * @param curr_sign expected id of the server (unused)
     * @param curr_version
     * @return valid
     */
    public Boolean isValid(String curr_sign, String curr_version) 
    {
        // Accepts the current version when it equals the installed one or when, comparing
        // dot-separated numbers from the left, the first differing part is lower than the
        // installed one. Examples with installed "2.3": "2.1" and "1.9" pass, "2.4" fails, "2"
        // passes, and "2.3.1" fails because all shared parts match and it has more parts.
        boolean valid = false;

        if (curr_version.equals(version)) 
        {
            valid = true;
        }
        else
        {
            String[] version_arr = version.split("\\.");
            String[] curr_version_arr = curr_version.split("\\.");
            Boolean finished = false;
			try{
	            // finished stops the loop at the first differing part, so later parts never change
	            // the verdict.
	            for (int i = 0; i < version_arr.length && i < curr_version_arr.length && finished == false; i++) 
	            {
	                Integer version_i = new Integer(version_arr[i]);
	                Integer curr_version_i = new Integer(curr_version_arr[i]);
	
	                if (!version_i.equals(curr_version_i)) 
	                {
	                    finished = true;
	                    if (curr_version_i < version_i) 
	                    {
	                        valid = true;
	                    }
	                }
	            }
			}
			catch (NumberFormatException e) {
				// Exception could happen if version number includes other chars. In that case, default to valide
				finished = true;
				valid = true;
			}
			
            // finished is still false only when all shared parts are equal; the current version
            // then passes only if it has no more parts than the installed one.
            if (finished == false && curr_version_arr.length <= version_arr.length) 
            {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Encrypt this installation with a DES secret key (password) and then
     * encode it in lines of character readable on any platform
     *
     * @return String installation key
     * @throws com.obvaren.license.LicenseException error occuring when manipulating the key content
     */
    public String encodeKey() throws LicenseException 
    {
        String message = "";

        try {
            message = encodeInstall();
            byte[] b_msg = message.getBytes("UTF8");
            DESKeySpec keySpec = new DESKeySpec(des_pass);
            SecretKeyFactory keyFactory;
            keyFactory = SecretKeyFactory.getInstance("DES");

            SecretKey key = keyFactory.generateSecret(keySpec);

            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.ENCRYPT_MODE, key);
            // DES with the provider's default mode and padding; decodeKey must use the same
            // transformation name to read the result.
            b_msg = cipher.doFinal(b_msg);

            CRC32 crc32 = new CRC32();
            // The CRC covers the ciphertext, not the plain record, so a damaged key is rejected in
            // decodeKey before any decryption is tried.
            crc32.update(b_msg);
            Long crc = crc32.getValue();
            String s_crc = crc.toString();
            // Long.MAX_VALUE has 19 decimal digits, so the CRC is stored as exactly 19 ASCII
            // digits; decodeKey relies on this fixed width to find where the ciphertext ends.
            int crc_len = Long.toString(Long.MAX_VALUE).length();
            while (s_crc.length() < crc_len) 
            {
                s_crc = '0' + s_crc;
            }
            byte[] b_crc = s_crc.getBytes("UTF8");

            // Le tableau de sortie
            byte[] b_key = new byte[b_msg.length + b_crc.length];

            //  On copie le message chiffre en debut de tableau
            System.arraycopy(b_msg, 0, b_key, 0, b_msg.length);

            //  On ajoute le CRC a la suite
            System.arraycopy(b_crc, 0, b_key, b_msg.length, b_crc.length);

            message = Base64Coder.encodeLines(b_key);
        } 
        catch (GeneralSecurityException e) 
        {
            throw new LicenseException("Security error while encoding install key", e);
        } 
        catch (UnsupportedEncodingException e) 
        {
            throw new LicenseException("UTF8 encoding error while encoding install key", e);
        }
        return message;
    }

    /**
     * Decrypt the installation key with a DES secret key (password) and then
     * decode the character lines until the binary array corresponding to the
     * installation.
     *
     * @param installKey String installation key
     * @throws com.obvaren.license.LicenseException error occuring when manipulating the key content
     */
    public void decodeKey(String installKey) throws LicenseException 
    {
        try 
        {
            // On decode le codage base 64.
            byte[] b_key = Base64Coder.decodeLines(installKey);

            // The last 19 bytes are the CRC digits and everything before them is the ciphertext,
            // mirroring the layout built by encodeKey.
            int crc_len = Long.toString(Long.MAX_VALUE).length();

            // On extrait le crc
            byte[] b_crc = new byte[crc_len];
            System.arraycopy(b_key, b_key.length - b_crc.length, b_crc, 0, b_crc.length);

            // On extrait le message
            byte[] b_msg = new byte[b_key.length - crc_len];
            System.arraycopy(b_key, 0, b_msg, 0, b_msg.length);

            // On controle le CRC
            CRC32 crc32 = new CRC32();
            crc32.update(b_msg);
            long crc = crc32.getValue();
            String s_crc = new String(b_crc);
            // A CRC field with non-digit characters raises NumberFormatException, which is turned
            // into a LicenseException below.
            if (Long.parseLong(s_crc) != crc) 
            {
                throw new LicenseException("Invalid CRC while decoding install key");
            }

            // On génère la clé DES
            DESKeySpec keySpec = new DESKeySpec(des_pass);

            SecretKeyFactory keyFactory;
            keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            // On décrypte à l'aide du Cipher    Attention : Cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DES");

            cipher.init(Cipher.DECRYPT_MODE, key);
            b_msg = cipher.doFinal(b_msg);

            // On extrait l'information d'installation
            String s_msg = new String(b_msg);
            // Fields are overwritten only after the CRC check and decryption succeed, so a failing
            // key leaves an existing object's values as they were.
            decodeInstall(s_msg);

        } 
        catch (GeneralSecurityException e) 
        {
            throw new LicenseException("Security error while decoding install key", e);
        } 
        catch (NumberFormatException e) 
        {
            throw new LicenseException("CRC error while decoding install key", e);
        }
    }

        //
	// Accesseurs
	//
	public Date getFirst_install() {
		return first_install;
	}

	public String getServerID() {
		return serverID;
	}

	public String getVersion() {
		return version;
	}

	//
	// Encodage du fichier installation
	//
	private String encodeInstall()
	{
		// Builds serverID, then version right-aligned with spaces to 10 characters, then six day
		// digits from encodeDeltaDays. decodeInstall splits at fixed offsets 8, 18 and 24, so
		// serverID must be exactly 8 characters and version at most 10. Example: "AB12CD34" + "
		// 1.2.3" + "004383".
		String install_info = "";
		String s_version = version;
		while (s_version.length() < 10) s_version = ' ' + s_version;
		String s_delta_days = EncodingUtils.encodeDeltaDays(first_install);
		
		install_info = serverID + s_version + s_delta_days;
		return install_info;
	}
	
	// decodage de l'information d'installation
	private void decodeInstall(String install_info)
	{
		// Offsets match encodeInstall: 0-8 server id, 8-18 padded version, 18-24 day count; trim()
		// removes the left padding spaces.
		serverID = install_info.substring(0, 8);
		String s_version = install_info.substring(8, 18);
		String s_delta_days = install_info.substring(18, 24);
	
		first_install = EncodingUtils.decodeDeltaDays(s_delta_days);
		version = s_version.trim();
	}

    @ Override
    public String toString() 
    {
        return this.getClass().getSimpleName() + "[first_install = " + first_install + ", version = " + version + ", serverID = " + serverID + "]";
    }
    
    /**
     * Defaults for an object built without a key; getMode compares against first_install, and
     * isValid splits version.
     */
    private Date first_install = new Date(0L);
    private String version = "";
    private String serverID = "";
    
    /**
     * Built-in DES key bytes, replaced in each constructor by their XOR with the caller's
     * password.
     */
    private byte[] des_pass = new byte[]{0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28};
    
}
