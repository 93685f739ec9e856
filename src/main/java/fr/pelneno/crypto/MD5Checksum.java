package fr.pelneno.crypto;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Somme de contrôle MD5 d'un fichier, en hexadécimal
 */
public class MD5Checksum {

    public static String getMD5Checksum(String path) throws Exception {
        return getMD5Checksum(new File(path));
    }

    public static String getMD5Checksum(File fichier) throws Exception {
        byte[] somme = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(fichier.toPath()));
        StringBuilder hexa = new StringBuilder();
        for (byte octet : somme) {
            hexa.append(String.format("%02x", octet));
        }
        return hexa.toString();
    }
}
