/*
 * Serves files from the htdocs directory over HTTP. The constructor binds a com.sun HttpServer on
 * the given port and registers this object for every path. handle maps each request's URI path
 * onto a canonical file under htdocs and sends its bytes. Only GET is served: other methods get
 * 405, and a path that is not a regular file or that resolves outside htdocs gets 404.
 */
package fr.pelneno.webServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fr.pelneno.DemonMain;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Serveur WEB intégré : sert en HTTP GET les fichiers du dossier ./htdocs
 * (dont daemonId.js, généré par DemonMain)
 */
public class ListeningThread_WS implements HttpHandler {

    static Logger logger = Logger.getLogger(ListeningThread_WS.class);

    /**
     * The path is relative, so htdocs is looked up in the process working directory at each
     * request.
     */
    private File htdocs = new File("htdocs");

    /**
     * Démarre le serveur WEB sur le port indiqué
     */
    public ListeningThread_WS(int port, DemonMain demonMain, boolean readFromPD, boolean saveIntoPD) {
        // If the port cannot be bound, the error is only logged and the object is still
        // constructed, with nothing listening.
        try {
            HttpServer serveur = HttpServer.create(new InetSocketAddress(port), 0);
            // The "/" context matches every request path, so every URI reaches handle.
            serveur.createContext("/", this);
            serveur.start();
            logger.info("Serveur WEB actif sur le port " + port);
        } catch (IOException e) {
            logger.error("Impossible de démarrer le serveur WEB sur le port " + port, e);
        }
    }

    public void handle(HttpExchange echange) throws IOException {
        try {
            if (!echange.getRequestMethod().equals("GET")) {
                echange.sendResponseHeaders(405, -1);
                return;
            }
            // Both the root and the target are made canonical, which resolves ".." segments and
            // symlinks before the containment check. For example, "/../pom.xml" becomes the
            // pom.xml beside htdocs, which fails startsWith.
            File racine = htdocs.getCanonicalFile();
            File fichier = new File(racine, echange.getRequestURI().getPath()).getCanonicalFile();
            // Path.startsWith compares whole name components, so a sibling directory such as
            // "htdocs2" does not count as inside "htdocs".
            if (!fichier.isFile() || !fichier.toPath().startsWith(racine.toPath())) {
                logger.info("Fichier non trouvé : " + echange.getRequestURI());
                echange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(fichier.getName());
            if (type != null) {
                echange.getResponseHeaders().set("Content-Type", type);
            }
            byte[] contenu = Files.readAllBytes(fichier.toPath());
            // The file is read fully into memory first, so its exact length can be sent as the
            // response length.
            echange.sendResponseHeaders(200, contenu.length);
            OutputStream out = echange.getResponseBody();
            out.write(contenu);
            out.close();
        } finally {
            // Closing in finally ends the exchange on the 405, 404 and exception paths as well.
            echange.close();
        }
    }
}
