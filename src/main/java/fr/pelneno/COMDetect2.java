/*
 * Finds which serial port a card reader answers on and shows the outcome in a small undecorated
 * window. On Windows, main takes the port numbers from COMDetectTools.listerPortsCOM and runs
 * checkReader.exe once per port, in order. A background thread reads that process's output and
 * sets the shared portTrouve flag when it sees the port's "[ok]" line. The loop stops at the first
 * success. On Mac, detecteLecteurMAC writes each candidate /dev/cu.* device into io_comm.ini and
 * keeps the first one whose configuration read succeeds. setMessage then replaces the loading
 * animation with the result text.
 */
package fr.pelneno;

import fr.pelneno.utils.ini.IniUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Détection du lecteur sur une machine mono-lecteur
 */
public class COMDetect2 extends JFrame {

	/**
	 * Written by the stdout reader thread and read by the main thread, so it is only accessed
	 * through the synchronized static accessors below.
	 */
	private static boolean portTrouve = false;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;

	private JLabel jLabel = null;

	private JLabel LBL_Message = null;

	private JLabel LBL_Image = null;

	private JButton CMD_Quitter = null;

	/**
	 * Same values as the constants in COMDetectTools, and getOSType returns only one of these
	 * three.
	 */
	private final static int OS_WINDOWS = 1;
	private final static int OS_MAC = 2;
	private final static int OS_LINUX = 3;

	public synchronized static boolean isPortTrouve() {
		return portTrouve;
	}

	public synchronized static void setPortTrouve(boolean portTrouve) {
		COMDetect2.portTrouve = portTrouve;
	}

