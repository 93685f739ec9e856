package fr.pelneno.jfse.serveur.decodageAPI;

/**
 * Encodage et décodage Base64 des buffers échangés
 */
public class Base64 {

    public String encode(byte[] donnees) {
        return java.util.Base64.getEncoder().encodeToString(donnees);
    }

    public byte[] decode(String texte) {
        return java.util.Base64.getMimeDecoder().decode(texte);
    }
}
