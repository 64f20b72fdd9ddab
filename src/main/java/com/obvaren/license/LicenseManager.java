/*
 * Chooses the License implementation for the current platform at construction and caches the mode,
 * end date, device count and limited cause computed from it. The constructor resolves the public
 * key file from the author and the server path in SystemConfigFile, then builds WinLicense or
 * LinuxLicense; on any other system license stays null, and checkServerLicense or refreshMode
 * would then throw NullPointerException. checkServerLicense reloads both stored keys and then
 * calls refreshMode, which recomputes the cached values and reports whether the mode changed.
 */
package com.obvaren.license;

import com.obvaren.license.enumeration.GpeAuthorship;
import com.obvaren.license.enumeration.SystemType;
import com.obvaren.license.linux.LinuxLicense;
import com.obvaren.license.util.ServerLogger;
import com.obvaren.license.win32.WinLicense;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;

public class LicenseManager {

    public static final String VERSION = "9.4.3";

    /**
     * Field initializers run before any constructor body, so this object is ready when
     * getPubKeyFilename reads the server path during construction.
     */
    private SystemConfigFile systemConf = new SystemConfigFile();

    protected GpeAuthorship author;

	// Clé de chiffrement symétrique
	public static final String REG_KEY_SECRET = "CF2+ltlNQstSNFRfKIstVb1nECcLYcEfmrnHDbMSKm6=";
	public static final String REG_KEY_GESPAGE = "SOFTWARE\\Obvaren\\Gespage";

	/** Clé de chiffrement symétrique */
	public static final byte pass[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/** Numero identifiant Gespage */
	public static final Integer APP_TYPE_GESPAGE = 3;

	/** Nombre de jours d'installation */
    public static final Integer INSTALL_DAYS = 60;

	protected static final byte keyValues1[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	protected static final byte keyValues2[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Builds a 16-byte AES key by concatenating the two 8-byte arrays and uses the provider's
	 * default AES transformation. Encryption takes the data's bytes in the platform default
	 * charset and returns Base64; decryption reverses these steps. Any cryptographic failure is
	 * logged at SEVERE and the method returns an empty string instead of throwing; null data
	 * throws NullPointerException.
	 */
	public static String stringCodec(String data, boolean encryptMode) {

		String ret = "";
		try {
			// On fusionne les clés
			byte[] secret = ArrayUtils.addAll(keyValues1, keyValues2);

			Key key = new SecretKeySpec(secret, "AES");
			Cipher c = Cipher.getInstance("AES");
			if (encryptMode) {
				c.init(Cipher.ENCRYPT_MODE, key);
				byte[] encVal = c.doFinal(data.getBytes());
				ret = DatatypeConverter.printBase64Binary(encVal);
			} else {
				c.init(Cipher.DECRYPT_MODE, key);
				byte[] decodedValue = DatatypeConverter.parseBase64Binary(data);
				byte[] decValue = c.doFinal(decodedValue);
				ret = new String(decValue);
			}
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException
				| NoSuchPaddingException ex) {
			String msg = MessageFormat.format("[!EXCEPTION!] [{0}]", LicenseManager.class.getSimpleName());
			ServerLogger.getInstance().getLogger().log(Level.SEVERE, msg, ex);
		}
		return ret;
	}

	protected void setDefaultAuthor() {
		// Assigns the default author only when none is set, so an author that is already chosen is
		// kept.
		if (author == null) {
			author = GpeAuthorship.Obvaren;
		}
    }

	/**
	 * Construction du gestionnaire de licence avec la clé de chiffrement
	 * symétrique stockée dans le programme
	 */
    public LicenseManager() {
		author = GpeAuthorship.Obvaren;
		buildLicenseWithKey();
	}

	/**
	 * Construction de la licence propre au système courant
	 */ 
	private void buildLicenseWithKey() {
        // The Windows license receives the decrypted registry secret and the registry path, while
        // the Linux license needs only the key file, the app type, the version and the install
        // days.
        switch ( SystemType.getCurrentType() ) {
            case WINDOWS:
                license = new WinLicense(REG_KEY_GESPAGE, stringCodec(REG_KEY_SECRET, false), pass, getPubKeyFilename(author), APP_TYPE_GESPAGE, VERSION, INSTALL_DAYS);
            break;
            case LINUX:
                license = new LinuxLicense(getPubKeyFilename(author), APP_TYPE_GESPAGE, VERSION, INSTALL_DAYS);
            break;
            default:
            break;
        }
	}

	public LicenseManager(GpeAuthorship aut) {
		this.author = aut;
		buildLicenseWithKey();
	}

    /**
     * This initializer also runs before the constructor body, so it does not overwrite the
     * instance built by buildLicenseWithKey.
     */
    protected License license = null;

    /**
     * Until the first refreshMode these defaults describe an unlicensed state: LIMITED mode, an
     * epoch end date, 0 devices and no registration key.
     */
    protected LicMode mode = LicMode.LIMITED;

    protected Date end_date = new Date(0L);

    protected Integer nb_devices = 0;

    protected LicDemoCause limited_cause = LicDemoCause.NO_REGISTRATION_KEY;


    /**
     * Returns null for a null authorship; otherwise the path is "<server path>/<author name in
     * lower case>_pub.der". A null server path is logged, but the method still continues.
     */
    private String getPubKeyFilename( GpeAuthorship authorship ) {
        if ( authorship == null ) {
            
            ServerLogger.getInstance().getLogger().log( Level.SEVERE, "authorship inconnu" );
            return null;
        }

        if (systemConf.getServerPath() == null) {
            
            ServerLogger.getInstance().getLogger().log( Level.SEVERE, "systemConf.getServerPath() is null." );
        }

        return systemConf.getServerPath() + File.separator + authorship.name().toLowerCase() + "_pub.der";
    }
    

    public boolean checkServerLicense(int curr_devices) {
        license.refreshServerId();

        // Read failures are swallowed, so a missing or unreadable key only affects which licenses
        // are loaded; the mode is then recomputed from whatever state the reads left.
        try {
            license.readLicenseReg();
        } catch ( LicenseException e ) {
            // ignore
        }
        
        try {
            license.readLicenseInstall();
        } catch ( LicenseException e ) {
            // ignore
        }
        
        return refreshMode( curr_devices );
    }


    public boolean refreshMode(int curr_devices) {
        boolean modeHasChanged = false;

        LicMode old_lic_mode = mode;

        // Mode, end date and device count are all recomputed on every call, even when the mode
        // does not change.
        mode = license.computeMode(curr_devices);
        end_date = license.computeEndDate();
        nb_devices = license.computeDevices();

        // A limited cause is kept only in LIMITED mode and is cleared to null otherwise.
        if ( mode == LicMode.LIMITED ) {
           limited_cause = license.computeDemoCause(curr_devices);
        } else {
            limited_cause = null;
        }
        
        // Compares against the mode saved before recomputation, so the first call after
        // construction reports a change whenever the mode is not LIMITED.
        if (!mode.equals( old_lic_mode )) {
            modeHasChanged = true;
        }

        return modeHasChanged;
    }

	public License getLicense() {
		return license;
	}

	public LicMode getMode() {
		return mode;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public Integer getNb_devices() {
		return nb_devices;
	}

	public void setNb_devices(Integer nb_devices) {
		this.nb_devices = nb_devices;
	}

	public LicDemoCause getLimited_cause() {
		return limited_cause;
	}

	public GpeAuthorship getAuthor() {
		return author;
	}

	public void setAuthor(GpeAuthorship author) {
		this.author = author;
    }
    
}
