package fr.pelneno;

import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.socket.ConnexionSocket_Demon;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Exécution d'une commande reçue du serveur sur l'API SESAM-Vitale
 * et envoi de la réponse sur la connexion
 */
public class TraitementSV {

    static Logger logger = Logger.getLogger(TraitementSV.class);

    // Codes de erreurglobale
    public static final int ERREUR_FONCTION_INCONNUE = 1;
    public static final int ERREUR_TRAITEMENT = 2;

    /**
     * @param messageXML commande au format de ExchangeMessage.toXML()
     * @param connexion connexion sur laquelle la réponse est envoyée
     * @param sv session SESAM-Vitale
     * @param modeECF mode d'envoi de la réponse
     * @param delai non utilisé
     * @param trace non utilisé
     */
    public TraitementSV(String messageXML, ConnexionSocket_Demon connexion, SesamVitale sv, int modeECF, long delai, String trace) {
        ExchangeMessage reponse = new ExchangeMessage();
        boolean sendKey = false;
        if (connexion.showPbar) {
            connexion.progressBarFrame.setVisible(true);
        }
        try {
            SAXBuilder sxb = new SAXBuilder();
            sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element racine = sxb.build(new StringReader(messageXML)).getRootElement();
            String nomFonction = racine.getChildText("nomFonction");
            List<Element> arguments = racine.getChild("arguments").getChildren("argument");
            String buffer = racine.getChildText("buffer");
            Base64 b64 = new Base64();

            reponse.setNomFonction(nomFonction);
            logger.info("Traitement de la commande : " + nomFonction);
            StreamSV resultat = null;
            if ("ssvLireConfiguration".equals(nomFonction)) {
                resultat = sv.ssvLireConfiguration();
            } else if ("ssvLireDateHeure".equals(nomFonction)) {
                resultat = sv.ssvLireDateHeure(arguments.get(0).getText());
            } else if ("setRSAPublicKey".equals(nomFonction)) {
                connexion.setRSAPublicKey(b64.decode(buffer));
                sendKey = true;
            } else {
                logger.warn("Fonction inconnue : " + nomFonction);
                reponse.setErreurglobale(ERREUR_FONCTION_INCONNUE);
            }
            if (resultat != null) {
                reponse.setErreurApi(resultat.getError());
                reponse.setBuffer(b64.encode(resultat.getData()));
            }
        } catch (Exception e) {
            logger.error("Erreur lors du traitement de la commande", e);
            reponse.setErreurglobale(ERREUR_TRAITEMENT);
        } finally {
            if (connexion.showPbar) {
                connexion.progressBarFrame.setVisible(false);
            }
        }
        connexion.sendCommand(reponse, sendKey, modeECF);
    }
}
