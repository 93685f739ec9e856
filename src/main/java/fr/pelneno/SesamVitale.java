package fr.pelneno;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import org.apache.log4j.Logger;

/**
 * Accès à la bibliothèque de l'API SESAM-Vitale (GALSS et lecteur de cartes) via JNA.
 * La propriété système "ssv.librairie" désigne la bibliothèque à charger ;
 * par défaut : ssvw32 (Windows), ssvosx (Mac), ssvlux (Linux).
 */
public class SesamVitale {

    static Logger logger = Logger.getLogger(SesamVitale.class);

    // Taille de la zone mémoire recevant les données en sortie de l'API
    private static final int TAILLE_ZONE = 65536;

    /**
     * Fonctions de l'API SESAM-Vitale utilisées par le programme
     */
    public interface ApiSesamVitale extends Library {
        int SSV_InitLIB();

        int SSV_TermLIB();

        int SSV_LireConfig(byte[] zone, IntByReference taille);

        int SSV_LireDateLecteur(String ressource, byte[] zone, IntByReference taille);
    }

    private static ApiSesamVitale api = null;

    private static synchronized ApiSesamVitale getApi() {
        if (api == null) {
            String librairie = System.getProperty("ssv.librairie", nomLibrairieOS());
            logger.info("Chargement de l'API SESAM-Vitale : " + librairie);
            api = Native.load(librairie, ApiSesamVitale.class);
        }
        return api;
    }

    private static String nomLibrairieOS() {
        switch (COMDetectTools.getOSType()) {
            case COMDetectTools.OS_WINDOWS:
                return "ssvw32";
            case COMDetectTools.OS_MAC:
                return "ssvosx";
            default:
                return "ssvlux";
        }
    }

    /**
     * Ouverture d'une session de l'API SESAM-Vitale
     */
    public SesamVitale() {
        int erreur = getApi().SSV_InitLIB();
        if (erreur != 0) {
            logger.warn("Ouverture de la session SESAM-Vitale - CODE ERREUR : " + erreur);
        }
    }

    /**
     * Lecture de la configuration (API, GALSS, lecteur)
     */
    public StreamSV ssvLireConfiguration() {
        byte[] zone = new byte[TAILLE_ZONE];
        IntByReference taille = new IntByReference(zone.length);
        int erreur = getApi().SSV_LireConfig(zone, taille);
        return resultat(erreur, zone, taille);
    }

    /**
     * Lecture de la date et de l'heure du lecteur
     */
    public StreamSV ssvLireDateHeure(String ressource) {
        byte[] zone = new byte[TAILLE_ZONE];
        IntByReference taille = new IntByReference(zone.length);
        int erreur = getApi().SSV_LireDateLecteur(ressource, zone, taille);
        return resultat(erreur, zone, taille);
    }

    private StreamSV resultat(int erreur, byte[] zone, IntByReference taille) {
        byte[] donnees = new byte[0];
        if (erreur == 0) {
            donnees = new byte[Math.min(taille.getValue(), zone.length)];
            System.arraycopy(zone, 0, donnees, 0, donnees.length);
        }
        return new StreamSV(erreur, donnees);
    }

    /**
     * Fermeture de la session
     */
    public void close() {
        getApi().SSV_TermLIB();
    }
}
