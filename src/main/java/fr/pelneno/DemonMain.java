/*
 * Starts and runs a SESAM-Vitale card reader daemon. main checks the JVM, and the constructor does
 * the whole run: it writes a PID file and deletes JVM crash logs, then checks the Java version and
 * finds galss.ini for the OS. Next it loads lecteurSV.xml into the instance and static fields,
 * writes htdocs/daemonId.js and fills the reader tables from galss.ini and pcsc.xml. It may then
 * create the web server and XML-RPC server, and it loops, building a ConnexionSocket_Demon on each
 * pass until shutdown is set. The finally block of the constructor calls System.exit(0), so the
 * constructor never returns to its caller.
 */
package fr.pelneno;

import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.socket.ConnexionSocket_Demon;
import fr.pelneno.utils.AddressMACInfo;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.utils.ini.IniUtils;
import fr.pelneno.webServer.ListeningThread_WS;
import fr.pelneno.xmlRPCServeur.DemonXMLRPCServeur;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Programme de lecture de cartes SESAM-Vitale
 */
public class DemonMain {

    static Logger logger = Logger.getLogger(DemonMain.class);

    /**
     * Logged at startup and written into htdocs/daemonId.js by generateJsDaemonId, where
     * getDaemonVersion returns it.
     */
    public static final String CONST_DAEMON_VERSION = "2.29";
    public static boolean afficherGroupesInformationsSSV = false;
    public static boolean afficherGroupesInformationsSRT = false;
    public static boolean afficherGroupesInformationsSTS = false;
    /**
     * The constructor checks this flag before lectureConfiguration assigns it from the killGalss
     * element, so the kill step sees whatever value the process held before that point.
     */
    public static boolean allowKillingGalss = false;
    /**
     * Fetched by the client loop only while networkConfiguration is ON and no server address has
     * been parsed yet; a non-empty ipadress child of the root replaces adresseIP.
     */
    private static final String CONST_LIEN_NETWORK_CONFIGURATION = "https://config.example/fse140/efse_daemonconfig.xml";

    /**
     * Assigned this early in the constructor; nothing else in this class reads it.
     */
    DemonMain demonMainObj = null;

    /**
     * The client loop in the constructor keeps running while this is false; once it is set to
     * true, the loop ends, the session is closed and the process exits.
     */
    private boolean shutdown = false;

    public void setShutdown(boolean value) {
        this.shutdown = value;
    }

    public boolean getShutdown() {
        return this.shutdown;
    }

    /**
     * Static, so it holds across instances. It keeps "DEMO" until lectureConfiguration replaces
     * it, and its final value is embedded in daemonId.js.
     */
    private static String serialNumber = "DEMO";
    /**
     * Set once the serial number has been read from configuration, so later configuration reads in
     * the same process keep the first value.
     */
    private static boolean serialNumberInitialized = false;
    /**
     * Stays null until the client loop parses adresseIP into four bytes, and while it is null
     * every pass tries resolution again. getIP reads it with no null check, so it must be set
     * before that call.
     */
    private byte[] addr = null;
    /**
     * Read only when configuration gives no ipadress. The client loop resolves it into adresseIP
     * through DNS.
     */
    private String hostname = "";
    private String adresseIP = "";
    /**
     * Default 200, replaced by the mandatory timeout element when a configuration file is read, or
     * by 5000 in the built-in default configuration.
     */
    private int timeout = 200;
    private int portServeur = 0;
    /**
     * Stays 8090 when portXmlrpc is absent or not a number. This value is separate from
     * webServicePort, which is the port handed to the XML-RPC server.
     */
    private int portServeurXmlRPC = 0;
    /**
     * True unless the startup element says OFF. When false, the constructor only sets up the
     * optional servers and then exits through its finally block.
     */
    private boolean daemonClient_startup = true;
    private boolean webServer_startup = false;
    private boolean webService_startup = false;
    private int webServerPort = 81;
    private int webServicePort = 8080;
    /**
     * Set from the encryption element and passed unchanged to every ConnexionSocket_Demon created
     * by the client loop.
     */
    private boolean cryptage = false;
    private boolean showPbar = false;

    /**
     * Enables the remote configuration fetch in the client loop; set only when the
     * networkConfiguration element says ON.
     */
    private boolean networkConfiguration = false;

    private String proxyHost = "";
    private int proxyPort = 0;
    /**
     * A '|'-separated host pattern list, copied into http.nonProxyHosts only when a proxy host is
     * configured, so local addresses bypass the proxy.
     */
    private String nonProxyHosts = "localhost|127.*|[::1]|127.0.0.1";

    /**
     * Comes from modeLecteur and stays 0 when the element is missing or not a number; the value 2
     * makes the frame list the available readers at startup.
     */
    private int modeLecteur = 0;

    /**
     * Raw reader names as set by callers; the getters below may map a "Lecteur PSS bi-fente" name
     * to an entry of the galss.ini tables.
     */
    private String ressourceLecteurCPS = "";
    private String ressourceLecteurVitale = "";

    // URL si pas reference dans configuration XML dans la balise <EVP>
    public static String evpUrl = "https://downloads.example/download/";

    /**
     * Directory of the external configuration file, without a trailing separator. It stays empty
     * when the classpath resource or the built-in defaults are used.
     */
    private String repertoireFichierConfigurationUtilisable = "";

    public String getRepertoireFichierConfigurationUtilisable() {
        return this.repertoireFichierConfigurationUtilisable;
    }

