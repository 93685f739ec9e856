package fr.pelneno.xmlRPCServeur;

import fr.pelneno.COMDetectTools;
import fr.pelneno.DemonMain;
import fr.pelneno.crypto.MD5Checksum;
import fr.pelneno.jfse.serveur.decodageAPI.Base64;
import fr.pelneno.utils.Utilitaires;
import fr.pelneno.utils.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Gestion de l'EVP : création du fichier spot.inf et récupération puis
 * lancement du module d'administration 'Sparam'.
 */
public class EVP {
	/**
	 * Logger for this class
	 */
	static Logger logger = Logger.getLogger(EVP.class);

	private final String CONST_WIN_SPARAM_EXE = "sparam.exe";
	private final String CONST_MAC_SPARAM_EXE = "sparam-mac.zip";
	private final String CONST_SPARAM_VER = "sparam-version.xml";
	
	
	/**
	 * Méthode permettant de créer le fichier spot.inf requis par le module administratif SPARAM
	 * @param buffer document XML encodé en Base64
	 * @return code erreur (0 si succès)
	 */
	public int createSpotFile(String buffer) {
		try {
			//Lecture du document et récupération des balises XML
			Base64 b64 = new Base64();
			Document docXML;
			SAXBuilder builder = new SAXBuilder();
			//Les entités externes ne sont pas résolues
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docXML = builder.build(new StringReader(new String(b64.decode(buffer))));
			Element root = docXML.getRootElement();
			
			String idChallenger= "";
			String specialty = "";
			String firstName = "";
			String lastName = "";
			String professionalNumber = "";
			String phoneNumber = "";
			String emailAddress = "";
			String software = "";
			String creationDate = "";
			SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			creationDate = formatDate.format(new Date());
			
			if(root.getChild("IDCHALLENGER") != null) {
				idChallenger = root.getChild("IDCHALLENGER").getValue();
			}
			if(root.getChild("SPECIALTY") != null) {
				specialty = root.getChild("SPECIALTY").getValue();
			}
			if(root.getChild("FIRSTNAME") != null) {
				firstName = root.getChild("FIRSTNAME").getValue();
			}
			if(root.getChild("LASTNAME") != null) {
				lastName = root.getChild("LASTNAME").getValue();
			}
			if(root.getChild("PROFESSIONALNUMBER") != null) {
				professionalNumber = root.getChild("PROFESSIONALNUMBER").getValue();
			}
			if(root.getChild("PHONENUMBER") != null) {
				phoneNumber = root.getChild("PHONENUMBER").getValue();
			}
			if(root.getChild("EMAILADDRESS") != null) {
				emailAddress = root.getChild("EMAILADDRESS").getValue();
			}
			if(root.getChild("SOFTWARE") != null) {
				software = root.getChild("SOFTWARE").getValue();
			}

			if(software.length() == 0) {
				//le nom du logiciel est requis, code erreur 3
				return 3;
			}
			
			if(idChallenger.length() == 0 && professionalNumber.length() == 0) {
				// l'un des deux champs est requis (IDCHALLENGER ou PROFESSIONALNUMBER), code erreur 4
				return 4;
			}
			
			
			String spotLine = creationDate+";"+lastName+";"+firstName+";"+professionalNumber+";"+specialty+";"+phoneNumber+";"+emailAddress+";"+idChallenger+";"+software+"\n";
			
			
			Utilitaires util = new Utilitaires();
			int typeOS = util.getOSType();
			
			//la création différe en fonction du système d'exploitation
			if(typeOS == COMDetectTools.OS_WINDOWS) {
				String systemDrive = System.getenv("SystemDrive");
				if(systemDrive == null || systemDrive.length() == 0) {
					return 1;
				}
				String path = systemDrive+"\\AVI\\CLMLIVE";
				File rep = new File(path);
				if(!rep.exists()) {
					boolean creationRep = rep.mkdirs();
					if(!creationRep) {
						return 2;
					}
				}
				path += "\\spot.inf";
				File spotFile = new File(path);
				try (Writer output = new BufferedWriter(new FileWriter(spotFile))) {
					output.write(spotLine);
					output.flush();
				}
			} else {
				String path = System.getProperty("user.home")+"/Library/Application Support/ClmLive";
				File rep = new File(path);
				if(!rep.exists()) {
					boolean creationRep = rep.mkdirs();
					if(!creationRep) {
						return 2;
					}
				}
				path += "/spot.inf";
				File spotFile = new File(path);
				try (Writer output = new BufferedWriter(new FileWriter(spotFile))) {
					output.write(spotLine);
					output.flush();
				}
			}
			
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			//code erreur : erreur système
			return 5;
		} catch (JDOMException e) {
			e.printStackTrace();
			//code erreur : erreur déchiffrage XML
			return 6;
		} catch (Exception e) {
			e.printStackTrace();
			//code erreur : erreur système
			return 7;
		}
	}
	
