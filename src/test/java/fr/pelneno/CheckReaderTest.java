/*
 * Tests the card-reader check command, IniUtils and the COMDetect2 window. CheckReader.main runs
 * with stdout captured, and galss.ini is then reread to see the channel it wrote. IniUtils is
 * exercised on a temporary file, and COMDetect2 is found among the open AWT frames.
 */
package fr.pelneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.pelneno.utils.ini.IniUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.Test;

public class CheckReaderTest {

    /**
     * Swaps System.out for an in-memory stream while CheckReader.main runs and restores it in
     * finally, so a failing run does not leave later output captured.
     */
    private String sortieDe(String... args) {
        PrintStream sortie = System.out;
        ByteArrayOutputStream capture = new ByteArrayOutputStream();
        System.setOut(new PrintStream(capture, true));
        try {
            CheckReader.main(args);
        } finally {
            System.setOut(sortie);
        }
        return capture.toString();
    }

    // Le lecteur simulé est sur COM3 (SSV_LECTEUR_COM, voir pom.xml)
    @Test
    public void checkReaderConfigureLeCanalEtTesteLeLecteur() throws Exception {
        // Starts from a galss.ini with the channel on COM 1. Checking port 3 must rewrite CANAL1
        // Index to 3 and keep the LAD sections.
        Galss.ecrire(1);
        // Carriage returns are stripped so the expected text holds with either line ending.
        assertEquals("Check card reader on COM:3\nCOM:3 [ok]\n", sortieDe("3").replace("\r", ""));
        IniUtils ini = new IniUtils();
        ini.load(Galss.FICHIER.getPath());
        assertEquals("3", ini.get("CANAL1", "Index"));
        assertEquals("PSS_CV", ini.get("CANAL1.PAD1.LAD3", "NomLAD"));

        assertTrue(sortieDe("4").contains("COM:4 [ko]"));
        // With no argument, or with a non-numeric one, the command prints nothing.
        assertEquals("", sortieDe());
        assertEquals("", sortieDe("abc"));
    }

    @Test
    public void iniUtilsGardeLesSectionsEtAjouteLesManquantes() throws Exception {
        IniUtils ini = new IniUtils();
        try {
            // A missing file must raise FileNotFoundException rather than load as an empty
            // configuration.
            ini.load("/inexistant/galss.ini");
            fail("un fichier absent doit être refusé");
        } catch (FileNotFoundException e) {
        }
        File fichier = File.createTempFile("galss", ".ini");
        Files.writeString(fichier.toPath(), "; commentaire\n[CONFIG]\nNbCanaux=1\n[CANAL1]\nIndex = 2\n");
        ini.load(fichier.getPath());
        assertEquals("2", ini.get("CANAL1", "Index"));
        assertNull(ini.get("CANAL1", "NbPAD"));
        assertNull(ini.get("CANAL2", "Index"));
        ini.set("CANAL1", "Index", "5");
        ini.set("CANAL2", "Index", "6");
        // The save drops the comment line and writes keys as key=value without spaces. It appends
        // the new CANAL2 section after the existing ones.
        ini.save(fichier.getPath());
        assertEquals("[CONFIG]\nNbCanaux=1\n[CANAL1]\nIndex=5\n[CANAL2]\nIndex=6\n",
                Files.readString(fichier.toPath()).replace("\r", ""));
        fichier.delete();
    }

    @Test
    public void comDetect2AfficheLaDetection() throws Exception {
        // Sous Linux aucune des branches OS ne s'exécute : la fenêtre reste ouverte
        COMDetect2.main(new String[0]);
        // Frame.getFrames returns every frame the application created, so the visible COMDetect2
        // window is found without a reference to it.
        for (Frame fenetre : Frame.getFrames()) {
            if (fenetre instanceof COMDetect2 && fenetre.isVisible()) {
                assertTrue(fenetre.isUndecorated());
                JLabel message = (JLabel) chercherLabel((Container) ((COMDetect2) fenetre).getContentPane(), "Détection du lecteur de cartes ...");
                assertTrue(message != null);
                // Disposing the frame keeps the window from outliving the test.
                fenetre.dispose();
                return;
            }
        }
        fail("fenêtre COMDetect2 non affichée");
    }

    /**
     * Looks only at the direct children of the container, not into nested panels. Returns null
     * when no label has exactly that text.
     */
    private Component chercherLabel(Container conteneur, String texte) {
        for (Component composant : conteneur.getComponents()) {
            if (composant instanceof JLabel && texte.equals(((JLabel) composant).getText())) {
                return composant;
            }
        }
        return null;
    }
}