	/**
	 * Created lazily by getJContentPane during construction, so the button exists before the
	 * constructor hides it. It is placed under the message label, over the area of the animation
	 * label. A click always exits the JVM.
	 */
	private JButton getCMD_Quitter() {
		if (CMD_Quitter == null) {
			CMD_Quitter = new JButton();
			CMD_Quitter.setBounds(new Rectangle(124, 47, 100, 27));
			CMD_Quitter.setText("OK");
			CMD_Quitter.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}

			});
			CMD_Quitter.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(KeyEvent e) {
					// Enter only exits once setMessage has made the button visible, so Enter
					// during detection does nothing.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						if (CMD_Quitter.isVisible())
							System.exit(0);
					}

				}

			});
		}
		return CMD_Quitter;
	}

	/**
	 * @param args args[0]="1" : pas d'attente de validation, fermeture automatique en fin de détection
	 */
	public static void main(String[] args) {


		// If the system look and feel cannot be set, the stack trace is printed and Swing keeps
		// its default look.
		try {
			// Set System L&F
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The frame is shown with a wait cursor before detection starts. All detection below runs
		// on the main thread, and the window just shows the progress.
		final COMDetect2 thisClass = new COMDetect2();
		thisClass.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		thisClass.setAlwaysOnTop(true);
		thisClass.setVisible(true);
		thisClass.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		boolean noOutputArg = false;
		// Only the exact string "1" turns on no-output mode. In that mode setMessage never shows
		// the OK button, and main exits as soon as detection ends.
		if (args.length > 0 && args[0].equals("1"))
			noOutputArg = true;



		final String PATH = System.getProperty("user.dir") + System.getProperty("file.separator");
		final String javaExePath = System.getProperty("java.home") + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "java.exe";

		if (thisClass.getOSType() == OS_WINDOWS) {
			// Liste des ports COM
			List<COM> lstPorts = COMDetectTools.listerPortsCOM();

			setPortTrouve(false);

			// The loop stops after the first port whose check reports success, and the ports are
			// tried in the order listerPortsCOM returns them.
			for (int i = 0; i<lstPorts.size() && !isPortTrouve();i++) {
				final COM portCOM = lstPorts.get(i);


				System.out.println("Check COM"+portCOM.getNo());


				// Passes the port number as a separate argument, for example {"checkReader.exe",
				// "3"} for port 3.
				String []param = new String[]{"checkReader.exe",String.valueOf(portCOM.getNo())};

				final Runtime runtime = Runtime.getRuntime();

				try {
					final Process process = runtime.exec(param);
				
					final String noPortTeste = String.valueOf(portCOM.getNo());
					
					// Echoes every stdout line of the child process and sets portTrouve on the
					// success line for this port.
					Thread lectureSortie = new Thread()
					{

						public void run()
						{
							try
							{
								BufferedReader reader =
									new BufferedReader(new InputStreamReader(process.getInputStream()));

								String line = "";
								try {
									while ((line = reader.readLine())!= null) {
										System.out.println(line);
										
										
										
										// Matches the exact line that CheckReader.main prints on
										// success. For port 3, "COM:3 [ok]" has length 10, its
										// first four characters are "COM:" and the rest equals "3
										// [ok]". The earlier line "Check card reader on COM:3"
										// fails the prefix test.
										if (line.length()>5 && line.substring(0, 4).equals("COM:") && line.substring(4).equals(noPortTeste+" [ok]")) {
											System.out.println(">Lecteur trouvé !!!");
											setPortTrouve(true);
										}

									}
								}
								finally {
									reader.close();
								}
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
							}

						}
					};
					lectureSortie.start();

					// Drains stderr at the same time as stdout, so neither pipe is left unread
					// while the main thread waits. Each stderr line is printed with an "ERR>"
					// prefix.
					new Thread()
					{

						public void run()
						{
							try
							{
								BufferedReader reader =
									new BufferedReader(new InputStreamReader(process.getErrorStream()));

								String line = "";
								try {
									while ((line = reader.readLine())!= null) {
										System.out.println("ERR>"+line);
									}
								}
								finally {
									reader.close();
								}
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
							}

						}
					}.start();

					// Blocks until the child process ends for this port before the next port is
					// tried, so only one check runs at a time.
					process.waitFor();
					// La ligne "[ok]" est traitée avant le test de isPortTrouve()
					lectureSortie.join();

				}
				catch (Exception e) {
					e.printStackTrace();
				}



				if (isPortTrouve())
					thisClass.setMessage("Un lecteur a été configuré sur le port COM"+portCOM.no, noOutputArg);




			}

			// Also reached when listerPortsCOM returns an empty list, because the loop body never
			// runs.
			if (!isPortTrouve())
				thisClass.setMessage("Aucun lecteur détecté sur l'ordinateur", noOutputArg);

		} else if (thisClass.getOSType() == OS_MAC) {
			// Runs the Mac detection only when galss.ini exists.
			boolean ret = false;
			if (thisClass.checkGalssPresent()) {
				thisClass.checkIoCommAndGenerateItIfNotPresent();
				ret = thisClass.detecteLecteurMAC(noOutputArg);
				if (!ret)
					thisClass.setMessage("Aucun lecteur détecté !", noOutputArg);
			}
			else
				thisClass.setMessage("Galss.ini inexistant !", noOutputArg);
		}
		// Restores the normal cursor. In interactive mode the frame then stays open until the user
		// presses OK, presses Enter on it, or closes the window.
		thisClass.setCursor(Cursor.getDefaultCursor());
		if (noOutputArg)
			System.exit(0);
	}


	/**
	 * Tries each filtered /dev entry in turn. For each one it stops galsvosx, sets COM1 in
	 * io_comm.ini to the device path, and asks a new SesamVitale session for its configuration.
	 * The first entry whose StreamSV error is 0 wins. Returns false when no entry answers,
	 * including when the device list is empty.
	 */
	private boolean detecteLecteurMAC(boolean noOutputArg) {
		List<String> lstLecteurs = listePeripheriquesMAC();

		Iterator<String> itLecteur = lstLecteurs.iterator();

		boolean lecteurTrouve = false;
		String peripheriqueTrouve = "";
		// The iterator is advanced together with i. If updateIoComm fails, continue skips that
		// device, and the next pass still moves on to the next element.
		for (int i=0;i<lstLecteurs.size() && !lecteurTrouve;i++) {
			killGalss(0);
			String periph = itLecteur.next();
			if (!updateIoComm("/Library/Preferences/io_comm.ini", "/dev/"+periph))
				continue;
			SesamVitale sv = new SesamVitale();
			StreamSV ret = sv.ssvLireConfiguration();
			if (ret.getError() == 0) {
				peripheriqueTrouve = periph;
				lecteurTrouve = true;
				System.out.println("Le périphérique suivant a répondu correctement : "+ periph);
			}

			sv.close();
		}
		// Stops galsvosx again after the last attempt, whether or not a device answered.
		killGalss(0);


		if (lecteurTrouve) {
			setMessage("Le lecteur a été configuré !", noOutputArg);
		}


		return lecteurTrouve;
	}


	/**
	 * 
	 * @param filename
	 * @param periphName chemin du périphérique, ex. /dev/cu.PL2303-0003102A
	 */
	private boolean updateIoComm(String filename, String periphName) {
		// Loads the ini file, sets key COM1 in section MAP_DEVICE, and writes the file back. For
		// "/dev/cu.usbserial" the file ends up with COM1=/dev/cu.usbserial. Any exception is
		// printed and returns false.
		IniUtils ini = new IniUtils();
		try {
			ini.load(filename);
			ini.set("MAP_DEVICE", "COM1", periphName);
			ini.save(filename);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Starts the command and does not wait for it. Returns true only on the Windows branch. The
	 * Mac branch runs killall and then falls through to false, and callers here ignore the result.
	 */
	private boolean killGalss(int portCOM) {
		try {
			if (getOSType() == OS_WINDOWS) {
				Runtime runtime = Runtime.getRuntime();
				// The port number is appended straight after "/i", so an argument of 0 gives
				// "...\galsvw32.exe /k /i0".
				runtime.exec(System.getenv("windir") +"\\galsvw32.exe /k /i" + portCOM);
				return true;
			} else if (getOSType() == OS_MAC) {
				Runtime runtime = Runtime.getRuntime();
				runtime.exec("killall galsvosx");
			}

			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}



	/**
	 * Liste les périphériques cu.sur MAC
	 */
	private List<String> listePeripheriquesMAC() {
		try {


			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("ls /dev/");

			InputStream inputstream = proc.getInputStream();

			InputStreamReader inputstreamreader = new InputStreamReader(inputstream);

			BufferedReader bufferedreader = new BufferedReader(inputstreamreader);

			// read the ls output

			String line;
			List<String> listPeriph = new ArrayList<String>();
			while ((line = bufferedreader.readLine()) != null) {
				// Keeps names longer than three characters that start with "cu.". It drops any
				// name containing "bluetooth" in any case, and the exact name "cu.modem" in any
				// case. For example, "cu.usbserial" is kept and "cu.Bluetooth-Incoming-Port" is
				// dropped.
				if (line.length()>3 && line.substring(0, 3).equals("cu.") && line.toUpperCase().indexOf("BLUETOOTH") == -1 && !line.toUpperCase().equals("CU.MODEM")) {
					listPeriph.add(line);
					System.out.println("PERIPHERIQUE : "+ line);
				}

			}
			bufferedreader.close();

			return listPeriph;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed listing gives an empty list, and detecteLecteurMAC then reports that no
			// reader was found.
			return new ArrayList<String>();
		}
	}


	/**
	 * Tests whether galss.ini exists. On Mac, getGalssPath also kills galsvosx.
	 */
	private boolean checkGalssPresent() {
		File fic = new File(getGalssPath());

		return fic.exists();

	}



	/**
	 * Mac only. If io_comm.ini does not exist, it creates the file with an empty COM1 and COM2
	 * under MAP_DEVICE, so that updateIoComm has a file to load. Returns true if the file already
	 * existed or was written, and false on other systems or when the write fails.
	 */
	private boolean checkIoCommAndGenerateItIfNotPresent() {

		if (getOSType() != OS_MAC)
			return false;

		File fic = new File("/Library/Preferences/io_comm.ini");
		if (!fic.exists()) {
			FileWriter fw = null;
			try {
				fw = new FileWriter(fic);
				fw.write("[MAP_DEVICE]\r\nCOM1=\r\nCOM2=\r\n");
				fw.flush();
				fw.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}



		return true;
	}



	/**
	 * Each of the three OS values replaces the initial relative name. The Windows path depends on
	 * the WINDIR environment variable.
	 */
	private String getGalssPath() {
		String galssIni = "galss.ini";
		switch (getOSType()) {
		case OS_WINDOWS :
			galssIni = System.getenv("WINDIR") + "\\galss.ini";
			break;
		case OS_MAC :
			galssIni = "/Library/Preferences/galss.ini";
			try {
				Runtime runtime = Runtime.getRuntime();
				runtime.exec("killall galsvosx");
			}
			catch (Exception e) {
				
			}
			break;
		case OS_LINUX :
			galssIni = "/usr/local/galss/galss.ini";
			break;
		}
		return galssIni;
	}

	/**
	 * Checks "WINDOWS" before "MAC" on the upper-cased os.name. "Mac OS X" gives OS_MAC, and any
	 * other name, not only Linux, gives OS_LINUX.
	 */
	public int getOSType() {
		String osName = System.getProperty("os.name").toUpperCase();
		if (osName.indexOf("WINDOWS") > -1)
			return OS_WINDOWS;
		else if (osName.indexOf("MAC") > -1)
			return OS_MAC;
		else
			return OS_LINUX;
	}




	/**
	 * Both modes replace the text and clear the loading animation. Only interactive mode shows and
	 * focuses the OK button, and the button's key listener needs it visible before Enter will
	 * exit.
	 */
	public void setMessage(String message, boolean noOutput) {
		if (noOutput)
		{
			LBL_Message.setText(message);
			LBL_Image.setIcon(null);
		}
		else
		{
			LBL_Message.setText(message);
			LBL_Image.setIcon(null);
			CMD_Quitter.setVisible(true);
			CMD_Quitter.requestFocus();
		}

	}
	/**
	 * This is the default constructor
	 */
	public COMDetect2() {
		super();
		initialize();
		// Keeps the exit button hidden during detection, so that only setMessage can reveal it.
		CMD_Quitter.setVisible(false);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// 350x95 matches the bounds of the background label, so the image fills the undecorated
		// frame.
		this.setSize(350, 95);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resource/ico.png")));
		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle("Paramétrage du lecteur de cartes - GALSS");
		// Must run before the frame becomes displayable, so it belongs here in the constructor
		// path and not after setVisible.
		this.setUndecorated(true);
		this.setLocationRelativeTo(null);
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Uses absolute positioning. Swing paints components added earlier on top, so the
		// background label, added last, sits behind the message, the button and the animation.
		if (jContentPane == null) {
			LBL_Image = new JLabel();
			LBL_Image.setBounds(new Rectangle(1, 48, 350, 31));
			LBL_Image.setHorizontalAlignment(SwingConstants.CENTER);
			LBL_Image.setText("");
			LBL_Image.setIcon(new ImageIcon(getClass().getResource("/resource/chargement.gif")));
			LBL_Image.setForeground(Color.white);
			LBL_Message = new JLabel();
			LBL_Message.setBounds(new Rectangle(0, 14, 350, 33));
			LBL_Message.setForeground(Color.white);
			LBL_Message.setHorizontalAlignment(SwingConstants.CENTER);
			LBL_Message.setText("Détection du lecteur de cartes ...");
			jLabel = new JLabel();
			jLabel.setBounds(new Rectangle(0, 0, 350, 95));
			jLabel.setIcon(new ImageIcon(getClass().getResource("/resource/fond.jpg")));
			jLabel.setText("");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.add(LBL_Message, null);
			jContentPane.add(getCMD_Quitter(), null);
			jContentPane.add(LBL_Image, null);
			jContentPane.add(jLabel, null);
		}
		return jContentPane;
	}

}