	/**
	 * Méthode permettant de récupérer et de lancer le module SPARAM
	 */
	public void executeSparam() {
		//lancement du module SPARAM dans un thread afin de ne pas bloquer la poursuite de l'application
		SwingWorker tache = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				Integer errorCode = Integer.valueOf(threadEVP());
				//le code erreur est rapporté dans le fichier log à la fin du thread
				return errorCode;
			}

			@Override
			protected void done() {
				super.done();
				try {
					logger.info("Le Thread EVP s'est terminé - CODE ERREUR : "+get().toString());
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
			
		};
		tache.execute();
		logger.info("Thread EVP en cours d'éxécution...");
	}
	
	/**
	 * Thread de l'exécution du sous module SPARAM
	 */
	private int threadEVP() {
		int errorCode = 0;
		Utilitaires util = new Utilitaires();
		int typeOS = util.getOSType();
		File sparamExeFile = null;
		File sparamVerFile = null;
		File sparamSHFile = null;
		boolean downloadVersion = true;
		
		if(typeOS == COMDetectTools.OS_WINDOWS) {
			String systemDrive = System.getenv("SystemDrive");
			if(systemDrive == null || systemDrive.length() == 0) {
				//code erreur : répertoire de base de windows non trouvé
				return 1;
			}
			sparamExeFile = new File(systemDrive+"\\AVI\\SPARAM\\"+CONST_WIN_SPARAM_EXE);
			sparamVerFile = new File(systemDrive+"\\AVI\\SPARAM\\"+CONST_SPARAM_VER);
			sparamSHFile = new File(systemDrive+"\\AVI\\SPARAM\\"+CONST_WIN_SPARAM_EXE);
		} else if(typeOS == COMDetectTools.OS_MAC) {
			sparamExeFile = new File(System.getProperty("user.home")+"/Applications/Avi/Sparam/"+CONST_MAC_SPARAM_EXE);
			sparamVerFile = new File(System.getProperty("user.home")+"/Applications/Avi/Sparam/"+CONST_SPARAM_VER);
			sparamSHFile = new File(System.getProperty("user.home")+"/Applications/Avi/Sparam/sparam.sh");
		} else {
			//code erreur : systeme d'exploitation non supporté
			return 2;
		}

		//Vérification de l'existence du programme SPARAM
		if(!sparamExeFile.exists() || !sparamVerFile.exists() || !sparamSHFile.exists()) {
			downloadVersion = true;
		} else {
			//Cas ou le programme existe, nous vérifions que c'est réellement le bon programme
			if(sparamExeFile.length() < 1000) {
				downloadVersion = true;
			} else {
				Document sParamXmlOrigine = null;
				Document sParamXmlNet = null;
				try {
					//vérification de la teneur du programme
					sParamXmlOrigine = new SAXBuilder().build(sparamVerFile);
				} catch (Exception e) {
					downloadVersion = true;
				}
				try {
					sParamXmlNet = new SAXBuilder().build(new URL(DemonMain.evpUrl+CONST_SPARAM_VER));
				} catch (Exception e) {
					downloadVersion = false;
					//erreur code 3 : fichier de version non récupéré
					errorCode = 3;
				}
				
				//Comparaison des versions locale et distante, puis du MD5
				if(downloadVersion) {
					try {
						Element rootO = sParamXmlOrigine.getRootElement();
						Element rootN = sParamXmlNet.getRootElement();
						if(typeOS == COMDetectTools.OS_WINDOWS) {
							if(rootO.getChild("windows").getAttributeValue("version").equals(rootN.getChild("windows").getAttributeValue("version"))) {
								downloadVersion = false;
								//vérification du MD5
								if(rootN.getChild("windows").getAttribute("md5") != null) {
									try {
										String md5Valide = rootN.getChild("windows").getAttributeValue("md5");
										String md5Calcul = MD5Checksum.getMD5Checksum(sparamExeFile);
										if(!md5Valide.equalsIgnoreCase(md5Calcul)) {
											downloadVersion = true;
										}
									} catch (Exception e) {
										//erreur fatale, on retéléchargera le fichier
										downloadVersion = true;
									}
								}
							}
						} else {
							if(rootO.getChild("mac").getAttributeValue("version").equals(rootN.getChild("mac").getAttributeValue("version"))) {
								downloadVersion = false;
								//vérification du MD5
								if(rootN.getChild("mac").getAttribute("md5") != null) {
									try {
										String md5Valide = rootN.getChild("mac").getAttributeValue("md5");
										String md5Calcul = MD5Checksum.getMD5Checksum(sparamExeFile);
										if(!md5Valide.equalsIgnoreCase(md5Calcul)) {
											downloadVersion = true;
										}
									} catch (Exception e) {
										//erreur fatale, on retéléchargera le fichier
										downloadVersion = true;
									}
								}
							}
						}
					} catch (Exception e) {
						downloadVersion = true;
					}
				}
			}
		}
		
		if(downloadVersion) {
			logger.info("Téléchargement de l'application SPARAM");
			errorCode = recupererSparam();
		}
		
		if(errorCode == 0) {
			errorCode = lancerSparam();
		}
		
		return errorCode;
	}
	
