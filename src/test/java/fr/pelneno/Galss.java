package fr.pelneno;

import java.io.File;
import java.nio.file.Files;

/**
 * galss.ini des tests, au chemin Linux lu par le programme et par la bibliothèque remplaçante
 */
public class Galss {

    public static final File FICHIER = new File(COMDetectTools.getGalssPath());

    /**
     * Un canal PSS sur le port COM 'index', un PAD avec lecteur, PS et CV
     */
    public static void ecrire(int index) throws Exception {
        FICHIER.getParentFile().mkdirs();
        Files.writeString(FICHIER.toPath(), "[CONFIG]\nNbCanaux=1\n[PROTOCOLE1]\nNomLib=libpss.so\n"
                + "[CANAL1]\nIndex=" + index + "\nNbPAD=1\n[CANAL1.PAD1]\nNbLAD=3\n"
                + "[CANAL1.PAD1.LAD1]\nLAD=0\nNomLAD=PSS_LECTEUR\n[CANAL1.PAD1.LAD2]\nLAD=1\nNomLAD=PSS_PS\n"
                + "[CANAL1.PAD1.LAD3]\nLAD=2\nNomLAD=PSS_CV\n");
    }
}
