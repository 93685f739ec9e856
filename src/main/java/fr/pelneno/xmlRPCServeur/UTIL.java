package fr.pelneno.xmlRPCServeur;

/**
 * Service XML-RPC "UTIL" : fichier spot.inf et module SPARAM (EVP)
 */
public class UTIL {

    /**
     * @param buffer document XML encodé en Base64
     * @return code erreur de EVP (0 si succès)
     */
    public int createSpotFile(String buffer) {
        return new EVP().createSpotFile(buffer);
    }

    /**
     * Démarre la récupération et le lancement de SPARAM ; le code erreur est tracé dans le log
     * @return true une fois la tâche démarrée
     */
    public boolean executeSparam() {
        new EVP().executeSparam();
        return true;
    }
}
