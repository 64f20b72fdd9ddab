/*
 * Loads a properties file listing where components are installed and answers the print-watcher and
 * server directories from it, falling back to OS-specific defaults. The file location comes from
 * the system property com.obvaren.gespage.config.sysprops; without it, the location is built under
 * /etc on Linux or under ALLUSERSPROFILE otherwise. A missing or unreadable file is ignored, so
 * every lookup then returns its default.
 */
package com.obvaren.license;

import com.obvaren.license.enumeration.SystemType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SystemConfigFile {
	
	private static final String PRINTWATCHER_PATH_KEY = "printwatcher.path";
	private static final String SERVER_PATH_KEY = "gf.gespage.path";
	private static final String DEFAULT_DIR_NAME = "Gespage" + File.separator + "GespageCore";
	public static final String CLOUD_SIGNATURE_FILE = ".signature";

	private Properties systemProps;
	private SystemType os;
	
	public SystemConfigFile() {
		os = SystemType.getCurrentType();
		systemProps = new Properties();
		// Recherche du fichier listant les chemins des composants sur le système de l'utilisateur. 
		String sysPropFile = System.getProperty("com.obvaren.gespage.config.sysprops");
		// An explicit system property overrides the platform default location.
		if (sysPropFile == null) {
			String basePath;
			if (os == SystemType.LINUX)
				basePath = "/etc";
			else
				basePath = System.getenv("ALLUSERSPROFILE");
			sysPropFile = basePath + File.separator + DEFAULT_DIR_NAME + File.separator + "system.properties"; 
		}
		// The IOException is swallowed, so systemProps stays empty and both getters fall back to
		// their defaults.
		try (FileInputStream fis = new FileInputStream(sysPropFile)) {
			systemProps.load(fis);
		} catch (IOException e) {}
	}
	
	public String getPrintwatcherPath() {
		String basePath;
		if (os.equals(SystemType.LINUX))
			basePath = "/opt";
		else
			basePath = System.getenv("PROGRAMFILES");
		
		String defaultInstall = basePath + File.separator + DEFAULT_DIR_NAME;
		
		// A configured printwatcher.path wins; otherwise, on Linux, the default is /opt followed
		// by DEFAULT_DIR_NAME.
		return systemProps.getProperty(PRINTWATCHER_PATH_KEY, defaultInstall);
	}

	public String getServerPath() {
		String basePath;
		if (os.equals(SystemType.LINUX))
			basePath = "/opt";
		else
			basePath = System.getenv("PROGRAMFILES");
		
		String defaultInstall = basePath + File.separator + DEFAULT_DIR_NAME + File.separator + "server";
		
		// For example, on Linux without gf.gespage.path, this returns
		// /opt/<DEFAULT_DIR_NAME>/server, which LicenseManager uses to locate the public key file.
		return systemProps.getProperty(SERVER_PATH_KEY, defaultInstall);
	}

}
