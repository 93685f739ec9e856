package fr.pelneno.gui.visualEditor;

import fr.pelneno.DemonMain;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Paramétrage du fichier lecteurSV.xml (les éléments lus par DemonMain) ;
 * les éléments non affichés sont conservés à l'enregistrement
 */
public class ParamLecteurSV extends JDialog {

    private static final long serialVersionUID = 1L;

    static Logger logger = Logger.getLogger(ParamLecteurSV.class);

    // Eléments de <configuration> saisis en texte ("parent/element" pour un sous-élément)
    private static final String[] ELEMENTS_TEXTE = {"serialnumber", "ipadress", "hostname", "port", "portXmlrpc",
            "timeout", "modeLecteur", "webserver/port", "webservice/port"};
    // Eléments ON/OFF
    private static final String[] ELEMENTS_ON_OFF = {"encryption", "showPbar", "webserver/startup", "webservice/startup"};
    // Eléments numériques : port et timeout toujours, les ports web si leur service démarre
    private static final String[] ELEMENTS_NUMERIQUES = {"port", "timeout", "portXmlrpc", "webserver/port", "webservice/port"};

    private File fichierEcriture;
    private Document document;
    private Map<String, JTextField> champs = new LinkedHashMap<String, JTextField>();
    private Map<String, JCheckBox> cases = new LinkedHashMap<String, JCheckBox>();

    /**
     * @param demonMain démon principal (répertoire du fichier de configuration utilisé)
     * @param readFromPD lecture du paramétrage dans le dossier utilisateur jFSE/Lecteur
     * @param saveIntoPD enregistrement du paramétrage dans le dossier utilisateur jFSE/Lecteur
     * @param parent fenêtre parente, ou null
     */
    public ParamLecteurSV(DemonMain demonMain, boolean readFromPD, boolean saveIntoPD, Window parent) {
        super(parent);
        File fichierPD = new File(System.getProperty("user.home") + File.separator + "jFSE" + File.separator + "Lecteur", "lecteurSV.xml");
        File fichierUtilise = new File(System.getProperty("user.dir"), "lecteurSV.xml");
        if (demonMain.getRepertoireFichierConfigurationUtilisable().length() > 0) {
            fichierUtilise = new File(demonMain.getRepertoireFichierConfigurationUtilisable(), "lecteurSV.xml");
        }
        this.fichierEcriture = saveIntoPD ? fichierPD : fichierUtilise;
        this.document = lireConfiguration(readFromPD ? fichierPD : fichierUtilise);

        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        for (String nom : ELEMENTS_TEXTE) {
            JTextField champ = new JTextField(lireValeur(nom), 20);
            champs.put(nom, champ);
            ajouter(panel, nom, champ);
        }
        for (String nom : ELEMENTS_ON_OFF) {
            JCheckBox caseOnOff = new JCheckBox("ON", lireValeur(nom).equalsIgnoreCase("ON"));
            cases.put(nom, caseOnOff);
            ajouter(panel, nom, caseOnOff);
        }

        JButton CMD_Enregistrer = new JButton("Enregistrer");
        CMD_Enregistrer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                enregistrer();
            }
        });
        JButton CMD_Annuler = new JButton("Annuler");
        CMD_Annuler.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        panel.add(CMD_Enregistrer);
        panel.add(CMD_Annuler);

        this.setTitle("Paramétrage du lecteur SESAM-Vitale");
        this.setContentPane(panel);
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    private void ajouter(JPanel panel, String nom, JComponent composant) {
        panel.add(new JLabel(nom));
        panel.add(composant);
    }

    private Document lireConfiguration(File fichier) {
        try {
            if (fichier.exists()) {
                return new SAXBuilder().build(new FileReader(fichier));
            }
            InputStream is = getClass().getResourceAsStream("/lecteurSV.xml");
            if (is != null) {
                return new SAXBuilder().build(is);
            }
        } catch (Exception e) {
            logger.error("Impossible de lire le fichier de configuration " + fichier, e);
        }
        return new Document(new Element("lecteurSV").addContent(new Element("configuration")));
    }

    private Element getElement(String nom, boolean creer) {
        Element element = document.getRootElement().getChild("configuration");
        if (element == null && creer) {
            element = new Element("configuration");
            document.getRootElement().addContent(element);
        }
        for (String partie : nom.split("/")) {
            if (element == null) {
                return null;
            }
            Element enfant = element.getChild(partie);
            if (enfant == null && creer) {
                enfant = new Element(partie);
                element.addContent(enfant);
            }
            element = enfant;
        }
        return element;
    }

    private String lireValeur(String nom) {
        Element element = getElement(nom, false);
        return element == null ? "" : element.getValue().trim();
    }

    private void enregistrer() {
        for (String nom : ELEMENTS_NUMERIQUES) {
            String valeur = champs.get(nom).getText().trim();
            boolean obligatoire = nom.equals("port") || nom.equals("timeout")
                    || (nom.contains("/") && cases.get(nom.replace("port", "startup")).isSelected());
            if ((obligatoire || valeur.length() > 0) && !valeur.matches("\\d+")) {
                JOptionPane.showMessageDialog(this, "La valeur de '" + nom + "' doit être un nombre !", "ERREUR", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (Map.Entry<String, JTextField> champ : champs.entrySet()) {
            getElement(champ.getKey(), true).setText(champ.getValue().getText().trim());
        }
        for (Map.Entry<String, JCheckBox> caseOnOff : cases.entrySet()) {
            getElement(caseOnOff.getKey(), true).setText(caseOnOff.getValue().isSelected() ? "ON" : "OFF");
        }
        // Sans <startup>, DemonMain ne lit pas la configuration du client
        if (getElement("startup", false) == null) {
            getElement("startup", true).setText("ON");
        }
        try {
            fichierEcriture.getParentFile().mkdirs();
            FileWriter out = new FileWriter(fichierEcriture);
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
            out.close();
            logger.info("Configuration enregistrée : " + fichierEcriture);
            dispose();
        } catch (Exception e) {
            logger.error("Impossible d'enregistrer la configuration", e);
            JOptionPane.showMessageDialog(this, "Impossible d'enregistrer le fichier " + fichierEcriture + "\nMessage système : " + e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);
        }
    }
}
