package fr.pelneno.utils;

import fr.pelneno.COMDetectTools;

/**
 * Fonctions utilitaires communes
 */
public class Utilitaires {

    /**
     * @return identifiant du processus courant
     */
    public static String getPID() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /**
     * @return 1 = WINDOWS, 2 = MAC, 3 = autre (Linux)
     */
    public int getOSType() {
        return COMDetectTools.getOSType();
    }
}
