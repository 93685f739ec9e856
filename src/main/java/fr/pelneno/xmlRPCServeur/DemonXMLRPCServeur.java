/*
 * Starts a local XML-RPC server that exposes the SSV and UTIL handler classes, and prepares a
 * popup menu for settings and shutdown. The constructor first refuses Java runtimes older than
 * 1.5. It then builds the menu, binds the web server to the loopback address on the given port and
 * starts it. Any exception along the way shows an error dialog and exits the JVM. The two menu
 * listeners are field initialisers, so they already exist when the constructor attaches them.
 */
package fr.pelneno.xmlRPCServeur;

import fr.pelneno.DemonMain;
import fr.pelneno.gui.visualEditor.ParamLecteurSV;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Serveur XML/RPC donnant accès au lecteur SESAM-Vitale
 */
public class DemonXMLRPCServeur {
	/**
	 * Logger for this class
	 */
	static Logger logger = Logger.getLogger(DemonXMLRPCServeur.class);

	private JMenuItem menuItemQuitter;
	private JMenuItem menuItemParametrage;
	private JPopupMenu menu;
	
	//Accès au démon main
	private DemonMain demonMain;
	
	//Variables de paramètrage
	private boolean useProgramData;
	/**
	 * Stored by the constructor and passed unchanged to the settings form opened from the menu.
	 */
	private boolean readFromProgramData = false;
	private boolean saveIntoProgramData = false;
	
	/**
	 * 
	 * @param port - Port sur lequel écoutera le serveur XML/RPC
	 * @param demonMain - Démon principal
	 * @param readFromPD - Lecture du paramétrage dans ProgramData
	 * @param saveIntoPD - Enregistrement du paramétrage dans ProgramData
	 */
	public DemonXMLRPCServeur( int port, DemonMain demonMain, boolean readFromPD, boolean saveIntoPD) {
		this.demonMain = demonMain;
		this.readFromProgramData = readFromPD;
		this.saveIntoProgramData = saveIntoPD;
				
		try {
			// split takes a regex, so the dot is escaped. For example, "1.4.2" gives [1, 4, 2],
			// and its second part 4 fails the check below. "11.0.2" and "17" skip the check
			// because their first part is not "1".
			String versionSplit[] = System.getProperty("java.version").split("\\.");	
			//Seules les versions au format 1.x sont à contrôler
			if(versionSplit.length > 1 && "1".equals(versionSplit[0])) {
				// A non-numeric second part throws NumberFormatException, which lands in the catch
				// that shows the startup error.
				int revisionVersionJava = Integer.parseInt(versionSplit[1]);
				if(revisionVersionJava < 5) {
					JOptionPane.showMessageDialog(null, "cette application nécessite une machine virtuelle Java 1.5 minimum\nVersion installée : "+System.getProperty("java.version"), "ERREUR - Lecteur SESAM-Vitale", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			} 
	
			menu = new JPopupMenu("Menu");
			
			menu.add("SESAM-Vitale Web Service");
			menu.addSeparator();
			menuItemParametrage = new JMenuItem("Paramétrage");
			menuItemParametrage.addActionListener(actionParametrer);
			menu.add(menuItemParametrage);
			
			menu.addSeparator();
			menuItemQuitter = new JMenuItem("Quitter");
			menuItemQuitter.addActionListener(actionQuitter);
			menu.add(menuItemQuitter);
			
			//Démarrage serveur Web Service XML RPC, accessible depuis cette machine seulement
			WebServer webServer = new WebServer( port, InetAddress.getLoopbackAddress() );
				
    		XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();

    		PropertyHandlerMapping phm = new PropertyHandlerMapping();
    		// Remote method names are prefixed by these handler names, so a call named SSV.x
    		// resolves to public method x of class SSV.
    		phm.addHandler("SSV", SSV.class);
    		phm.addHandler("UTIL", UTIL.class);

    		xmlRpcServer.setHandlerMapping(phm);

    		XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xmlRpcServer.getConfig();

    		// Only standard XML-RPC types are accepted or returned, without the library's
    		// extensions such as null values.
    		serverConfig.setEnabledForExtensions( false );
    		serverConfig.setContentLengthOptional( false );

    		webServer.start();
    		logger.info("Serveur XML-RPC actif sur le port "+port);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale\nMessage système : "+e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
	
	/**
	 * Action sur le click menu 'Quitter'
	 */
	ActionListener actionQuitter = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int rep = JOptionPane.showConfirmDialog(null, "Attention ! Si vous quittez ce programme, vous ne pourrez plus réaliser\nde feuilles de soins électroniques ou accéder au lecteur de carte SESAM-Vitale !\nSouhaitez vous réellement fermer ce programme ?", "Accès au lecteur Sesam-Vitale", JOptionPane.YES_NO_OPTION);
			// Only an explicit Yes exits; choosing No or closing the dialog leaves the server
			// running.
			if(rep == JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		}
	};
	
	/**
	 * Action sur le click du menu 'Paramètrage'
	 */
	ActionListener actionParametrer = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A new form is created on every click, and modality is set before it is shown.
			ParamLecteurSV formParam = new ParamLecteurSV(demonMain, readFromProgramData, saveIntoProgramData, null);
			formParam.setModal(true);
			formParam.setVisible(true);
		}
	};
}
