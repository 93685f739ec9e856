package fr.pelneno.stubs;

import fr.pelneno.crypto.Blowfish;
import fr.pelneno.crypto.RSA;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * REMPLAÇANT (stand-in) du serveur jFSE, qui pilote le démon à distance et dont le programme ne contient rien.
 * Il attend la connexion du démon, lui envoie les commandes de la ligne de commande dans l'ordre,
 * affiche chaque réponse (en décryptant le buffer quand il porte une clé) puis ferme la connexion.
 *
 * Usage : ServeurJFSE port [--rsa] commande[:argument] ...
 * --rsa envoie d'abord la clé publique RSA du serveur (setRSAPublicKey).
 * Exemple : ServeurJFSE 6001 --rsa ssvLireConfiguration ssvLireDateHeure:Log_SV
 */
public class ServeurJFSE {

    private ServerSocket serveur;
    private Socket sock;
    private ObjectOutputStream fluxOut;
    private ObjectInputStream fluxIn;
    private KeyPair clesRSA = null;
    private SecretKeySpec cleBlowfish = null;
    private Base64 b64 = new Base64();

    public ServeurJFSE(int port) throws Exception {
        this.serveur = new ServerSocket(port);
    }

    public int getPort() {
        return this.serveur.getLocalPort();
    }

    public void accepter() throws Exception {
        this.sock = this.serveur.accept();
        this.fluxOut = new ObjectOutputStream(this.sock.getOutputStream());
        this.fluxOut.flush();
        this.fluxIn = new ObjectInputStream(this.sock.getInputStream());
    }

    /**
     * Envoie une commande ("nom:argument" ou "--rsa") et attend sa réponse, PING ignorés
     * @return réponse du démon, telle que reçue
     */
    public ExchangeMessage envoyer(String commande) throws Exception {
        ExchangeMessage message = new ExchangeMessage();
        if (commande.equals("--rsa")) {
            KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
            generateur.initialize(2048);
            this.clesRSA = generateur.generateKeyPair();
            message.setNomFonction("setRSAPublicKey");
            message.setBuffer(b64.encode(this.clesRSA.getPublic().getEncoded()));
        } else {
            String[] parties = commande.split(":");
            message.setNomFonction(parties[0]);
            String[] arguments = new String[parties.length - 1];
            System.arraycopy(parties, 1, arguments, 0, arguments.length);
            message.setArguments(arguments);
        }
        this.fluxOut.writeObject(message);
        this.fluxOut.flush();

        ExchangeMessage reponse;
        do {
            reponse = (ExchangeMessage) this.fluxIn.readObject();
        } while (reponse.getNomFonction().equalsIgnoreCase("PING"));
        return reponse;
    }

    /**
     * Buffer crypté : &lt;buffer key="clé Blowfish cryptée RSA, ou ***"&gt;données Blowfish en Base64&lt;/buffer&gt;
     */
    public String decrypter(String buffer) throws Exception {
        if (!buffer.startsWith("<buffer key=\"")) {
            return buffer;
        }
        int finCle = buffer.indexOf("\">");
        String cle = buffer.substring("<buffer key=\"".length(), finCle);
        String donnees = buffer.substring(finCle + 2, buffer.lastIndexOf("</buffer>"));
        if (!cle.equals("***")) {
            Cipher rsa = Cipher.getInstance(RSA.ALGORITHME);
            rsa.init(Cipher.DECRYPT_MODE, this.clesRSA.getPrivate());
            this.cleBlowfish = new SecretKeySpec(rsa.doFinal(b64.decode(cle)), "Blowfish");
        }
        Cipher blowfish = Cipher.getInstance(Blowfish.ALGORITHME);
        blowfish.init(Cipher.DECRYPT_MODE, this.cleBlowfish);
        return new String(blowfish.doFinal(b64.decode(donnees)), StandardCharsets.UTF_8);
    }

    public void fermer() throws Exception {
        this.sock.close();
        this.serveur.close();
    }

    public static void main(String[] args) throws Exception {
        ServeurJFSE serveur = new ServeurJFSE(Integer.parseInt(args[0]));
        System.out.println("Serveur jFSE (remplaçant) en attente du démon sur le port " + serveur.getPort());
        serveur.accepter();
        for (int i = 1; i < args.length; i++) {
            ExchangeMessage reponse = serveur.envoyer(args[i]);
            System.out.println("nomFonction=" + reponse.getNomFonction() + " erreurApi=" + reponse.getErreurApi()
                    + " erreurglobale=" + reponse.getErreurglobale() + " buffer=" + serveur.decrypter(reponse.getBuffer()));
        }
        serveur.fermer();
    }
}
