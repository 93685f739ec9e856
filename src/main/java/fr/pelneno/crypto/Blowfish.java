package fr.pelneno.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Cryptage symétrique Blowfish des buffers envoyés au serveur
 */
public class Blowfish {

    public static final String ALGORITHME = "Blowfish/ECB/PKCS5Padding";

    private SecretKey secretKey = null;

    public void generateKey() throws GeneralSecurityException {
        KeyGenerator generateur = KeyGenerator.getInstance("Blowfish");
        generateur.init(128);
        this.secretKey = generateur.generateKey();
    }

    public byte[] getSecretKeyInBytes() {
        return this.secretKey.getEncoded();
    }

    public byte[] crypt(String texte) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHME);
        cipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
        return cipher.doFinal(texte.getBytes(StandardCharsets.UTF_8));
    }
}
