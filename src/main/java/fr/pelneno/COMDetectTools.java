/*
 * Static helpers for serial-port reader detection. They list the numbers of the serial ports that
 * javax.comm reports, stop running GALSS processes, find galss.ini for the current OS, and write a
 * port number into a CANAL section of that file. COMDetect2 uses the port listing. CheckReader
 * chains killGalss, getGalssPath and updateGalss before each reader test.
 */
package fr.pelneno;

import com.sun.comm.Win32Driver;

import fr.pelneno.utils.ini.IniUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;

public class COMDetectTools {
    public final static int OS_WINDOWS = 1;
    public final static int OS_MAC = 2;
    public final static int OS_LINUX = 3;


    /**
     * Liste tous les ports COM de l'environnement
     * @return List<COM> : exemple 1;2;3;4...
     */
    public static List<COM> listerPortsCOM() {


        List<COM> lstPortsCOM = new ArrayList<COM>();

        try {

            // The Win32 driver is set up before CommPortIdentifier is asked for its port list.
            Win32Driver w32Driver = new Win32Driver();
            w32Driver.initialize();


            Enumeration listePorts = CommPortIdentifier.getPortIdentifiers();

            CommPortIdentifier portID;


            while (listePorts.hasMoreElements()) {

                portID = (CommPortIdentifier) listePorts.nextElement();

                if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {

                    boolean ajout = true;
                    // Keeps the digits by removing "COM", so "COM3" becomes 3. A name that still
                    // is not numeric throws, which ends the whole enumeration through the catch
                    // below.
                    int id = Integer.parseInt(portID.getName().replaceAll("COM", ""));

                    // Skips a port number that has already been collected, so each number appears
                    // once.
                    for (int j = 0; j < lstPortsCOM.size() && ajout; j++) {
                        COM monCOM = lstPortsCOM.get(j);
                        if (monCOM.no == id)
                            ajout = false;
                    }

                    if (ajout)
                        lstPortsCOM.add(new COM(id));

                }


            }

        } catch (Exception e) {

        }


        // Sorted in COM's natural ordering, which the loop in COMDetect2 then follows.
        Collections.sort(lstPortsCOM);

        return lstPortsCOM;
    }


    /**
     * On Windows it asks taskkill to force-stop both the 32-bit and the 64-bit GALSS executables.
     * It returns as soon as the commands are started, not when the processes end.
     */
    public static boolean killGalss(int portCOM) {
        try {
            if (getOSType() == OS_WINDOWS) {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("taskkill /F /IM galsvw32.exe");
                runtime.exec("taskkill /F /IM galsvw64.exe");
                return true;
            } else if (getOSType() == OS_MAC) {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("killall galsvosx");
                return true;
            }

            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }



    public static int getOSType() {
        String osName = System.getProperty("os.name").toUpperCase();
        if (osName.indexOf("WINDOWS") > -1)
            return OS_WINDOWS;
        else if (osName.indexOf("MAC") > -1)
            return OS_MAC;
        else
            return OS_LINUX;
    }

    /**
     * On Windows, %USERPROFILE%\WINDOWS\galss.ini is used when it exists, and %WINDIR%\galss.ini
     * otherwise. On Mac, the lookup also starts killall galsvosx as a side effect.
     */
    public static String getGalssPath() {
        String galssIni = "galss.ini";
        switch (getOSType()) {
        case OS_WINDOWS :
            galssIni = System.getenv("WINDIR") + "\\galss.ini";
            try {
                File ficGalssTest = new File(System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini");				
                if (ficGalssTest.exists()) {
                    galssIni = System.getenv("USERPROFILE") + "\\WINDOWS\\galss.ini";
                    System.out.println("Galss.ini => " + galssIni);
                }
            }
            catch (Exception e) {
            	
            }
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
     * Galss.ini
     * @param noCanal
     * @param noPortCOM
     */
    public static boolean updateGalss(String filenameGalss, int noCanal, int noPortCOM) {
        IniUtils ini = new IniUtils();
        try {
        	
            ini.load(filenameGalss);
           

            ini.set("CANAL"+noCanal, "Index", String.valueOf(noPortCOM));
           
            ini.save(filenameGalss);
           
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }




}
