/*
 * Generates a fresh 2048-bit RSA pair and writes both halves to a folder, keeping the file paths
 * so that a test can sign with one and verify with the other.
 */
package com.obvaren.license;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Throwaway RSA key pair written at run time as {@code <name>_pub.der} and {@code <name>_priv.der}.
 */
public class TestKeys {

    public final String publicKeyFile;
    public final String privateKeyFile;

    public TestKeys(Path dir, String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded gives X.509 DER for the public half and PKCS#8 DER for the private half; the
        // same name in the same folder overwrites both files.
        publicKeyFile = Files.write(dir.resolve(name + "_pub.der"), pair.getPublic().getEncoded()).toString();
        privateKeyFile = Files.write(dir.resolve(name + "_priv.der"), pair.getPrivate().getEncoded()).toString();
    }
}
