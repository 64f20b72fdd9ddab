/*
 * Checks that SystemConfigFile takes the server and printwatcher paths from the properties file
 * named by a system property, and uses fixed defaults when that file is missing; the property is
 * cleared after each test.
 */
package com.obvaren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemConfigFileTest {

    @TempDir
    Path tmp;

    @AfterEach
    void defaultFile() {
        System.clearProperty("com.obvaren.gespage.config.sysprops");
    }

    @Test
    void pathsComeFromTheNamedFileElseTheDefault() throws Exception {
        Path props = Files.writeString(tmp.resolve("system.properties"), "gf.gespage.path=/srv/gespage\nprintwatcher.path=/srv/watcher\n");
        System.setProperty("com.obvaren.gespage.config.sysprops", props.toString());
        SystemConfigFile conf = new SystemConfigFile();
        assertEquals("/srv/gespage", conf.getServerPath());
        assertEquals("/srv/watcher", conf.getPrintwatcherPath());

        // A missing file raises no error from the constructor, and each path falls back to its
        // default.
        System.setProperty("com.obvaren.gespage.config.sysprops", tmp.resolve("missing.properties").toString());
        conf = new SystemConfigFile();
        assertEquals("/opt/Gespage/GespageCore/server", conf.getServerPath());
        assertEquals("/opt/Gespage/GespageCore", conf.getPrintwatcherPath());
    }
}
