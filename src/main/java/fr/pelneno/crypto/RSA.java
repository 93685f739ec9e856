package fr.pelneno.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Cryptage RSA avec la clé publique du serveur (clé Blowfish envoyée une seule fois)
 */
public class RSA {

    public static final String ALGORITHME = "RSA/ECB/PKCS1Padding";

    private PublicKey publicKey = null;

    /**
     * @param key clé publique au format X.509
     */
    public void setPublicKey(byte[] key) {
        try {
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Clé publique RSA invalide", e);
        }
    }

    public byte[] crypt(byte[] donnees) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHME);
            cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
            return cipher.doFinal(donnees);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cryptage RSA impossible", e);
        }
    }
}
