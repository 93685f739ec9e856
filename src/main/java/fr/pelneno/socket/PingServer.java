package fr.pelneno.socket;

import fr.pelneno.jfse.serveur.ExchangeMessage;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Envoi périodique d'un message PING au serveur.
 * Statut : 0 = arrêt, 1 = envoi toutes les 'intervalle' ms, 2 = attente sans envoi
 */
public class PingServer extends Thread {

    static Logger logger = Logger.getLogger(PingServer.class);

    private int statut;
    private long intervalle;
    private ObjectOutputStream fluxOut;

    public PingServer(int statut, long intervalle, ObjectOutputStream fluxOut, ObjectInputStream fluxIn, Socket sock) {
        this.statut = statut;
        this.intervalle = intervalle;
        this.fluxOut = fluxOut;
        setDaemon(true);
        start();
    }

    public synchronized void setStatut(int statut) {
        this.statut = statut;
        notifyAll();
    }

    @Override
    public synchronized void run() {
        try {
            while (statut != 0) {
                if (statut == 1 && fluxOut != null) {
                    ExchangeMessage ping = new ExchangeMessage();
                    ping.setNomFonction("PING");
                    synchronized (fluxOut) {
                        fluxOut.writeObject(ping);
                        fluxOut.flush();
                    }
                }
                wait(intervalle);
            }
        } catch (Exception e) {
            logger.info("Arrêt du PING serveur : " + e.getMessage());
        }
    }
}
