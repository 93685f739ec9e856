/*
 * Runs the daemon side of the socket link: the constructor connects through the base class,
 * registers itself on the DemonMain and then blocks in run() until shutdown. Incoming
 * ExchangeMessage objects are read in a loop; PING messages are skipped and every other one is
 * handed as XML to a new TraitementSV along with this connection. A PingServer shares the same
 * streams and socket, and status changes are pushed to the DemonFrame.
 */
package fr.pelneno.socket;

import fr.pelneno.DemonMain;
import fr.pelneno.SesamVitale;
import fr.pelneno.TraitementSV;
import fr.pelneno.crypto.RSA;
import fr.pelneno.gui.visualEditor.DemonFrame;
import fr.pelneno.gui.visualEditor.FRM_ProgressBar;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ConnexionSocket_Demon extends ConnexionSocket {

	
	
	// Pour debug
	static Logger logger = Logger.getLogger(ConnexionSocket_Demon.class);
	// ===============Composants===========================
	private SesamVitale sv = null;
	public DemonMain monDemon = null;
	public DemonFrame demonFrame = null;
	public FRM_ProgressBar progressBarFrame = null;
	public boolean showPbar = false;
	public PingServer pingServer;

	public ConnexionSocket_Demon(InetAddress ip, int port, SesamVitale sv,
			DemonMain monDemon, DemonFrame demonFrame, FRM_ProgressBar progressBarFrame, boolean cryptage, boolean showPbar, int modeECF) {
		super(ip, port, cryptage);
		this.sv = sv;
		this.monDemon = monDemon;
		this.demonFrame = demonFrame;
		this.monDemon.sckDemon = this;
		this.progressBarFrame = progressBarFrame;
		this.showPbar = showPbar;
		this.modeECF = modeECF;
		// The receive loop runs on the constructing thread, so the constructor only returns once
		// shutdown is set; the fields the loop uses are assigned just above.
		this.run();

	}
	
	
	
	public void setRSAPublicKey(byte[] key) {
		Base64 b64 = new Base64();
		this.rsaPublicKey = key;
		if (this.cryptage) {
			RSA rsa = new RSA();
			rsa.setPublicKey(key);
			// This encrypted, Base64-encoded key is what lets sendCommand start encrypting
			// buffers.
			this.cryptedBlowfishKey = b64.encode(rsa.crypt(this.blowfishKey));
		}
	}
	

	public void run() {
			
			this.pingServer = new PingServer(2, 5000L, this.fluxOut, this.fluxIn, this.sock);
			// -- LOOP --//
			while (!super.getShutdown()) {
				// Each call returns after a timeout with the streams rebuilt, or after setting
				// shutdown, so this loop keeps reading until shutdown.
				this.GetDatafromSocket();
			}
			this.pingServer.setStatut(0);
			this.demonFrame.setStatut(1);
		}
		

	private void GetDatafromSocket() {
		try {
			while (!super.getShutdown()) {
				this.demonFrame.setStatut(2);
				ExchangeMessage message = (ExchangeMessage) this.fluxIn
						.readObject();
				if (message != null) {
					if (!message.getNomFonction().equalsIgnoreCase("PING")) {
						this.demonFrame
								.setStatut(3);
						new TraitementSV(message.toXML(), this, this.sv, this.modeECF, 0L, "");
						// After the first non-PING message in mode 2, the connection moves to mode
						// 1 and the ping server to status 1.
						if (this.modeECF == 2) {
							// On passe en mode ping normal
							this.modeECF = 1;
							this.pingServer.setStatut(1);
						}
					}
				}
				else {
					// A null object read ends the connection.
					super.setShutdown(true);
					this.sock.close();
				}
			}
		} catch (SocketTimeoutException timeoutE) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String monHeure = sdf.format(new Date());
			// ERROR
			logger.info("Erreur - TimeOutException - " + monHeure + " : " + timeoutE.getMessage());
			try {
				this.fluxIn.close();
				this.fluxOut.close();
				// Streams are rebuilt on the same socket; if that throws, the connection shuts
				// down.
				this.fluxOut = new ObjectOutputStream(this.sock.getOutputStream());
				this.fluxIn = new ObjectInputStream(this.sock.getInputStream());
			} catch (Exception e) {
				super.setShutdown(true);
			}
		} catch (InterruptedIOException e) {
			// ERROR
			logger.error("Erreur - InterruptedIOException ", e);
			// SocketTimeoutException is a subclass of InterruptedIOException and is caught above,
			// so only other interruptions reach here.
			super.setShutdown(true);

		} catch (Exception e) {
			// ERROR
			if (e.getMessage() != null) {
				logger.error("Erreur : ",e);
			}
			super.setShutdown(true);
		}
	}
}
