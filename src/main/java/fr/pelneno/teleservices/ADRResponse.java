package fr.pelneno.teleservices;

import com.cegedim.clm.adr.ADRException;
import com.cegedim.clm.cnam.core.CNAMCoreException;

import ir.se_info_adr.ReponseSEINFOADR;

import java.io.Serializable;

/**
 * 
 *	Réponse contenant les données validées par les Services ADRi de la CNAM, les exceptions éventuelles
 * et les logs de connexion et de deconnexion.
 * 
 */

public class ADRResponse implements Serializable {

	static final long serialVersionUID = 1L;
	ReponseSEINFOADR returnObject = null;
	ADRException exception = null;
	CNAMCoreException cnamException = null;
	Exception genericException = null;
	boolean checked = false;
	String logIn = "";
	String logOut = "";

	/**
	 *  Methode permettant de recuperer l'objet contenant les données de validation des APIs de la CNAM
	 * 
	 * @return l'objet ReponseSEINFOADR de la CNAM
	 */
	public ReponseSEINFOADR getReturnObject() {
		return returnObject;
	}

	/**
	 * 
	 * @param returnObject l'objet ReponseSEINFOADR de la CNAM
	 */
	public void setReturnObject(ReponseSEINFOADR returnObject) {
		this.returnObject = returnObject;
	}

	/**
	 * 
	 * @return L'exception ADR éventuelle
	 */
	public ADRException getException() {
		return exception;
	}

	/**
	 * Permet de setter une exception ADR
	 * 
	 * @param L'exception 
	 */
	public void setException(ADRException exception) {
		this.exception = exception;
	}

	/**
	 * 
	 * @return L'exception Generique eventuelle
	 */
	public Exception getGenericException() {
		return genericException;
	}

	/**
	 * Permet de setter une exception Generique
	 * 
	 * @param L'exception
	 */
	public void setGenericException(Exception genericException) {
		this.genericException = genericException;
	}

	/**
	 * Validation de la carte ?
	 * 
	 * @return ‘true’ si la carte est valide et ‘false’ sinon
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Changement de la validation de la carte
	 * 
	 * @param checked ‘true’ si la carte est valide et ‘false’ sinon
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Retourne l'exception CNAM
	 * 
	 * @return CNAMCorException
	 */

	public CNAMCoreException getCnamException() {
		return cnamException;
	}

	/**
	 * Permet de setter une exception CNAM
	 * 
	 * @param L'exception 
	 */

	public void setCnamException(CNAMCoreException cnamException) {
		this.cnamException = cnamException;
	}

	/**
	 * 
	 * @return Retourne les Logs de connexion
	 */

	public String getLogIn() {
		return logIn;
	}

	/**
	 * Permet de sauvegarder les Logs de connexion à l'ADRi
	 * 
	 * @param Le log de connexion 
	 */

	public void setLogIn(String logIn) {
		this.logIn = logIn;
	}

	/**
	 * 
	 * @return Retourne les Logs de deconnexion
	 */
	public String getLogOut() {
		return logOut;
	}

	/**
	 * Permet de sauvegarder les logs de deconnexion à l'ADRi
	 * 
	 * @param Logs de deconnexion 
	 */

	public void setLogOut(String logOut) {
		this.logOut = logOut;
	}

}
