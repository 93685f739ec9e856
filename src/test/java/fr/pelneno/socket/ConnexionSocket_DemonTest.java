/*
 * Drives ConnexionSocket_Demon against the test jFSE server over loopback, and checks DemonMain's
 * reader selection and configuration saving through its Swing windows. connecter starts the
 * server, runs the demon's connection on its own thread and waits for it to connect. The server
 * then sends commands and reads back ExchangeMessage replies, while texteStatut reads the status
 * label that the connection updates on demonFrame. Private DemonMain methods are reached by
 * reflection. composants flattens Swing component trees so that saisir, enregistrer and
 * texteStatut can find fields, buttons and labels by their text.
 */
package fr.pelneno.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fr.pelneno.DemonMain;
import fr.pelneno.Galss;
import fr.pelneno.SesamVitale;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.gui.visualEditor.ParamLecteurSV;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.stubs.ServeurJFSE;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ConnexionSocket_DemonTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own DemonMain and
     * DemonFrame; the frame is disposed after each test.
     */
    private DemonMain demon = new DemonMain();
    private DemonFrame demonFrame = new DemonFrame(null, demon, false, false);
    private ServeurJFSE serveur;
    private Thread client;

    @After
    public void fermer() {
        demonFrame.dispose();
    }

    /**
     * Le serveur (remplaçant jFSE) attend, le démon s'y connecte comme dans la boucle de DemonMain
     */
    private void connecter(boolean cryptage) throws Exception {
        // The server is created before the client thread starts, so its listening port, read back
        // with getPort, already exists when the demon connects.
        serveur = new ServeurJFSE(0);
        // The constructor keeps running as long as the connection stays open, so it gets its own
        // thread; the test later joins this thread to see the connection end.
        client = new Thread(() -> new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), serveur.getPort(),
                new SesamVitale(), demon, demonFrame, new FRM_ProgressBar(), cryptage, false, 0));
        client.start();
        serveur.accepter();
    }

    /**
     * Buffers come back Base64-encoded; decoding them gives the reader's text output.
     */
    private String donnees(String buffer) {
        return new String(new Base64().decode(buffer));
    }

    @Test
    public void leDemonExecuteLesCommandesDuServeur() throws Exception {
        Galss.ecrire(3);
        connecter(false);
        ExchangeMessage reponse = serveur.envoyer("ssvLireConfiguration");
        assertEquals("ssvLireConfiguration", reponse.getNomFonction());
        assertEquals(0, reponse.getErreurApi());
        assertTrue(donnees(reponse.getBuffer()).contains("LECTEUR=COM3"));
        assertEquals("connecté en attente", texteStatut());

        // The argument follows the function name after a colon, and the date-time comes back as 14
        // digits.
        reponse = serveur.envoyer("ssvLireDateHeure:Log_SV");
        assertEquals(0, reponse.getErreurApi());
        assertTrue(donnees(reponse.getBuffer()).matches("\\d{14}"));

        // An unknown function or a missing argument is reported as an exchange-level failure, in
        // erreurglobale.
        assertNotEquals(0, serveur.envoyer("fonctionInconnue").getErreurglobale());
        assertNotEquals(0, serveur.envoyer("ssvLireDateHeure").getErreurglobale());

        // Moving the channel to port 4 leaves no reader to answer. The reader call fails
        // (erreurApi), while the exchange itself succeeds (erreurglobale 0).
        Galss.ecrire(4);
        reponse = serveur.envoyer("ssvLireConfiguration");
        assertNotEquals(0, reponse.getErreurApi());
        assertEquals(0, reponse.getErreurglobale());

        // Le serveur ferme : le démon se déclare déconnecté, et reste déconnecté sans serveur
        serveur.fermer();
        // Once the server closes, the connection thread must finish within 10 seconds.
        client.join(10000);
        assertFalse(client.isAlive());
        assertEquals("déconnecté", texteStatut());
        // Here the constructor runs on the test thread against the now closed port. It returns
        // instead of blocking, and the status stays at déconnecté.
        new ConnexionSocket_Demon(InetAddress.getLoopbackAddress(), serveur.getPort(), new SesamVitale(), demon,
                demonFrame, new FRM_ProgressBar(), false, false, 0);
        assertEquals("déconnecté", texteStatut());
    }

    @Test
    public void lesBuffersSontCryptesApresLEnvoiDeLaCle() throws Exception {
        Galss.ecrire(3);
        connecter(true);
        String clair = serveur.envoyer("ssvLireConfiguration").getBuffer();
        // The third line of the decoded configuration is the reader line. Before the server sends
        // its RSA key, the buffer is plain Base64.
        assertEquals("sans clé RSA du serveur, pas de cryptage", "LECTEUR=COM3", donnees(clair).split("\n")[2]);

        // La réponse à setRSAPublicKey porte la clé Blowfish cryptée par la clé RSA du serveur
        assertEquals("", serveur.decrypter(serveur.envoyer("--rsa").getBuffer()));
        // After the key exchange, each buffer is wrapped in a buffer element with a key attribute.
        // Decrypting it with the server's key gives back exactly the earlier plain buffer.
        String crypte = serveur.envoyer("ssvLireConfiguration").getBuffer();
        assertTrue(crypte.startsWith("<buffer key=\"***\">"));
        assertEquals(clair, serveur.decrypter(crypte));
        serveur.fermer();
    }

    @Test
    public void sansCryptageLaCleDuServeurNeChangeRien() throws Exception {
        Galss.ecrire(3);
        connecter(false);
        // With encryption off, the key command is answered with an empty buffer and later buffers
        // stay plain.
        assertEquals("", serveur.envoyer("--rsa").getBuffer());
        assertTrue(donnees(serveur.envoyer("ssvLireConfiguration").getBuffer()).contains("LECTEUR=COM3"));
        serveur.fermer();
    }

    @Test
    public void leChoixDesLecteursDonneLesRessourcesDuDemon() throws Exception {
        Galss.ecrire(3);
        // readGalss also reads pcsc.xml from the working directory, so the file exists only around
        // that call and is deleted in finally.
        File pcsc = new File("pcsc.xml");
        Files.writeString(pcsc.toPath(), "<pcsc><lecteur num=\"1\">Lecteur PC/SC 1</lecteur></pcsc>");
        try {
            Method readGalss = DemonMain.class.getDeclaredMethod("readGalss", String.class);
            readGalss.setAccessible(true);
            readGalss.invoke(demon, Galss.FICHIER.getPath());
        } finally {
            pcsc.delete();
        }
        // Fills the reader combo boxes. In component order, the first box is the CPS reader and
        // the second the Vitale reader. Each lists the PSS reader at index 0 and the PC/SC reader
        // at index 1.
        demonFrame.listerLecteurs(true);
        List<JComboBox<?>> choix = composants(demonFrame, JComboBox.class);
        JComboBox<?> lecteurCPS = choix.get(0), lecteurVitale = choix.get(1);
        assertEquals(2, lecteurCPS.getItemCount());
        assertEquals("Lecteur PSS bi-fente [CANAL:1/LECTEUR:1]", lecteurCPS.getItemAt(0));
        assertEquals("Lecteur PC/SC 1", lecteurVitale.getItemAt(1));

        // Selections are made on the event dispatch thread, and invokeAndWait returns only after
        // the listeners have run, so the demon's resources can be read right after.
        SwingUtilities.invokeAndWait(() -> {
            lecteurCPS.setSelectedIndex(0);
            lecteurVitale.setSelectedIndex(1);
        });
        // The same PSS reader maps to a different NomLAD per slot: PSS_PS for CPS and PSS_LECTEUR
        // for Vitale. A PC/SC reader maps to its own name.
        assertEquals("PSS_PS", demon.getRessourceLecteurCPS(true));
        assertEquals("Lecteur PC/SC 1", demon.getRessourceLecteurVitale(true));
        SwingUtilities.invokeAndWait(() -> lecteurVitale.setSelectedIndex(0));
        assertEquals("PSS_LECTEUR", demon.getRessourceLecteurVitale(true));
    }

    @Test
    public void leParametrageEstReluParDemonMain() throws Exception {
        // user.dir and user.home both point at a temporary directory, so DemonMain reads and
        // writes lecteurSV.xml there; the original values are restored in finally.
        File dossier = Files.createTempDirectory("lecteurSV").toFile();
        String userDir = System.getProperty("user.dir"), userHome = System.getProperty("user.home");
        System.setProperty("user.dir", dossier.getPath());
        System.setProperty("user.home", dossier.getPath());
        try {
            File config = new File(dossier, "lecteurSV.xml");
            Files.writeString(config.toPath(), "<lecteurSV><configuration><startup>ON</startup><port>6001</port>"
                    + "<timeout>200</timeout><modeECF>ON</modeECF></configuration></lecteurSV>");
            DemonMain demonConfigure = lireConfiguration();
            assertEquals("6001", demonConfigure.getPortServeur());

            // With the third argument false, the dialog saves back into the lecteurSV.xml in
            // user.dir, keeping elements it does not show.
            ParamLecteurSV param = new ParamLecteurSV(demonConfigure, false, false, demonFrame);
            saisir(param, "port", "7002");
            // A null result means no error dialog was shown during the save.
            assertEquals(null, enregistrer(param));
            assertEquals("7002", lireConfiguration().getPortServeur());
            assertTrue("les éléments non affichés sont gardés", Files.readString(config.toPath()).contains("<modeECF>ON</modeECF>"));

            // Un port illisible pour DemonMain est refusé
            param = new ParamLecteurSV(demonConfigure, false, false, null);
            saisir(param, "port", "abc");
            // The error message names the field, and the file keeps the previous value 7002.
            assertTrue(enregistrer(param).contains("port"));
            assertEquals("7002", lireConfiguration().getPortServeur());

            // Enregistré dans le dossier utilisateur jFSE/Lecteur, que DemonMain lit en premier
            param = new ParamLecteurSV(demonConfigure, false, true, null);
            saisir(param, "port", "7003");
            enregistrer(param);
            assertTrue(new File(dossier, "jFSE/Lecteur/lecteurSV.xml").exists());
            assertEquals("7003", lireConfiguration().getPortServeur());
        } finally {
            System.setProperty("user.dir", userDir);
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * Each call builds a fresh DemonMain and runs its private lectureConfiguration, so the result
     * reflects only what is on disk at that moment.
     */
    private DemonMain lireConfiguration() throws Exception {
        DemonMain demonConfigure = new DemonMain();
        Method lecture = DemonMain.class.getDeclaredMethod("lectureConfiguration");
        lecture.setAccessible(true);
        lecture.invoke(demonConfigure);
        return demonConfigure;
    }

    /**
     * Relies on each text field directly following its label in the flattened component order. The
     * field after the label whose text equals element receives the value.
     */
    private void saisir(ParamLecteurSV param, String element, String valeur) {
        List<Component> liste = composants(param.getContentPane(), Component.class);
        for (int i = 0; i < liste.size(); i++) {
            if (liste.get(i) instanceof JLabel && ((JLabel) liste.get(i)).getText().equals(element)) {
                ((JTextField) liste.get(i + 1)).setText(valeur);
            }
        }
    }

    /**
     * Clique sur "Enregistrer" et ferme le message d'erreur éventuel
     * @return message d'erreur affiché, null sinon
     */
    private String enregistrer(ParamLecteurSV param) throws Exception {
        // A one-element array lets the polling lambda hand the message back to this thread.
        String[] message = new String[1];
        // The save may open a modal message dialog, which would keep invokeAndWait from returning.
        // While the parameter dialog is displayable, this thread polls every window, records the
        // message of any option-pane dialog it finds and disposes that dialog.
        Thread fermeture = new Thread(() -> {
            while (param.isDisplayable()) {
                for (Window fenetre : Window.getWindows()) {
                    // Le dialogue peut être visible avant que son JOptionPane y soit ajouté
                    List<JOptionPane> options = composants(fenetre, JOptionPane.class);
                    // Skips the parameter dialog itself, and reads the message only once the
                    // JOptionPane has been added to the dialog.
                    if (fenetre instanceof JDialog && fenetre.isVisible() && fenetre != param && !options.isEmpty()) {
                        message[0] = (String) options.get(0).getMessage();
                        fenetre.dispose();
                    }
                }
                Thread.yield();
            }
        });
        for (JButton bouton : composants(param.getContentPane(), JButton.class)) {
            if (bouton.getText().equals("Enregistrer")) {
                // The polling thread starts just before the click, and only if an Enregistrer
                // button exists. Otherwise join on the unstarted thread returns at once and null
                // is returned.
                fermeture.start();
                SwingUtilities.invokeAndWait(bouton::doClick);
            }
        }
        // Disposing the parameter dialog makes it non-displayable, which ends the polling loop so
        // that join returns.
        param.dispose();
        fermeture.join();
        return message[0];
    }

    /**
     * The status value is the label that comes right after the "Statut :" label in component
     * order.
     */
    private String texteStatut() {
        List<JLabel> labels = composants(demonFrame.getContentPane(), JLabel.class);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).getText().equals("Statut :")) {
                return labels.get(i + 1).getText();
            }
        }
        return null;
    }

    /**
     * Walks the tree depth first, adding a component before its children and also descending into
     * matching components. The unchecked cast holds because isInstance was checked first. Class<?
     * super T> lets JComboBox.class fill a List<JComboBox<?>>.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> composants(Container conteneur, Class<? super T> type) {
        List<T> liste = new ArrayList<T>();
        for (Component composant : conteneur.getComponents()) {
            if (type.isInstance(composant)) {
                liste.add((T) composant);
            }
            if (composant instanceof Container) {
                liste.addAll(composants((Container) composant, type));
            }
        }
        return liste;
    }
}
