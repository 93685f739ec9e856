package fr.pelneno.gui.visualEditor;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * Fenêtre de progression affichée pendant le traitement d'une commande
 */
public class FRM_ProgressBar extends JFrame {

    private static final long serialVersionUID = 1L;

    public FRM_ProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setString("Traitement en cours ...");
        progressBar.setStringPainted(true);
        this.setUndecorated(true);
        this.setAlwaysOnTop(true);
        this.getContentPane().add(progressBar);
        this.setSize(250, 30);
        this.setLocationRelativeTo(null);
    }
}
