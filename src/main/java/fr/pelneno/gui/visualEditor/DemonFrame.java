package fr.pelneno.gui.visualEditor;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Fenêtre du démon : état de la connexion au serveur, choix des lecteurs,
 * paramétrage et arrêt du programme
 */
public class DemonFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private SesamVitale sv;
    private DemonMain demonMain;
    private boolean readFromProgramData;
    private boolean saveIntoProgramData;

    private JLabel LBL_Statut = new JLabel();
    private JComboBox<String> CBX_LecteurCPS = new JComboBox<String>();
    private JComboBox<String> CBX_LecteurVitale = new JComboBox<String>();

    public DemonFrame(SesamVitale sv, DemonMain demonMain, boolean readFromPD, boolean saveIntoPD) {
        this.sv = sv;
        this.demonMain = demonMain;
        this.readFromProgramData = readFromPD;
        this.saveIntoProgramData = saveIntoPD;

        CBX_LecteurCPS.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (CBX_LecteurCPS.getSelectedItem() != null) {
                    DemonFrame.this.demonMain.setRessourceLecteurCPS((String) CBX_LecteurCPS.getSelectedItem());
                }
            }
        });
        CBX_LecteurVitale.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (CBX_LecteurVitale.getSelectedItem() != null) {
                    DemonFrame.this.demonMain.setRessourceLecteurVitale((String) CBX_LecteurVitale.getSelectedItem());
                }
            }
        });

        JButton CMD_Parametrage = new JButton("Paramétrage");
        CMD_Parametrage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ParamLecteurSV formParam = new ParamLecteurSV(DemonFrame.this.demonMain, readFromProgramData, saveIntoProgramData, DemonFrame.this);
                formParam.setModal(true);
                formParam.setVisible(true);
            }
        });
        JButton CMD_Quitter = new JButton("Quitter");
        CMD_Quitter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int rep = JOptionPane.showConfirmDialog(DemonFrame.this, "Attention ! Si vous quittez ce programme, vous ne pourrez plus réaliser\nde feuilles de soins électroniques ou accéder au lecteur de carte SESAM-Vitale !\nSouhaitez vous réellement fermer ce programme ?", "Accès au lecteur Sesam-Vitale", JOptionPane.YES_NO_OPTION);
                if (rep == JOptionPane.YES_OPTION) {
                    if (DemonFrame.this.sv != null) {
                        DemonFrame.this.sv.close();
                    }
                    System.exit(0);
                }
            }
        });

        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Numéro de série :"));
        panel.add(new JLabel(demonMain.getSerialNumber()));
        panel.add(new JLabel("Statut :"));
        panel.add(LBL_Statut);
        panel.add(new JLabel("Lecteur CPS :"));
        panel.add(CBX_LecteurCPS);
        panel.add(new JLabel("Lecteur Vitale :"));
        panel.add(CBX_LecteurVitale);
        panel.add(CMD_Parametrage);
        panel.add(CMD_Quitter);

        setStatut(1);
        this.setTitle("Lecteur SESAM-Vitale - version " + DemonMain.CONST_DAEMON_VERSION);
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.setContentPane(panel);
        this.pack();
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    /**
     * @param statut 1 = déconnecté, 2 = connecté en attente, 3 = traitement en cours
     */
    public void setStatut(int statut) {
        switch (statut) {
            case 1:
                LBL_Statut.setText("déconnecté");
                break;
            case 2:
                LBL_Statut.setText("connecté en attente");
                break;
            case 3:
                LBL_Statut.setText("traitement en cours");
                break;
        }
    }

    public void setSessionSesamVitale(SesamVitale sv) {
        this.sv = sv;
    }

    /**
     * Liste les lecteurs PSS du galss.ini et les lecteurs PC/SC de pcsc.xml
     * @param afficherMessage affiche un message si aucun lecteur n'est trouvé
     */
    public void listerLecteurs(boolean afficherMessage) {
        CBX_LecteurCPS.removeAllItems();
        CBX_LecteurVitale.removeAllItems();
        for (int i = 0; i < demonMain.ressourceLecteur.length; i++) {
            for (int j = 0; j < demonMain.ressourceLecteur[i].length; j++) {
                if (estRenseigne(demonMain.ressourceLecteur[i][j]) || estRenseigne(demonMain.ressourcePS[i][j])
                        || estRenseigne(demonMain.ressourceVitale[i][j])) {
                    ajouterLecteur("Lecteur PSS bi-fente [CANAL:" + i + "/LECTEUR:" + j + "]");
                }
            }
        }
        for (String nomLecteur : demonMain.mapPCSC.values()) {
            ajouterLecteur(nomLecteur);
        }
        if (afficherMessage && CBX_LecteurCPS.getItemCount() == 0) {
            JOptionPane.showMessageDialog(this, "Aucun lecteur de cartes n'a été trouvé !", "Lecteur SESAM-Vitale", JOptionPane.WARNING_MESSAGE);
        }
        this.pack();
    }

    private boolean estRenseigne(String ressource) {
        return ressource != null && ressource.length() > 0;
    }

    private void ajouterLecteur(String nomLecteur) {
        CBX_LecteurCPS.addItem(nomLecteur);
        CBX_LecteurVitale.addItem(nomLecteur);
    }
}
