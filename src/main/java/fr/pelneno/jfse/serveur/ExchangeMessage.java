package fr.pelneno.jfse.serveur;

import java.io.Serializable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Message échangé avec le serveur sur la socket (commande et réponse)
 */
public class ExchangeMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nomFonction = "";
    private String[] arguments = new String[0];
    private String buffer = "";
    private int erreurApi = 0;
    private int erreurglobale = 0;

    public String getNomFonction() {
        return nomFonction;
    }

    public void setNomFonction(String nomFonction) {
        this.nomFonction = nomFonction;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    public String getBuffer() {
        return buffer;
    }

    public void setBuffer(String buffer) {
        this.buffer = buffer;
    }

    public int getErreurApi() {
        return erreurApi;
    }

    public void setErreurApi(int erreurApi) {
        this.erreurApi = erreurApi;
    }

    public int getErreurglobale() {
        return erreurglobale;
    }

    public void setErreurglobale(int erreurglobale) {
        this.erreurglobale = erreurglobale;
    }

    /**
     * Forme XML du message, lue par TraitementSV :
     * &lt;message&gt;&lt;nomFonction/&gt;&lt;arguments&gt;&lt;argument/&gt;...&lt;/arguments&gt;&lt;buffer/&gt;&lt;erreurApi/&gt;&lt;erreurglobale/&gt;&lt;/message&gt;
     */
    public String toXML() {
        Element racine = new Element("message");
        racine.addContent(new Element("nomFonction").setText(nomFonction));
        Element args = new Element("arguments");
        for (int i = 0; arguments != null && i < arguments.length; i++) {
            args.addContent(new Element("argument").setText(arguments[i]));
        }
        racine.addContent(args);
        racine.addContent(new Element("buffer").setText(buffer));
        racine.addContent(new Element("erreurApi").setText(String.valueOf(erreurApi)));
        racine.addContent(new Element("erreurglobale").setText(String.valueOf(erreurglobale)));
        return new XMLOutputter().outputString(new Document(racine));
    }
}
