package fr.pelneno.utils;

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
        String osName = System.getProperty("os.name").toUpperCase();
        if (osName.indexOf("WINDOWS") > -1) {
            return 1;
        } else if (osName.indexOf("MAC") > -1) {
            return 2;
        }
        return 3;
    }
}
