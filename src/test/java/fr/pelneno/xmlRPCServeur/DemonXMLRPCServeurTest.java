/*
 * Tests the XML-RPC services of DemonXMLRPCServeur through an Apache XML-RPC client, along with
 * the built-in web server and the signing client. The service is started once for the class on a
 * free port, and each test calls services by name through appeler. executeSparam and EVP.main
 * report their result only in the log, so a log4j appender on the EVP logger collects the trace
 * and codeEVP waits for the logged error code. Tests that change user.home, os.name or
 * DemonMain.evpUrl restore the original values in finally.
 */
package fr.pelneno.xmlRPCServeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import fr.pelneno.DemonMain;
import fr.pelneno.Galss;
import fr.pelneno.stubs.ServeurSignature;
import fr.pelneno.webServer.ListeningThread_WS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DemonXMLRPCServeurTest {

    /**
     * The client is shared by all tests and configured once in demarrerServeur.
     */
    private static XmlRpcClient client;
    private static int portService;
    /**
     * Fresh for each test: the appender writes EVP messages, one per line, into this buffer.
     */
    private final StringWriter log = new StringWriter();
    private final Appender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @BeforeClass
    public static void demarrerServeur() throws Exception {
        portService = portLibre();
        // The service listens on a port the OS has just reported as free, and the client reaches
        // it on loopback at path /xmlrpc.
        new DemonXMLRPCServeur(portService, new DemonMain(), false, false);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL("http://127.0.0.1:" + portService + "/xmlrpc"));
        client = new XmlRpcClient();
        client.setConfig(config);
    }

    @Before
    public void capturerLogEVP() {
        // The appender is attached before each test and detached after it, so only the current
        // test's EVP trace lands in log.
        Logger.getLogger(EVP.class).addAppender(appender);
    }

    @After
    public void libererLogEVP() {
        Logger.getLogger(EVP.class).removeAppender(appender);
    }

    @Test
    public void serveurWebSertHtdocs() throws Exception {
        File htdocs = new File("htdocs"), js = new File(htdocs, "daemonId.js");
        // mkdir returns false when htdocs already exists, and only a directory created here is
        // removed afterwards.
        boolean creeIci = htdocs.mkdir();
        try {
            Files.write(js.toPath(), "function getDaemonVersion() {return \"2.29\";}".getBytes());
            int port = portLibre();
            new ListeningThread_WS(port, new DemonMain(), false, false);
            String reponse = get(port, "/daemonId.js");
            // The raw response must start with status 200 and end with the file's content.
            assertTrue(reponse, reponse.startsWith("HTTP/1.1 200") && reponse.endsWith("{return \"2.29\";}"));
            for (String chemin : new String[] { "/absent.js", "/../pom.xml" })
                assertTrue(chemin, get(port, chemin).startsWith("HTTP/1.1 404"));
        } finally {
            js.delete();
            if (creeIci) htdocs.delete();
        }
    }

    @Test
    public void ssvLitLeLecteurDuCanalConfigure() throws Exception {
        // Port 3 is where the test reader answers and port 4 has none. Both SSV calls must
        // therefore report erreurApi 0 for index 3 and a non-zero code for index 4.
        for (int index : new int[] { 3, 4 }) {
            Galss.ecrire(index);
            for (Object o : new Object[] { appeler("SSV.ssvLireConfiguration"), appeler("SSV.ssvLireDateHeure", "Log_SV") }) {
                Map<?, ?> r = (Map<?, ?>) o;
                assertEquals("Index=" + index + " " + r, index == 3, Integer.valueOf(0).equals(r.get("erreurApi")));
                if (index == 3)
                    assertTrue(Base64.getDecoder().decode((String) r.get("buffer")).length > 0);
            }
        }
        // Service joignable depuis cette machine seulement, et sans les extensions (nil, objets sérialisés)
        for (NetworkInterface carte : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress adresse : Collections.list(carte.getInetAddresses()))
                if (!adresse.isLoopbackAddress())
                    try (Socket s = new Socket(adresse, portService)) {
                        // Reaching this line means a connection succeeded on a non-loopback
                        // address; the service must be bound to loopback only.
                        fail("service joignable sur " + adresse);
                    } catch (IOException e) {
                    }
        // cloneMe copies the shared configuration so that enabling extensions affects only this
        // call. The client may then send nil, and the server must answer with a fault.
        XmlRpcClientConfigImpl extensions = ((XmlRpcClientConfigImpl) client.getClientConfig()).cloneMe();
        extensions.setEnabledForExtensions(true);
        try {
            client.execute(extensions, "UTIL.createSpotFile", new Object[] { null });
            fail("valeur nil acceptée");
        } catch (XmlRpcException e) {
        }
    }

    @Test
    public void createSpotFileEcritSpotInf() throws Exception {
        // user.home is redirected so that spot.inf is written under a temporary home and removed
        // with it.
        Path home = Files.createTempDirectory("home");
        String homeOrigine = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertEquals(0, appeler("UTIL.createSpotFile", b64("<EVP><LASTNAME>Nom</LASTNAME><FIRSTNAME>Prenom</FIRSTNAME>"
                    + "<PROFESSIONALNUMBER>123456789</PROFESSIONALNUMBER><SPECIALTY>01</SPECIALTY><PHONENUMBER>0102</PHONENUMBER>"
                    + "<EMAILADDRESS>a@b.fr</EMAILADDRESS><SOFTWARE>Logiciel</SOFTWARE></EVP>")));
            String ligne = new String(Files.readAllBytes(home.resolve("Library/Application Support/ClmLive/spot.inf")));
            // Fields follow a date and time stamp, separated by ';'. The empty field between the
            // e-mail and the software name has no element in the document sent.
            assertTrue(ligne, ligne.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d;Nom;Prenom;123456789;01;0102;a@b.fr;;Logiciel\n"));
            // Incomplete documents give distinct non-zero codes: 3 with only a professional
            // number, 4 with only a software name, and 6 for XML that does not parse.
            assertEquals(3, appeler("UTIL.createSpotFile", b64("<EVP><PROFESSIONALNUMBER>1</PROFESSIONALNUMBER></EVP>")));
            assertEquals(4, appeler("UTIL.createSpotFile", b64("<EVP><SOFTWARE>Logiciel</SOFTWARE></EVP>")));
            assertEquals(6, appeler("UTIL.createSpotFile", b64("<EVP><SOFTWARE>")));
        } finally {
            System.setProperty("user.home", homeOrigine);
            supprimer(home);
        }
    }

    @Test
    public void evpRefuseLinux() throws Exception {
        // Run under the test machine's own OS name, EVP.main logs code 2.
        EVP.main(new String[0]);
        assertEquals("2", codeEVP());
    }

    @Test
    public void evpMacTelechargeVerifieEtLanceSparam() throws Exception {
        Path site = Files.createTempDirectory("evp"), home = Files.createTempDirectory("home");
        Map<String, Integer> requetes = new ConcurrentHashMap<>();
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves files from the site directory and counts requests per file name, so the test can
        // tell whether the zip was downloaded again.
        serveur.createContext("/", e -> {
            Path fichier = site.resolve(e.getRequestURI().getPath().substring(1));
            requetes.merge(fichier.getFileName().toString(), 1, Integer::sum);
            byte[] contenu = Files.readAllBytes(fichier);
            e.sendResponseHeaders(200, contenu.length);
            e.getResponseBody().write(contenu);
            e.close();
        });
        serveur.start();
        String os = System.getProperty("os.name"), homeOrigine = System.getProperty("user.home"), url = DemonMain.evpUrl;
        try {
            publierSparam(site, true);
            // Setting os.name to macOS, using a temporary home and pointing evpUrl at the local
            // server lets the Mac download path run here.
            System.setProperty("os.name", "Mac OS X");
            System.setProperty("user.home", home.toString());
            DemonMain.evpUrl = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
            Path lance = home.resolve("Applications/Avi/Sparam/lance.txt");

            // executeSparam returns true once the task has started; codeEVP then waits for the
            // task's logged result.
            assertEquals(true, appeler("UTIL.executeSparam"));
            assertEquals("0", codeEVP());
            // sparam.sh writes lance.txt into the directory passed as its first argument, which
            // proves the script ran there. Deleting the file lets the next run be detected.
            assertTrue("sparam.sh lancé", Files.deleteIfExists(lance));
            assertFalse("sparam.sh modifiable par tous", Files.getPosixFilePermissions(lance.resolveSibling("sparam.sh"))
                    .contains(PosixFilePermission.OTHERS_WRITE));
            // With sparam.sh already installed, a second run must launch it again without another
            // request for the zip.
            int telechargements = requetes.get("sparam-mac.zip");
            appeler("UTIL.executeSparam");
            assertEquals("0", codeEVP());
            assertTrue("sparam.sh relancé", Files.exists(lance));
            assertEquals("zip non retéléchargé", telechargements, (int) requetes.get("sparam-mac.zip"));

            // A version file whose md5 differs from the zip's, used with a fresh home, gives code
            // 4 and no launch.
            Files.write(site.resolve("sparam-version.xml"), "<sparam><mac version=\"1\" md5=\"0\"/></sparam>".getBytes());
            System.setProperty("user.home", home.resolve("neuf").toString());
            appeler("UTIL.executeSparam");
            assertEquals("4", codeEVP());
            assertFalse(Files.exists(home.resolve("neuf/Applications/Avi/Sparam/lance.txt")));

            // A zip without sparam.sh, installed into another fresh home, gives code 7.
            publierSparam(site, false);
            System.setProperty("user.home", home.resolve("sansScript").toString());
            appeler("UTIL.executeSparam");
            assertEquals("sparam.sh absent du zip", "7", codeEVP());
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("user.home", homeOrigine);
            DemonMain.evpUrl = url;
            serveur.stop(0);
            supprimer(site);
            supprimer(home);
        }
    }

    @Test
    public void clientFaitSignerLeMessage() throws Exception {
        // Starts the signature server from the stubs package. The client then writes its signed
        // result to testPDFSign.txt in the working directory.
        ServeurSignature.main(new String[0]);
        File sortie = new File("testPDFSign.txt");
        try {
            DemonXMLRPCClient.main(new String[0]);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to find the Signature
            // element by the XML-DSig namespace.
            dbf.setNamespaceAware(true);
            org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(sortie);
            assertEquals("11111111111111111111111111", doc.getElementsByTagName("HASH").item(0).getTextContent());
            org.w3c.dom.Node noeud = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(new DOMStructure(noeud));
            // The public key is taken from the signature's own KeyValue, so validate checks the
            // signed content against that key.
            PublicKey cle = ((KeyValue) signature.getKeyInfo().getContent().get(0)).getPublicKey();
            assertTrue(signature.validate(new DOMValidateContext(cle, noeud)));
        } finally {
            sortie.delete();
        }
    }

    /** Publie sur le site un sparam-mac.zip (avec ou sans sparam.sh) et son sparam-version.xml */
    private static void publierSparam(Path site, boolean avecScript) throws Exception {
        // The zip is built in memory so that the same bytes are both published and hashed.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            if (avecScript) {
                z.putNextEntry(new ZipEntry("sparam.sh"));
                z.write("#!/bin/sh\necho lance > \"$1/lance.txt\"\n".getBytes());
            }
            z.putNextEntry(new ZipEntry("remplissage.bin"));
            byte[] remplissage = new byte[2000];
            // A fixed seed makes the 2000 filler bytes, and therefore the zip and its MD5,
            // identical on every run.
            new Random(1).nextBytes(remplissage);
            z.write(remplissage);
        }
        Files.write(site.resolve("sparam-mac.zip"), zip.toByteArray());
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
        // starting with a zero byte still gives 32 hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
        Files.write(site.resolve("sparam-version.xml"), ("<sparam><mac version=\"1\" md5=\"" + md5 + "\"/></sparam>").getBytes());
    }

    /** Attend la fin de la tâche EVP et rend son code erreur */
    private String codeEVP() throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds until a code line appears; otherwise the test
        // fails and shows the whole log.
        for (long fin = System.currentTimeMillis() + 10000; !log.toString().contains("CODE ERREUR : "); Thread.sleep(50))
            assertTrue("Pas de code EVP dans le log :\n" + log, System.currentTimeMillis() < fin);
        String trace = log.toString();
        // Emptying the buffer means the next call sees only lines logged after this one.
        log.getBuffer().setLength(0);
        // The greedy (?s).* makes the result the digits of the last CODE ERREUR line. For example,
        // "...CODE ERREUR : 0\n...CODE ERREUR : 4\n" gives "4".
        return trace.replaceAll("(?s).*CODE ERREUR : (\\d+).*", "$1");
    }

    private static Object appeler(String methode, Object... params) throws Exception {
        return client.execute(methode, params);
    }

    private static String b64(String xml) {
        return Base64.getEncoder().encodeToString(xml.getBytes());
    }

    private static String get(int port, String chemin) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // HTTP/1.0 makes the server close the connection after the response, so readAllBytes
            // returns at end of stream.
            s.getOutputStream().write(("GET " + chemin + " HTTP/1.0\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes());
        }
    }

    private static int portLibre() throws IOException {
        // Port 0 makes the OS pick a free port. The socket is closed before returning so that the
        // caller can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void supprimer(Path dossier) throws IOException {
        try (Stream<Path> arbre = Files.walk(dossier)) {
            // Reverse path order puts every entry before its parent directory, so each directory
            // is already empty when it is deleted.
            arbre.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
