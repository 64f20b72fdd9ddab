/*
 * Runs the shared store cases against the Linux store, whose files live under the folder decoded
 * from LinuxLicense.RGY_KEY_ROOT, and deletes that folder after each test. It also checks the host
 * name a standard server reports and the .signature file in which a cloud server keeps its ID. A
 * second JVM, whose main prints the server ID, shows how the ID reacts to country settings and
 * PATH.
 */
package com.obvaren.license.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvaren.license.EncodingUtils;
import com.obvaren.license.License;
import com.obvaren.license.LicenseManager;
import com.obvaren.license.LicenseStoreTests;
import com.obvaren.license.enumeration.GpeLicExtType;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinuxLicenseTest extends LicenseStoreTests {

    /**
     * The root is kept encoded and is decoded here with stringCodec.
     */
    private static final Path ROOT = Paths.get(EncodingUtils.stringCodec(LinuxLicense.RGY_KEY_ROOT, false));

    @AfterEach
    void removeLicenceFolder() throws Exception {
        System.clearProperty("server.is.cloud.deployment");
        if (Files.exists(ROOT)) {
            try (Stream<Path> paths = Files.walk(ROOT)) {
                // Reverse order deletes each file before its folder, because File.delete fails on
                // a folder that is not empty.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            // the folders above it, when the store made them and they are left empty
            ROOT.getParent().toFile().delete();
            ROOT.getParent().getParent().toFile().delete();
        }
    }

    @Override
    protected License extension(License license, String publicKeyFile, GpeLicExtType product) throws Exception {
        // The license argument is unused; the reader is built from the public key, the product and
        // the manager's constants.
        return new LinuxLicenseExtension(publicKeyFile, LicenseManager.APP_TYPE_GESPAGE, LicenseManager.VERSION, LicenseManager.INSTALL_DAYS, product);
    }

    @Test
    void cloudServerKeepsItsStoredSignature() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostName(), new LicenseManager().getLicense().getServerHostname());
        System.setProperty("server.is.cloud.deployment", "true");
        // The root must exist first. On a cloud server generateID writes the new ID to .signature,
        // and once that file holds a value it returns that value instead.
        Files.createDirectories(ROOT);
        String id = LinuxLicense.generateID();
        assertEquals(id, Files.readString(ROOT.resolve(".signature")));
        Files.writeString(ROOT.resolve(".signature"), "CLOUDID1");
        assertEquals("CLOUDID1", LinuxLicense.generateID());
    }

    @Test
    void countryComesFromTheLocaleCommandAndItsAbsenceIsNoFault() throws Exception {
        // The ID is the same with Java's user.country set to FR or left empty, so that setting
        // does not feed it.
        String idFromJava = idOfChildJvm("-Duser.country=FR", System.getenv("PATH"));
        assertEquals(idFromJava, idOfChildJvm("-Duser.country=", System.getenv("PATH")));
        // no locale command on the PATH: an ID all the same
        assertEquals(8, idOfChildJvm("-Duser.country=", tmp.toString()).length());
    }

    /** Server ID printed by another JVM, with LANG=fr_FR.UTF-8 and the given country and PATH */
    private static String idOfChildJvm(String country, String path) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.language=fr", country, "-cp", System.getProperty("java.class.path"), LinuxLicenseTest.class.getName());
        pb.environment().put("LANG", "fr_FR.UTF-8");
        pb.environment().put("PATH", path);
        // Stderr is dropped and all output is read before waitFor, so a full pipe cannot stall the
        // child; the last line is taken as the ID.
        Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> out = new String(p.getInputStream().readAllBytes()).lines().toList();
        assertEquals(0, p.waitFor());
        return out.get(out.size() - 1);
    }

    /**
     * Entry point for the child JVM.
     */
    public static void main(String[] args) {
        System.out.println(LinuxLicense.generateID());
    }
}