	/**
	 * Methode permettant de lancer l'administration SESAM-Vitale en lançant le programme récupéré sur le site internet
	 */
	private int lancerSparam() {
		logger.info("Démarrage de Sparam");
		Utilitaires util = new Utilitaires();
		int typeOS = util.getOSType();
		if(typeOS == COMDetectTools.OS_WINDOWS) {
			String systemDrive = System.getenv("SystemDrive");
			if(systemDrive == null || systemDrive.length() == 0) {
				//code erreur : répertoire de base de windows non trouvé
				return 1;
			}
			try{
				//Création du fichier .bat pour lancer le programme SESAM-Vitale
				String fileScriptCmdWin = systemDrive+"\\AVI\\SPARAM\\launcherSP.bat";
				File fichierScript = new File(fileScriptCmdWin);
				try (FileOutputStream out = new FileOutputStream(fichierScript)) {
					String commande = systemDrive+"\r\n";
					commande += "CD\\AVI\\SPARAM\r\n";
					commande += "CALL "+CONST_WIN_SPARAM_EXE;
					out.write(commande.getBytes());
					out.flush();
				}
				
				//Le dossier AVI est caché, un échec n'est pas bloquant
				try{
					String[] cmdDroits = { "attrib", "+H", systemDrive+"\\AVI"};
					Runtime.getRuntime().exec(cmdDroits);
				} catch(Exception e) {
					logger.info("Impossible d'appliquer l'attribut caché au dossier");
					e.printStackTrace();
				}
				//Puis l'exécution de ce fichier le lance, ceci permet également d'attendre sa fermeture via l'objet process
				Runtime rt = Runtime.getRuntime();
	    		Process process = rt.exec(fileScriptCmdWin);
	    		process.getErrorStream();  
	    		process.waitFor();
				logger.info("Sparam a été lancé...");
				try{
					fichierScript.delete();
				} catch(Exception e) {}
			} catch(Exception e) {
				e.printStackTrace();
				return 7;
			}
		} else {
			try{
				String path = System.getProperty("user.home")+"/Applications/Avi/Sparam/";
				String[] cmdDroits = {"chmod", "755", path+"sparam.sh"};
				Runtime.getRuntime().exec(cmdDroits).waitFor();
				String[] cmd = { path+"sparam.sh", path };
				Runtime rt = Runtime.getRuntime();
	    		Process process = rt.exec(cmd);
	    		process.getErrorStream();  
	    		process.waitFor();
				logger.info("Sparam a été lancé...");
			} catch(Exception e) {
				e.printStackTrace();
				return 7;
			}
		}
		return 0;
	}
	
