/*
 * Opens a TCP connection, wraps it in Java object streams and sends ExchangeMessage objects,
 * optionally encrypting each message buffer with Blowfish. The constructor connects and, when
 * encryption is on, generates the Blowfish key; the RSA-encrypted copy of that key must then be
 * filled in before sendCommand encrypts anything. The shutdown flag marks a failed connection and
 * is the stop signal subclasses read.
 */
package fr.pelneno.socket;

import fr.pelneno.crypto.Blowfish;
import fr.pelneno.jfse.serveur.ExchangeMessage;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

abstract class ConnexionSocket {

	public InetAddress ipServ;
	public int portServ;
	public String debugVar;
	public SocketAddress sockAddr;
	public Socket sock;
	public ObjectOutputStream fluxOut;
	public ObjectInputStream fluxIn;
	public boolean shutdown;
	public Thread t;
	private Blowfish blowfish = null;
	public byte[] blowfishKey = null;
	public byte[] rsaPublicKey = null;
	public String cryptedBlowfishKey = "";
	public boolean cryptage = false;
	public int modeECF = 0;

	// == Waiting timer ==//
	public static final int SOCK_WAITING_TIME = 300000;
	public static final int SOCK_TESTING_TIME = 10000;

	static Logger logger = Logger.getLogger(ConnexionSocket.class);

	public ConnexionSocket(InetAddress ip, int port, boolean cryptage) {
		this.ipServ = ip;
		this.portServ = port;
		this.shutdown = false;
		this.cryptage = cryptage;
		// Etablissement connexion
		try {
			// -- Socket --//
			this.sockAddr = new InetSocketAddress(ip, port);
			// A failure here or in any later step jumps to the catch, which only sets shutdown, so
			// callers must check getShutdown() after construction.
			this.sock = new Socket(ip, port);
			// Reads block at most 300000 ms (five minutes) before throwing SocketTimeoutException.
			this.sock.setSoTimeout(SOCK_WAITING_TIME);
			this.sock.setKeepAlive(true);
			// -- StreamObject --//
			this.fluxOut = new ObjectOutputStream(this.sock.getOutputStream());
			this.fluxIn = new ObjectInputStream(this.sock.getInputStream());

			logger.info("Connexion socket [OK] : " + this.sock);
			//----- GENERATION CLEF CRYPTAGE ------//
			if (cryptage) {
				logger.info("Sécurisation Cryptage [ACTIF]");
				this.blowfish = new Blowfish();
				this.blowfish.generateKey();
				this.blowfishKey = this.blowfish.getSecretKeyInBytes();
				
			} else {
				logger.info("Sécurisation Cryptage [INACTIF]");
			}
		} catch (Exception e) { 
			this.shutdown = true;
			this.modeECF = 0;
		}

	}

	public void sendCommand(ExchangeMessage messageOut) {
		sendCommand(messageOut, false, this.modeECF);
	}

	public void sendCommand(ExchangeMessage messageOut, boolean sendKey, int modeECF) {
		try {
			// All four conditions are needed, so until the RSA-encrypted key exists the buffer
			// goes out in plain text; when they hold, the buffer of messageOut itself is replaced.
			if (this.cryptage && this.blowfishKey != null && this.rsaPublicKey != null && this.cryptedBlowfishKey.length() > 0) {
				Base64 b64 = new Base64();
				String originalBuffer = messageOut.getBuffer();
				byte[] cryptedBuffer = this.blowfish.crypt(originalBuffer);
					String newBuffer = "";
					if (sendKey) {
						newBuffer = "<buffer key=\"" + this.cryptedBlowfishKey
								+ "\">" + b64.encode(cryptedBuffer)
								+ "</buffer>";
					} else {
						// Only messages sent with sendKey carry the encrypted key; the others
						// carry this placeholder.
						newBuffer = "<buffer key=\"***\">"
								+ b64.encode(cryptedBuffer) + "</buffer>";
					}
					messageOut.setBuffer(newBuffer);
			}
			// Modes 0 et 2 : envoi d'une copie simple du message ; mode 1 : envoi du message tel quel
			if (modeECF == 0 || modeECF == 2) {
				// A fresh object makes ObjectOutputStream serialize the current fields instead of
				// writing a back-reference to an object it already sent.
				ExchangeMessage messageOutSimple = new ExchangeMessage();
				messageOutSimple.setArguments(messageOut.getArguments());
				messageOutSimple.setBuffer(messageOut.getBuffer());
				messageOutSimple.setErreurApi(messageOut.getErreurApi());
				messageOutSimple.setErreurglobale(messageOut.getErreurglobale());
				messageOutSimple.setNomFonction(messageOut.getNomFonction());
				this.fluxOut.writeObject(messageOutSimple);
				this.fluxOut.flush();
			} else if (modeECF == 1) {
				this.fluxOut.writeObject(messageOut);
				this.fluxOut.flush();
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller is not told the message was not
			// sent.
			e.printStackTrace();
		}
	}

	
	public boolean getShutdown() {
		return this.shutdown;
	}
	
	public void setShutdown(boolean value) {
		this.shutdown = value;
	}
	
	
}
