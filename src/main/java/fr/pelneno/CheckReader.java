/*
 * Tests whether a reader answers on one COM port. It stops GALSS, points channel 1 of galss.ini at
 * the port, and requires both a configuration read and a date-time read to return error 0. It then
 * prints "COM:n [ok]" or "COM:n [ko]", the line COMDetect2 scans for. A missing, non-numeric or
 * non-positive argument prints nothing.
 */
package fr.pelneno;

/**
* @param args args[0]= Numéro du port COM uniquement
*/
public class CheckReader {

	public static void main (String args[]) {

			int portCom = 0;
			if (args.length > 0) {
				try {
					portCom = Integer.parseInt(args[0]);
				}
				catch (Exception e) {
					portCom = 0;
				}
			}
			
			
		if (portCom > 0) {
			System.out.println("Check card reader on COM:"+portCom);
			if (new CheckReader().check(portCom))
				System.out.println("COM:"+portCom+" [ok]");
			else
				System.out.println("COM:"+portCom+" [ko]");
		}
	}


	public boolean check(int comPort) {
		
		boolean lecteurTrouve = false;
		
		
		//Arrêt du GALSS
		for (int i =1 ;i<20;i++) {
			
				
				COMDetectTools.killGalss(i);
		}
		
		//Test du port avec le canal 1
		COMDetectTools.updateGalss(COMDetectTools.getGalssPath(), 1, comPort);
				
			
			SesamVitale sv = new SesamVitale();
			StreamSV ret = sv.ssvLireConfiguration();
			// The date-time read is attempted only after a successful configuration read, and both
			// must succeed for the port to count as found.
			if (ret.getError() == 0) {
				ret = sv.ssvLireDateHeure("Log_SV");
				if (ret.getError() == 0)
					lecteurTrouve = true;
				sv.close();
			}
				
			
		
		
		//Arrêt du GALSS
		for (int i =1 ;i<20;i++) {
			
				
				COMDetectTools.killGalss(i);
		}
		
		return lecteurTrouve;
		
		
		
	}
	
}