	/**
	 * Méthode permettant de récupérer le module SPARAM
	 * @return code erreur (0 si succès)
	 */
	private int recupererSparam() {
		Utilitaires util = new Utilitaires();
		int typeOS = util.getOSType();
		if(typeOS == COMDetectTools.OS_WINDOWS) {
			String systemDrive = System.getenv("SystemDrive");
			if(systemDrive == null || systemDrive.length() == 0) {
				//code erreur : répertoire de base de windows non trouvé
				return 1;
			}
			String path = systemDrive+"\\AVI\\SPARAM";
			File rep = new File(path);
			if(!rep.exists()) {
				boolean creationRep = rep.mkdirs();
				if(!creationRep) {
					return 2;
				}
			}
			boolean sparamVerOK = downloadFile(DemonMain.evpUrl+CONST_SPARAM_VER, path+"\\"+CONST_SPARAM_VER);
			boolean sparamExeOK = downloadFile(DemonMain.evpUrl+CONST_WIN_SPARAM_EXE, path+"\\"+CONST_WIN_SPARAM_EXE);
			//Si les deux sont téléchargés, nous vérifions le MD5
			if(sparamVerOK && sparamExeOK) {
				try {
					//vérification de la teneur du programme
					Document docXml = new SAXBuilder().build(new File(path+"\\"+CONST_SPARAM_VER));
					Element rootN = docXml.getRootElement();
					if(rootN.getChild("windows").getAttribute("md5") != null) {
						try {
							String md5Valide = rootN.getChild("windows").getAttributeValue("md5");
							String md5Calcul = MD5Checksum.getMD5Checksum(path+"\\"+CONST_WIN_SPARAM_EXE);
							if(!md5Valide.equalsIgnoreCase(md5Calcul)) {
								return 4;
							}
						} catch (Exception e) {
							//MD5 non vérifiable
							return 4;
						}
					}
				} catch (Exception e) {
					//fichier de version illisible
					return 3;
				}
			}
			
			File sparamFile = new File(path+"\\"+CONST_WIN_SPARAM_EXE);
			//Vérification de la taille minimale du fichier téléchargé
			if(sparamFile.length() < 1000) {
				return 4;
			}
			
			if(!sparamVerOK) {
				//erreur code 3, la version du serveur n'a pas été téléchargée
				return 3;
			}
			
			if(!sparamExeOK) {
				//erreur code 4, la version du programme n'a pas été téléchargé
				return 4;
			}
		} else {
			String path = System.getProperty("user.home")+"/Applications/Avi/Sparam";
			File rep = new File(path);
			if(!rep.exists()) {
				boolean creationRep = rep.mkdirs();
				if(!creationRep) {
					return 2;
				}
			}
			boolean sparamVerOK = downloadFile(DemonMain.evpUrl+CONST_SPARAM_VER, path+"/"+CONST_SPARAM_VER);
			boolean sparamExeOK = downloadFile(DemonMain.evpUrl+CONST_MAC_SPARAM_EXE, path+"/"+CONST_MAC_SPARAM_EXE);
			
			boolean unzipOK = true;
			
			//Si les deux sont téléchargés, nous vérifions le MD5
			if(sparamVerOK && sparamExeOK) {
				try {
					//vérification de la teneur du programme
					Document docXml = new SAXBuilder().build(new File(path+"/"+CONST_SPARAM_VER));
					Element rootN = docXml.getRootElement();
					if(rootN.getChild("mac").getAttribute("md5") != null) {
						try {
							String md5Valide = rootN.getChild("mac").getAttributeValue("md5");
							String md5Calcul = MD5Checksum.getMD5Checksum(path+"/"+CONST_MAC_SPARAM_EXE);
							if(!md5Valide.equalsIgnoreCase(md5Calcul)) {
								return 4;
							}
						} catch (Exception e) {
							//MD5 non vérifiable
							return 4;
						}
					}
				} catch (Exception e) {
					//fichier de version illisible
					return 3;
				}
			}
			
			//décompression du programme Sparam pour MAC
			if(sparamExeOK) {
				try {
					Zip unzip = new Zip();
					unzip.decompress(new File(path+"/"+CONST_MAC_SPARAM_EXE), new File(path), false);
				} catch (Exception e) {
					unzipOK = false;
					e.printStackTrace();
				}
			}
			
			if(!sparamVerOK) {
				//erreur code 3, la version du serveur n'a pas été téléchargée
				return 3;
			}
			
			if(!sparamExeOK) {
				//erreur code 4, la version du programme n'a pas été téléchargé
				return 4;
			}
			
			if(!unzipOK) {
				//erreur de décompression du programme Sparam pour MAC
				return 5;
			}
		}
		return 0;
	}
	
	/**
	 * Methode permettant de télécharger un fichier d'Internet
	 * @param sourceUrl
	 * @param destinationFile
	 */
	private boolean downloadFile(String sourceUrl, String destinationFile) {
		try {
			logger.info("Downloading File : "+sourceUrl);
			int i;
	        URL url = new URL(sourceUrl);
	        URLConnection connection = url.openConnection();
	        long length = connection.getContentLength();

	        try (BufferedInputStream in = new BufferedInputStream(url.openStream());
	        		BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
	        long compteur = 0;
	        while ((i = in.read()) != -1) {
	            fos.write(i);
	            compteur++;
	            
	            int pourcentageCharge = (int) (compteur * 100 / length);
	        }
	        fos.flush();
	        }
	        return true;
		} catch (ConnectException e) {
			logger.info("Impossible d'établir une connexion avec le serveur distant ! Problème de connexion Internet... \n");
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			logger.info("Erreur générale lors du téléchargement du composant ...\n");
			e.printStackTrace();
			return false;
		}
	}
	

	public static void main(String[] args) {
		EVP monEVP = new EVP();
		monEVP.executeSparam();
	}
}