    /**
     * The IP text wins whenever it is non-empty, including after the client loop has filled it
     * through DNS or the network configuration; otherwise the configured hostname is returned,
     * which may be empty.
     */
    public String getAdresse() {
        // Renvoyer l'adresse IP si elle est spécifiée et renseignée.
        if (this.adresseIP.length() > 0) {
            return this.adresseIP;
        }

        // Sinon renvoyer le nom de machine
        return this.hostname;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTimeOut() {
        return String.valueOf(timeout);
    }

    public String getPortServeur() {
        return String.valueOf(portServeur);
    }

    public String getPortXmlRpcServeur() {
        return String.valueOf(portServeurXmlRPC);
    }

    /**
     * Each byte goes through Byte_Val to print it unsigned, so a stored -64 prints as 192; throws
     * if addr has not yet been parsed.
     */
    public String getIP() {
        return Byte_Val(addr[0]) + "." + Byte_Val(addr[1]) + "." + Byte_Val(addr[2]) + "." + Byte_Val(addr[3]);
    }

    public int getModeLecteur() {
        return this.modeLecteur;
    }

    /**
     * Indexed [canal][pad]; readGalss resets every cell to "" and fills only indexes from 1 up.
     * This table takes LAD type 0 entries, ressourcePS takes type 1 and ressourceVitale takes type
     * 2.
     */
    public String[][] ressourceLecteur = new String[15][15];
    public String[][] ressourcePS = new String[15][15];
    public String[][] ressourceVitale = new String[15][15];

    /**
     * Maps each positive num attribute in pcsc.xml to the reader name; readGalss rebuilds it on
     * each call, and a repeated num keeps the last name.
     */
    public Map<Integer, String> mapPCSC = new HashMap<Integer, String>();

    public String getRessourceLecteurCPS(boolean getApiRessourceName) {
        return getRessourceLecteurCPS(getApiRessourceName, false);
    }

    /**
     * Only a name starting with "Lecteur PSS bi-fente" is mapped, and only when
     * getApiRessourceName is true. Any other name, and any parse or index failure, returns the raw
     * name with no prefix.
     */
    public String getRessourceLecteurCPS(boolean getApiRessourceName, boolean prefixForCrypto) {
        if (getApiRessourceName && this.ressourceLecteurCPS.startsWith("Lecteur PSS bi-fente")) {
            // Forme attendue :
            // 'Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]'
            try {
                // Recherche des numeros CANAL et LECTEUR
                int noCanal = 1, noLecteur = 1;

                // For "Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]" the channel text runs from just
                // after "CANAL:" up to the first '/', giving "1".
                int startCanal = this.ressourceLecteurCPS.indexOf("CANAL:") + "CANAL:".length();
                int endCanal = this.ressourceLecteurCPS.indexOf("/");

                // The reader number runs from just after "LECTEUR:" up to the first ']', giving
                // "2" in the example above.
                int startLecteur = this.ressourceLecteurCPS.indexOf("LECTEUR:") + "LECTEUR:".length();
                int endLecteur = this.ressourceLecteurCPS.indexOf("]");

                // Non-numeric text throws here, and an index of 15 or more throws on the array
                // access below; both fall through to the raw name.
                noCanal = Integer.parseInt(this.ressourceLecteurCPS.substring(startCanal, endCanal));
                noLecteur = Integer.parseInt(this.ressourceLecteurCPS.substring(startLecteur, endLecteur));

                // The example name maps to ressourcePS[1][2], the type 1 LAD of CANAL1.PAD2, and
                // "PSS Reader on " is added only to this mapped value.
                if (prefixForCrypto) {
                    return "PSS Reader on " + this.ressourcePS[noCanal][noLecteur];
                } else {
                    return this.ressourcePS[noCanal][noLecteur];
                }
            } catch (Exception e) {
                // En cas d'incident (debordement etc ..) on renvoie la ressource d'origine
            }
        }
        return this.ressourceLecteurCPS;
    }

    public void setRessourceLecteurCPS(String ressourceLecteurCPS) {
        this.ressourceLecteurCPS = ressourceLecteurCPS;
    }

    public String getRessourceLecteurVitale(boolean getApiRessourceName) {
        return getRessourceLecteurVitale(getApiRessourceName, false);
    }

    /**
     * Parses the same "[CANAL:n/LECTEUR:m]" form as the CPS getter, but looks the pair up in
     * ressourceLecteur, the table of type 0 LAD entries.
     */
    public String getRessourceLecteurVitale(boolean getApiRessourceName, boolean prefixForCrypto) {
        if (getApiRessourceName && this.ressourceLecteurVitale.startsWith("Lecteur PSS bi-fente")) {
            // Forme attendue :
            // 'Lecteur PSS bi-fente [CANAL:1/LECTEUR:2]'
            try {
                // Recherche des numeros CANAL et LECTEUR
                int noCanal = 1, noLecteur = 1;

                // If a marker is missing, indexOf gives -1 and the substring bounds or parseInt
                // fail, so the catch returns the raw name.
                int startCanal = this.ressourceLecteurVitale.indexOf("CANAL:") + "CANAL:".length();
                int endCanal = this.ressourceLecteurVitale.indexOf("/");

                int startLecteur = this.ressourceLecteurVitale.indexOf("LECTEUR:") + "LECTEUR:".length();
                int endLecteur = this.ressourceLecteurVitale.indexOf("]");

                noCanal = Integer.parseInt(this.ressourceLecteurVitale.substring(startCanal, endCanal));
                noLecteur = Integer.parseInt(this.ressourceLecteurVitale.substring(startLecteur, endLecteur));

                if (prefixForCrypto) {
                    return "PSS Reader on " + this.ressourceLecteur[noCanal][noLecteur];
                } else {
                    return this.ressourceLecteur[noCanal][noLecteur];
                }

            } catch (Exception e) {
                // En cas d'incident (debordement etc ..) on renvoie la ressource d'origine
            }
        }
        return this.ressourceLecteurVitale;
    }

    public void setRessourceLecteurVitale(String ressourceLecteurVitale) {
        this.ressourceLecteurVitale = ressourceLecteurVitale;
    }

    public ConnexionSocket_Demon sckDemon = null;

    /**
     * Both flags keep false in this class and are passed unchanged to the frame, the web server
     * and the XML-RPC server.
     */
    private boolean useProgramDataConfigFile = false;
    private boolean saveIntoProgramData = false;
    /**
     * 0 by default, 2 when modeECF is ON; passed to each ConnexionSocket_Demon.
     */
    private int modeECF = 0;

    /**
     * Leaves every field at its default and starts nothing; only the String[] constructor reads
     * configuration and runs the daemon.
     */
    public DemonMain() {
    }

    /**
     * Runs the daemon's whole life in the constructor and ends the JVM from its finally block. Any
     * exception that escapes the steps below shows an error dialog first. The args array is not
     * read.
     */
    public DemonMain(String args[]) {
        InetAddress ipServeur = null;

        // SessionSesamVitale
        SesamVitale sv = null;

        try {

            logger.info("  Programme de gestion du lecteur de carte  ");
            logger.info("  Version : " + CONST_DAEMON_VERSION);
            logger.info("  Java    : " + System.getProperty("java.version"));
            logger.info("  os      : " + System.getProperty("os.name"));

            // Sauvegarde de l'identifiant du processus dans un fichier,
            // ce fichier sera effacé en fermant le programme
            try {
                // The PID file is written in the working directory, and deleteOnExit removes it
                // when the JVM shuts down normally.
                File ficPID = new File("LecteurSV.pid");
                String pid = Utilitaires.getPID();
                FileOutputStream fos = new FileOutputStream(ficPID);
                fos.write(pid.getBytes());
                fos.flush();
                fos.close();
                ficPID.deleteOnExit();
            } catch (Exception e) {
                logger.warn("Impossible de générer un fichier de PID", e);
            }

            // Suppression éventuelle des fichiers "hs_err_pid"
            try {
                // Deletes crash logs whose names start with hs_err_pid, case-insensitive, in the
                // working directory only. If listFiles returns null, the loop throws and the catch
                // only logs a warning.
                File[] ficHS = (new File(".")).listFiles();
                for ( int i = 0 ; i < ficHS.length ; i++ ) {
                    if ( ficHS[i].isFile() && ficHS[i].getName().toLowerCase().startsWith("hs_err_pid") ) {
                        ficHS[i].delete();
                    }
                }
            } catch (Exception e) {
                logger.warn("Impossible de supprimer les fichier hs_err_pid");
            }

            // Failures of the kill commands are ignored, and exec does not wait for them to finish
            // before startup goes on.
            if (allowKillingGalss) {
                logger.info("Destruction des processus GALSS pour initialisation lecteur");
                Runtime rt = Runtime.getRuntime();
                try {
                    if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                        rt.exec("taskkill /F /IM galsvw32.exe");
                        rt.exec("taskkill /F /IM galsvw64.exe");
                    } else {
                        rt.exec("killall galsvosx");
                    }
                } catch (Exception eExecGalss) {
                }
            }

            demonMainObj = this;

            // Verification version JAVA
            String versionJavaRunning = System.getProperty("java.version");
            // "1.8.0_292" splits to major 1, minor 8 and passes, while "1.5.0" gives 1 and 5 and
            // exits. "17.0.1" passes on major 17, and a version string without a dot skips the
            // check.
            String versionSplit[] = versionJavaRunning.split("\\.");
            if (versionSplit.length > 1) {
                int mainVersionJava = Integer.parseInt(versionSplit[0]);
                int revisionVersionJava = Integer.parseInt(versionSplit[1]);

                // && binds tighter than ||, so the test reads as (major 1 and minor below 6) or
                // major below 1.
                if ((mainVersionJava == 1) && (revisionVersionJava < 6) || (mainVersionJava < 1)) {
                    JOptionPane.showMessageDialog(null, "cette application nécessite une machine virtuelle Java 1.6 minimum\n"
                            + "Version installée : " + System.getProperty("java.version"), "ERREUR - Lecteur SESAM-Vitale", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
            }

            // Ajustement du look sous WINDOWS uniquement
            if (getOSType() == COMDetectTools.OS_WINDOWS) {
                try {
                    UIManager.setLookAndFeel(
                            UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Définition emplacement fichier galss.ini en fonction de l'OS
            int OSType = getOSType();
            String galssIni = "galss.ini";

            // getOSType only returns one of these three constants, so each case replaces the
            // default "galss.ini" with an absolute path.
            switch (OSType) {
                case COMDetectTools.OS_WINDOWS: {
                    galssIni = System.getenv("WINDIR") + "\\galss.ini";

                    try {
                        File ficGalssTest = new File(System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini");
                        if (ficGalssTest.exists()) {
                            galssIni = System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini";
                            logger.debug("Galss.ini => " + galssIni);
                        }
                    } catch (Exception e) {
                        // Ne rien faire ..
                    }

                    break;
                }
                // On the Mac, galsvosx is killed here whatever allowKillingGalss holds.
                case COMDetectTools.OS_MAC: {
                    galssIni = "/Library/Preferences/galss.ini";
                    try {
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec("killall galsvosx");
                    } catch (Exception e) {
                    }
                    break;
                }
                case COMDetectTools.OS_LINUX: {
                    galssIni = "/usr/local/galss/galss.ini";
                    break;
                }
            }

            ////////////////////////////////////////////////////////////////////
            // LECTURE DU FICHIER DE CONFIGURATION
            ////////////////////////////////////////////////////////////////////
            lectureConfiguration();

            // By this point lectureConfiguration has set the serial number, ports and startup
            // flags. The daemonId.js script written next embeds that serial number, and readGalss
            // returns true on every path, so the servers and the client loop start even after its
            // error dialogs.
            ListeningThread_WS threadWebServer = null;
            DemonXMLRPCServeur threadDemonXMLRPCServeur = null;

            // Generation du script JS (./htdocs/daemonId.js) identifiant le démon
            // selon le serialNumber de la configuration
            generateJsDaemonId();

            ////////////////////////////////////////////////////////////////////
            // DEMARRAGE SUIVANT LA CONFIGURATION
            ////////////////////////////////////////////////////////////////////
            if (readGalss(galssIni)) { // Lecteur Galss

                ////////////////////////////////////////////////////////////
                // Démarrage Server WEB si nécessaire
                if (this.webServer_startup) {
                    // Built with the port from the webserver element and this object, through
                    // which it can read the configuration getters.
                    threadWebServer = new ListeningThread_WS(webServerPort, this, this.useProgramDataConfigFile, this.saveIntoProgramData);
                }
                // Démarrage XMLRPC Server si nécessaire
                if (this.webService_startup) {
                    // Uses webServicePort from the webservice element, not the portServeurXmlRPC
                    // value.
                    threadDemonXMLRPCServeur = new DemonXMLRPCServeur(webServicePort, this, this.useProgramDataConfigFile, this.saveIntoProgramData);
                }
                ////////////////////////////////////////////////////////////

                ////////////////////////////////////////////////////////////
                // Démarrage Client DAEMON si nécessaire
                if (this.daemonClient_startup) {
                    // The frame is built with a null session, and the session is handed to it
                    // right after it is created, so the frame must accept a null session at
                    // construction.
                    sv = null;
                    DemonFrame demonFrame = new DemonFrame(sv, this, this.useProgramDataConfigFile, this.saveIntoProgramData);
                    FRM_ProgressBar progressBarFrame = new FRM_ProgressBar();
                    sv = new SesamVitale();
                    demonFrame.setSessionSesamVitale(sv);
                    // En mode lecteur 2, lister les lecteurs disponibles
                    if (this.getModeLecteur() == 2) {
                        // Lists the readers only in mode 2; other modes skip this step.
                        demonFrame.listerLecteurs(false);
                    }

                    // Each pass builds a new ConnexionSocket_Demon with the current address. The
                    // first pass that parses an address sets addr, and from then on no further
                    // resolution is tried.
                    while (!shutdown) {
                        // Résolution de l'adresse du serveur tant qu'elle n'est pas connue
                        if (this.addr == null) {
                            // Résolution de nom
                            if ((this.hostname.length() > 0) & (this.adresseIP.length() == 0)) {
                                try {
                                    this.adresseIP = "";
                                    InetAddress address = InetAddress.getByName(this.hostname);
                                    this.adresseIP = address.getHostAddress();
                                } catch (Exception e) {
                                    this.adresseIP = "";
                                }
                            }

                            try {
                                if (networkConfiguration) {
                                    // External general and parameter entities are turned off
                                    // before the remote document is parsed. Any fetch or parse
                                    // error is ignored and the locally configured address stays.
                                    SAXBuilder sxb = new SAXBuilder();
                                    // Pas de résolution d'entités externes pour le document distant
                                    sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    Document xmlDocPelneno = sxb.build(new URL(DemonMain.CONST_LIEN_NETWORK_CONFIGURATION));

                                    // 1. Lecture de l'@ IP
                                    Element adresseIPDistanteElt = xmlDocPelneno.getRootElement().getChild("ipadress");
                                    // An empty or missing ipadress element leaves the current
                                    // adresseIP unchanged.
                                    if (adresseIPDistanteElt != null) {
                                        if (adresseIPDistanteElt.getValue().length() > 0) {
                                            this.adresseIP = adresseIPDistanteElt.getValue();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Ne rien faire
                            }

                            // Traitement de l'adresse IP
                            if (this.adresseIP.length() > 0) {
                                try {
                                    String[] IPfull = this.adresseIP.split("\\.");
                                    this.addr = new byte[4];
                                    this.addr[0] = (byte) Integer.parseInt(IPfull[0]);
                                    this.addr[1] = (byte) Integer.parseInt(IPfull[1]);
                                    this.addr[2] = (byte) Integer.parseInt(IPfull[2]);
                                    this.addr[3] = (byte) Integer.parseInt(IPfull[3]);

                                    ipServeur = InetAddress.getByAddress(this.addr);
                                } catch (Exception e) {
                                    // Remettre à null car en cas d'erreur
                                    this.addr = null;
                                    ipServeur = null;
                                }
                            }
                        }

                        // ipServeur can still be null here when no address could be parsed. The
                        // created object is not kept by this loop.
                        new ConnexionSocket_Demon(ipServeur, portServeur, sv, this, demonFrame,
                                progressBarFrame, cryptage, showPbar, modeECF);

                        // Waits one second between passes while the address is unknown, and 100 ms
                        // once it is known.
                        if (this.addr == null) // Pour le cas ou la résolution de nom a échoué
                        {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(100);
                        }

                    }
                    // Closes the session once shutdown ends the loop; exceptions from close are
                    // ignored here.
                    try {
                        if (sv != null) {
                            sv.close();
                        }
                    } catch (Exception e) {
                    }
                    ;
                }
                ////////////////////////////////////////////////////////////
            }
        } catch (Exception e) {
            // Any exception escaping startup, including a Java version string that does not parse,
            // ends up in this dialog before the exit below.
            JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d'accès au lecteur Sesam-vitale\n" + "Message système : " + e.getMessage(),
                    "ERREUR", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Fermeture de la session SesamVitale
            if (sv != null) {
                // This block runs on normal completion as well as after an error, so the session
                // is closed here even if the loop above already closed it.
                sv.close();
            }
            // Ends the JVM unconditionally, so the threads started above stop with the process and
            // the PID file is deleted.
            System.exit(0);
        }

    }

    public boolean getCryptage() {
        return this.cryptage;
    }

    // Trace des propriétés système
    public static void tracerProprietesSysteme() {
        // Logs every JVM system property at debug level, one "key = value" line each; the startup
        // path in this class never calls it.
        final Enumeration<?> liste = System.getProperties().propertyNames();

        while (liste.hasMoreElements()) {
            final String cle = (String) liste.nextElement();
            logger.debug(cle + " = " + System.getProperty(cle));
        }

    }

    /**
     * Creates a one-level htdocs directory if needed and overwrites daemonId.js on each start.
     * With the default serial, the first function is getDaemonSerialNumber(){return "DEMO";}.
     * Failures are logged and startup continues.
     */
    private void generateJsDaemonId() {
        try {
            File fic = new File("htdocs");
            if (!fic.exists()) {
                fic.mkdir();
            }

            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("htdocs/daemonId.js")));
            // The serial number is inserted between quotes as-is, with no escaping.
            out.write("function getDaemonSerialNumber(){return \"" + this.getSerialNumber() + "\";}\n");
            out.write("function getDaemonVersion() {return \"" + DemonMain.CONST_DAEMON_VERSION + "\";}");
            out.flush();
            out.close();
        } catch (Exception e) {
            logger.error("Impossible de générer le script identifiant le lecteur de cartes", e);
        }
    }

    /**
     * On Windows the daemon starts only under a 32-bit JVM, as reported by sun.arch.data.model;
     * other systems skip this check.
     */
    public static void main(String args[]) {
        String osName = System.getProperty("os.name").toUpperCase();
        String osArch = System.getProperty("sun.arch.data.model");

        if ((osName.indexOf("WINDOWS") > -1) && (!osArch.equals("32"))) {
            JOptionPane.showMessageDialog(null, "Ce programme est compatible uniquement avec une machine virtuelle 32 bits !", "Lecteur Sesam-Vitale", JOptionPane.ERROR_MESSAGE);
        } else {
            new DemonMain(args);
        }
    }

    // Lecture du fichier de galss.ini
    // et initialisation des tableaux ressourceLecteur[][], ressourcePS[][], ressourceVitale[][]
    private boolean readGalss(String filenameGalss) {
        // Both the galss.ini part and the pcsc.xml part handle their own errors with a dialog, and
        // every path returns true, so a bad file never stops startup.
        try {
            logger.info("Lecture du fichier galss.ini");

            IniUtils ini = new IniUtils();

            ini.load(filenameGalss);

            int PROTOCOLE_PSS = -1;
            int PROTOCOLE_PCSC = -1;
            int nbPad = 0;
            int nbLad = 0;
            int lad = 0; // 0 = lecteur 1 = PS 2=CV

            // Resets all 15x15 cells to "" first, so reader names from an earlier call or a
            // partial parse never survive.
            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 15; j++) {
                    ressourceLecteur[i][j] = "";
                    ressourcePS[i][j] = "";
                    ressourceVitale[i][j] = "";
                }
            }

            // ////////////////////////////////////////
            // RECHERCHE DES PROTOCOLES PCSC ET PSS
            // ////////////////////////////////////////
            mapPCSC = new HashMap<Integer, String>();
            // Scans PROTOCOLE0 to PROTOCOLE4. A later section whose NomLib matches overrides an
            // earlier one, and a name containing both PCSC and PSS counts as PCSC.
            for (int i = 0; i < 5; i++) {
                String valueProtocole = ini.get("PROTOCOLE" + i, "NomLib");
                if (valueProtocole != null) 
                {
                	if ( valueProtocole.toUpperCase().contains("PCSC") ) {
                		PROTOCOLE_PCSC = i;
                	}
                	else if ( valueProtocole.toUpperCase().contains("PSS") ) {
                		PROTOCOLE_PSS = i;
                	}
                }
            }

            // NbCanaux is required: a missing key gives parseInt a null and throws, which jumps to
            // the dialog and leaves the tables partly filled.
            int nbCanaux = Integer.parseInt(ini.get("CONFIG", "NbCanaux"));

            //
            // si protocole PSS présent :
            //
            if (PROTOCOLE_PSS != -1) {
                // Récupération des lecteurs
                for (int i = 1; i <= nbCanaux; i++) {
                    // Pour chaque canal on a N PAD
                    nbPad = Integer.parseInt(ini.get("CANAL" + i, "NbPAD"));
                    // Walks CANALi, then CANALi.PADj, then CANALi.PADj.LADk, reading NbPAD and
                    // NbLAD from the matching sections; the tables are filled only when a PSS
                    // protocol was found.
                    for (int j = 1; j <= nbPad; j++) {
                        // Pour chaque PAD il y a M lecteurs + PS + CV
                        nbLad = Integer.parseInt(ini.get("CANAL" + i + ".PAD" + j, "NbLAD"));
                        for (int k = 1; k <= nbLad; k++) {
                            // The LAD value picks the table: for example, section CANAL1.PAD2.LAD1
                            // with LAD=1 stores its NomLAD in ressourcePS[1][2].
                            lad = Integer.parseInt(ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "LAD"));
                            String nomLad = ini.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "NomLAD");

                            // When one PAD has several LADs of the same type, the last one read
                            // wins; channel or PAD numbers of 15 or more throw and end the scan.
                            if (lad == 0) {
                                ressourceLecteur[i][j] = nomLad;
                            }
                            if (lad == 1) {
                                ressourcePS[i][j] = nomLad;
                            }
                            if (lad == 2) {
                                ressourceVitale[i][j] = nomLad;
                            }
                        }
                    }
                }
            } 
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Impossible d\'accéder au fichier galss.ini\n" + "ou fichier galss.ini incorrect !", "ERREUR", JOptionPane.ERROR_MESSAGE);
        }

        // /////////////////////////////////////////
        // Lecture pcsc.xml
        // la structure doit être la suivante :
        /*
         * -------------------------------
         * <?xml version="1.0" encoding="ISO-8859-1" standalone="yes" ?>
         *
         * <pcsc>
         * <lecteur num="1">SCM Microsystems Mini Keyboard and Keyboard
         * Mouse</lecteur>
         * <lecteur num="2">Gemalto PC Twin Reader 01 00</lecteur>
         * <lecteur num="3">Gemalto PC Twin Reader 01 01</lecteur>
         * <lecteur num="4">SCM Microsystems SCR 331</lecteur>
         * <lecteur num="5">Gemalto PC Twin Reader 02 00</lecteur>
         * <lecteur num="6">Gemalto PC Twin Reader 02 01</lecteur>
         * <lecteur num="7">SCM Microsystems SDI 0001</lecteur>
         * </pcsc>
         * -------------------------------
         *
         */
        logger.info("Lecture du fichier pcsc.xml");
        try {
            File ficPcscConfig = new File("pcsc.xml");
            // pcsc.xml is read from the working directory; when it is missing, mapPCSC stays empty
            // and startup goes on.
            if (ficPcscConfig.exists()) {
                SAXBuilder sxb = new SAXBuilder();
                Document docPcsc = sxb.build(ficPcscConfig);

                List<Element> lstLecteursPcscElt = docPcsc.getRootElement().getChildren("lecteur");
                for (int i = 0; i < lstLecteursPcscElt.size(); i++) {
                    Element lecPcscElt = lstLecteursPcscElt.get(i);
                    // A missing or non-numeric num attribute throws and skips the rest of the
                    // file; the entries added before it stay in mapPCSC.
                    int numLecteur = Integer.parseInt(lecPcscElt.getAttributeValue("num"));
                    String nomLecteur = lecPcscElt.getValue();
                    // Only reader numbers above zero are kept, and a duplicate number replaces the
                    // earlier name.
                    if (numLecteur > 0) {
                        mapPCSC.put(numLecteur, nomLecteur);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Impossible d\'accéder au fichier pcsc.xml\n" + "ou structure du fichier pcsc.xml incorrecte !", "ERREUR", JOptionPane.ERROR_MESSAGE);
        }

        return true;
    }

    /**
     * Upper-cases os.name before matching. "Mac OS X" contains MAC and gives OS_MAC, and any name
     * containing neither WINDOWS nor MAC is treated as Linux.
     */
    public int getOSType() {
        int OSType = 0;
        String osName = System.getProperty("os.name").toUpperCase();

        if (osName.indexOf("WINDOWS") > -1) // WINDOWS
        {
            OSType = COMDetectTools.OS_WINDOWS;
        } else if (osName.indexOf("MAC") > -1) {
            OSType = COMDetectTools.OS_MAC;
        } else {
            OSType = COMDetectTools.OS_LINUX;
        }

        return OSType;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // LECTURE DU FICHIER DE CONFIGURATION
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////////////
    private void lectureConfiguration() {
        // INIT PAR DEFAUT
        String appPath = System.getProperty("user.dir");
        // The configuration sources are tried in order: user.home/jFSE/Lecteur/lecteurSV.xml, then
        // lecteurSV.xml in the working directory, then a /lecteurSV.xml classpath resource, then
        // built-in defaults. Any failure while reading a found file shows a dialog and ends the
        // process.
        appPath += System.getProperty("file.separator");
        String ficConfig = appPath + "lecteurSV.xml";

        String ficConfigHome = System.getProperty("user.home")
                + System.getProperty("file.separator")
                + "jFSE"
                + System.getProperty("file.separator")
                + "Lecteur"
                + System.getProperty("file.separator")
                + "lecteurSV.xml";

        logger.info("Recherche du fichier de configuration utilisateur : " + ficConfigHome);
        // The home file, when present, replaces the working-directory path, so only one of the two
        // files is ever examined below.
        if (new File(ficConfigHome).exists()) {
            ficConfig = ficConfigHome;
            logger.info(" [OK]");
        } else {
            logger.info(" [FAILED]");
        }

        logger.info("Lecture du fichier de configuration : " + ficConfig);

        File monFichierConfig = new File(ficConfig);
        boolean ficConfigPresent = false;

        if (monFichierConfig.exists()) {
            ficConfigPresent = true;
        }

        // The classpath stream is opened even when a file exists; it is used only when no file
        // does and is closed after parsing.
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/lecteurSV.xml");
            if (is != null) {
                ficConfigPresent = true;
            }
        } catch (Exception e) {
        }

        if (ficConfigPresent) {
            try {
                Document document = null;
                if (monFichierConfig.exists()) {
                    this.repertoireFichierConfigurationUtilisable = monFichierConfig.getAbsolutePath();
                    // "lecteurSV.xml" is 13 characters, so removing 14 also drops the separator:
                    // "/home/u/jFSE/Lecteur/lecteurSV.xml" gives "/home/u/jFSE/Lecteur".
                    this.repertoireFichierConfigurationUtilisable = this.repertoireFichierConfigurationUtilisable.substring(0, this.repertoireFichierConfigurationUtilisable.length() - 14);

                    FileReader fr1 = new FileReader(ficConfig);
                    SAXBuilder sxb = new SAXBuilder();
                    document = sxb.build(fr1);
                    fr1.close();
                    logger.info("Utilisation de la configuration externe via fichier trouvé ( répertoire : " + this.repertoireFichierConfigurationUtilisable + " )");
                } else {
                    SAXBuilder sxb = new SAXBuilder();
                    document = sxb.build(is);
                    logger.info("Utilisation de la configuration interne...");
                }
                if (is != null) {
                    is.close();
                }
                // Settings live under a configuration child of the root; if that child is missing,
                // racine is null, the next access throws, and the catch ends the process.
                Element racine = document.getRootElement().getChild("configuration");

                // 1. Lecture du startup du daemon client
                // ////////////////////////////////////////
                Element noeud = racine.getChild("startup");
                // Without a startup element the whole client block is skipped, so the serial
                // number stays "DEMO", the timeout stays 200 and the port stays 0. OFF skips the
                // serial, ports, address and every option below.
                if (noeud != null) {
                    if (noeud.getValue().equalsIgnoreCase("OFF")) {
                        this.daemonClient_startup = false;
                    } else {
                        // 2. Lecture du serialNumber
                        // Le serialNumber n'est lu qu'une seule fois
                        // ////////////////////////////////////////
                        if (!serialNumberInitialized) {
                            // A missing or empty serialnumber falls back to the MAC address from
                            // AddressMACInfo, then to InetAddress.getLocalHost().toString(), which
                            // has the form "name/address".
                            noeud = racine.getChild("serialnumber");
                            if (noeud == null) {
                                serialNumber = (new AddressMACInfo()).getMacAdress();
                                if (serialNumber.length() == 0) {
                                    serialNumber = InetAddress.getLocalHost().toString();
                                }
                            } else {
                                if (noeud.getValue().length() == 0) {
                                    serialNumber = (new AddressMACInfo()).getMacAdress();
                                    if (serialNumber.length() == 0) {
                                        serialNumber = InetAddress.getLocalHost().toString();
                                    }
                                } else {
                                    serialNumber = racine.getChild("serialnumber").getValue();
                                }
                            }

                            // The process stops here when no serial number could be obtained at
                            // all.
                            if (serialNumber.length() == 0) // Impossible de récuperer le numéro de série
                            // le programme ne peut pas démarrer
                            {
                                JOptionPane.showMessageDialog(null, "Impossible d'attribuer un numéro de série automatiquement !\n" + "Vous devez spécifier ce numéro manuellement.", "ERREUR", JOptionPane.ERROR_MESSAGE);
                                System.exit(0);
                            }
                        }
                        // SUBSTITUTION DE VARIABLE D'ENVIRONNEMENT SYSTEME
                        // ET ISOLATION DANS TRY AU CAS OU

                        try {
                            // The length test guarantees distinct first and last characters.
                            // "%MY_VAR%" becomes the value of MY_VAR when that variable is set and
                            // non-empty, while "%%" or an unset variable keeps the text unchanged.
                            if (serialNumber.length() > 1) {
                                char firstChar = serialNumber.charAt(0);
                                char lastChar = serialNumber.charAt(serialNumber.length() - 1);
                                String variableEnv = serialNumber.substring(1, serialNumber.length() - 1);

                                if (firstChar == '%' && lastChar == '%' && variableEnv.length() > 0) {

                                    String resultatVEnv = System.getenv(variableEnv);
                                    if (resultatVEnv != null) {
                                        if (resultatVEnv.length() > 0) {
                                            logger.info("Conversion noSerie : " + serialNumber + " ==> " + resultatVEnv);

                                            serialNumber = resultatVEnv;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.info("Impossible de récupérer les variables d'environnement du système");
                        }

                        // Set only after substitution, so later reads in the same process keep
                        // this serial number; the substitution itself still runs on every read.
                        serialNumberInitialized = true;
                        logger.info("Numéro de série communication : " + serialNumber);

                        // 3. Lecture du timeout
                        // ////////////////////////////////////////
                        timeout = Integer.parseInt(racine.getChild("timeout").getValue());

                        // 4. Lecture port
                        // ////////////////////////////////////////
                        portServeur = Integer.parseInt(racine.getChild("port").getValue());

                        // 5. Lecture port XML-RPC
                        portServeurXmlRPC = 8090;
                        // The timeout and port elements just above are mandatory: a missing one
                        // throws and ends the process. portXmlrpc is optional and falls back to
                        // 8090.
                        if (racine.getChild("portXmlrpc") != null) {
                            try {
                                portServeurXmlRPC = Integer.parseInt(racine.getChild("portXmlrpc").getValue());
                            } catch (Exception e) {
                                portServeurXmlRPC = 8090;
                            }
                        }

                        // 6. Lecture adresse serveur
                        // ////////////////////////////////////////
                        this.adresseIP = "";
                        // The IP is reset before each read, so a previous value never lingers. The
                        // hostname is taken only when no ipadress is given, and it is not cleared
                        // otherwise.
                        if (racine.getChild("ipadress") != null) {
                            this.adresseIP = racine.getChild("ipadress").getValue();
                        }

                        if ((this.adresseIP.length() == 0) && (racine.getChild("hostname") != null)) {
                            this.hostname = racine.getChild("hostname").getValue();
                        }

                        // 6-2. Lecture du parametre killGalss
                        allowKillingGalss = false;
                        // Only the value ON, in any case, enables killing GALSS; any other value
                        // or a missing element leaves it false.
                        try {
                            if (racine.getChild("killGalss") != null) {
                                if (racine.getChild("killGalss").getValue().equalsIgnoreCase("ON")) {
                                    allowKillingGalss = true;
                                    logger.info("Kill Galss on error : ON");
                                }
                            }
                        } catch (Exception e) {
                        }
                        ;

                        // 6-3. Lecture du mode ECF
                        this.modeECF = 0;
                        // ECF mode becomes 2 only when the element reads ON; otherwise it stays 0.
                        try {
                            if (racine.getChild("modeECF") != null) {
                                if (racine.getChild("modeECF").getValue().equalsIgnoreCase("ON")) {
                                    this.modeECF = 2;
                                }
                            }
                        } catch (Exception e) {
                        }
                        ;

                        // 6-4. Lecture de l'adresse du module EVP
                        try {
                            // The default evpUrl is replaced only by a non-empty EVP/url value.
                            if (racine.getChild("EVP") != null) {
                                if ( racine.getChild("EVP").getChild("url") != null ) {
                                	String urlTrouvee = racine.getChild("EVP").getChild("url").getValue();
                                	if ( urlTrouvee.length() > 0 ) {
                                        evpUrl = racine.getChild("EVP").getChild("url").getValue();
                                	}
                                }
                            }
                        } catch (Exception e) {
                        	logger.info("Impossible de récupérer l'adresse du module EVP - Utilisation de l'adresse par défaut : " + evpUrl);
                        }

                        // 6-x. Lecture du parametre proxy
                        try {
                            if (racine.getChild("proxy") != null) {
                                if (racine.getChild("proxy").getChild("host") != null) {
                                    if (racine.getChild("proxy").getChild("host").getValue().length() > 0) {
                                        this.proxyHost = racine.getChild("proxy").getChild("host").getValue();
                                        if (this.proxyHost.length() > 0) {
                                            logger.info("Proxy host : " + this.proxyHost);
                                            // These are JVM-wide system properties, so every URL
                                            // connection opened later in the process, including
                                            // the network configuration fetch, goes through the
                                            // proxy.
                                            System.setProperty("http.proxyHost", this.proxyHost);
                                            System.setProperty("http.nonProxyHosts", this.nonProxyHosts);
                                        }
                                    }
                                }

                                if (racine.getChild("proxy").getChild("port") != null) {
                                    if (racine.getChild("proxy").getChild("port").getValue().length() > 0) {
                                        // A non-numeric port throws into the catch below after the
                                        // host properties have already been set, so the proxy host
                                        // applies without a port.
                                        this.proxyPort = Integer.parseInt(racine.getChild("proxy").getChild("port").getValue());
                                        if (this.proxyPort > 0) {
                                            logger.info("Proxy port : " + this.proxyPort);
                                            System.setProperty("http.proxyPort", String.valueOf(this.proxyPort));
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            logger.info("Impossible de récupérer les infos de proxy !");
                        }

                        // 7. Lecture du cryptage
                        this.cryptage = false;
                        // Encryption is turned on only when the encryption element reads ON;
                        // otherwise it stays off.
                        try {
                            if (racine.getChild("encryption") != null) {
                                if (racine.getChild("encryption").getValue().equalsIgnoreCase("ON")) {
                                    this.cryptage = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                        ;

                        // 8. Lecture de l'activation de la configuration réseau
                        this.networkConfiguration = false;
                        // The remote configuration fetch is turned on only when
                        // networkConfiguration reads ON.
                        try {
                            if (racine.getChild("networkConfiguration") != null) {
                                if (racine.getChild("networkConfiguration").getValue().equalsIgnoreCase("ON")) {
                                    this.networkConfiguration = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                        ;


                        // 9. Lecture mode de communication avec les lecteurs
                        this.modeLecteur = 0;
                        try {
                            if (racine.getChild("modeLecteur") != null) {
                                // A non-numeric value throws before the assignment, so the mode
                                // keeps the 0 set just above.
                                this.modeLecteur = Integer.parseInt(racine.getChild("modeLecteur").getValue());
                            }
                        } catch (Exception e) {
                        }
                        ;

                        // 10. Lecture affichage de la ProgressBar
                        if (racine.getChild("showPbar") != null
                                && racine.getChild("showPbar").getValue().equalsIgnoreCase("ON")) {
                            // The progress bar shows only for ON; a missing element or any other
                            // value hides it.
                            this.showPbar = true;
                        } else {
                            this.showPbar = false;
                        }
                    }
                }

                // /////////////////////////////////
                // Lecture paramètres pour démarrer
                // le serveur WEB integré
                // /////////////////////////////////
                noeud = racine.getChild("webserver");
                // Read whether or not the startup element was present. A webserver element without
                // a startup child throws and ends the process, and port is required when startup
                // is ON.
                if ((noeud != null) && (noeud.getChild("startup").getValue().equalsIgnoreCase("ON"))) {
                    this.webServer_startup = true;
                    this.webServerPort = Integer.parseInt(noeud.getChild("port").getValue());
                }

                // /////////////////////////////////
                // Lecture paramètres pour démarrer
                // le service WEB (XML-RPC)
                // /////////////////////////////////
                noeud = racine.getChild("webservice");
                // Works the same way as the web server block, but sets the XML-RPC service flag
                // and webServicePort.
                if ((noeud != null) && (noeud.getChild("startup").getValue().equalsIgnoreCase("ON"))) {
                    this.webService_startup = true;
                    this.webServicePort = Integer.parseInt(noeud.getChild("port").getValue());
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d\'accès au lecteur Sesam-vitale.\n"
                        + "Le fichier de configuration est illisible !\n" + "Message système : " + e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);

                System.exit(0);
            }

        } else // Pas de fichier de configuration trouvé => on démarre avec la configuration par défaut
        {
            try {
                logger.info("Utilisation de la configuration par défaut...");

                // -----------------------------------
                serialNumber = InetAddress.getLocalHost().toString();

                // The serial number here is the local host's "name/address" text; a failure of
                // getLocalHost throws into the catch, which ends the process.
                if (serialNumber.length() == 0) // Impossible de récuperer le numéro de série
                // le programme ne peut pas démarrer
                {
                    JOptionPane.showMessageDialog(null, "Impossible d'attribuer un numéro de série automatiquement !\n" + "Vous devez spécifier ce numéro manuellement.", "ERREUR", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                logger.info("Numéro de série communication : " + serialNumber);

                // Timeout par défaut
                timeout = 5000;

                // Ports par défaut
                portServeur = 6001;
                portServeurXmlRPC = 8090;

                // Adresse IP serveur par défaut
                this.adresseIP = "127.0.0.1";
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Impossible de démarrer le programme d\'accès au lecteur Sesam-vitale.\n"
                        + "Impossible de charger la configuration !\n" + "Message système : " + e.getMessage(), "ERREUR", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
    }

    /**
     * Turns a signed byte into 0..255 by adding 256 to negative values: -64 gives 192, and 10
     * stays 10.
     */
    public int Byte_Val(byte Octet) {
        int Calcul = 0;
        Calcul = Octet;

        if (Calcul < 0) {
            Calcul = Calcul + 256;
        }

        return Calcul;
    }
}
