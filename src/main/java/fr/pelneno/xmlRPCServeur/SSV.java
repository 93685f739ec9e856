package fr.pelneno.xmlRPCServeur;

import fr.pelneno.SesamVitale;
import fr.pelneno.StreamSV;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * Service XML-RPC "SSV" : accès au lecteur SESAM-Vitale.
 * Chaque appel ouvre une session, lit le lecteur et ferme la session ;
 * la réponse contient erreurApi et buffer (données en Base64).
 */
public class SSV {

    public Map<String, Object> ssvLireConfiguration() {
        SesamVitale sv = new SesamVitale();
        try {
            return reponse(sv.ssvLireConfiguration());
        } finally {
            sv.close();
        }
    }

    public Map<String, Object> ssvLireDateHeure(String ressource) {
        SesamVitale sv = new SesamVitale();
        try {
            return reponse(sv.ssvLireDateHeure(ressource));
        } finally {
            sv.close();
        }
    }

    private Map<String, Object> reponse(StreamSV resultat) {
        Map<String, Object> reponse = new HashMap<String, Object>();
        reponse.put("erreurApi", resultat.getError());
        reponse.put("buffer", new Base64().encode(resultat.getData()));
        return reponse;
    }
}
