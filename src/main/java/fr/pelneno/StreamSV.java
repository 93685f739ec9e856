package fr.pelneno;

/**
 * Résultat d'un appel à l'API SESAM-Vitale : code erreur (0 = succès) et données en sortie
 */
public class StreamSV {

    private int error;
    private byte[] data;

    public StreamSV(int error, byte[] data) {
        this.error = error;
        this.data = data;
    }

    public int getError() {
        return this.error;
    }

    public byte[] getData() {
        return this.data;
    }
}
