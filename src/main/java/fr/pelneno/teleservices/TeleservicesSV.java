/*
 * Exposes four teleservice entry points. Each one takes a base64-encoded XML request, parses it
 * with a JDOM builder that refuses DOCTYPE declarations, calls an ADR or DMT client, and returns
 * the outcome as base64 text of a Java-serialized response object. The two homologation methods
 * only read a fichier element and pass that name to the client, while the other two copy many XML
 * elements into string maps of dotted keys for the client. Outcomes of the client call are stored
 * in the response: the result with checked true, or the caught exception with checked false.
 * Decoding, parsing and map building run before the try blocks, so a bad encoding, bad XML or
 * missing required element escapes as an exception instead of being folded into the response.
 */
package fr.pelneno.teleservices;

import com.cegedim.clm.adr.ADRClient;
import com.cegedim.clm.adr.ADRException;
import com.cegedim.clm.cnam.core.CNAMCoreException;
import com.cegedim.clm.dmt.DMTClient;
import com.cegedim.clm.dmt.DMTException;

import fr.pelneno.jfse.serveur.decodageAPI.Base64;

import ir.se_info_adr.ReponseSEINFOADR;
import ir.si_infomt.SIINFOMTSIINFOMT;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Holds no state besides the logger, so each call builds its own parser, Base64 codec, response
 * object and parameter maps.
 */
public class TeleservicesSV {

	/**
	 * Instance logger, used for client error details and for the resource values passed to the
	 * clients.
	 */
	Logger logger = Logger.getLogger(TeleservicesSV.class);

	/**
	 * Builds a parser that refuses DOCTYPE declarations, so no external entity is resolved.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// With this feature on, building a document that contains a DOCTYPE throws, and since
		// every caller builds outside its try block, that exception reaches whoever invoked the
		// teleservice.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return builder;
	}

	/**
	 * Teleservice : Informations sur le MT/homologuation
	 * 
	 * @param bufferXML
	 * xml input encoded base64 with variable $fichier inherited from PelnenoESB
	 * 
	 * <pre>
	 * {@code
	 * <IMTI_HOMOLOGATION>
	 * 
	 * <fichier>@@CONFIG_DIR@@/</fichier>
	 * 
	 * </IMTI_HOMOLOGATION>
	 * }
	 * </pre>
	 * 
	 * @return IMTIResponse encoded base64
	 * @throws Exception
	 */
	public String teleserviceImtiHomologationFile(String bufferXML) throws Exception {

		// Created before parsing but filled only inside the try/catch below; whichever branch
		// runs, this is the object serialized at the end.
		IMTIResponse retVal = new IMTIResponse();

		Base64 b64 = new Base64();
		// Decodes the base64 input, turns the bytes into text with the platform default charset,
		// then parses it; any failure here is thrown to the caller rather than stored in retVal.
		Document docXml = createBuilder().build(new StringReader(new String(b64.decode(bufferXML))));
		Element root = docXml.getRootElement();

		// getChild returns null when no direct child named fichier exists, so a request without it
		// fails here with a NullPointerException before the client is called.
		String nomFichier = root.getChild("fichier").getValue();

		try {
			DMTClient client = DMTClient.Factory.getInstance();
			// Homologation variant: the client receives only the file name read above, with no
			// proxy, truststore or card parameters.
			SIINFOMTSIINFOMT response = client.infosMTHomologation(nomFichier);
			retVal.setReturnObject(response);
			retVal.setException(null);
			retVal.setGenericException(null);
			// checked true marks a usable returnObject, and every catch below sets it back to
			// false.
			retVal.setChecked(true);
			// getBENEFICIAIRE() is dereferenced outside the inner try, so a null beneficiary
			// raises a NullPointerException that lands in the generic catch, which clears the
			// return object and marks the response unchecked.
			if (response.getBENEFICIAIRE().getIMT() != null) {
				try {
					// Only this log line is guarded: a failure while reading the name or first
					// name is swallowed and the response stays checked.
					logger.info("Service IMTI :" + response.getBENEFICIAIRE().getIMT().getNomUsage() + " " + response.getBENEFICIAIRE().getIMT().getPrenom());
				} catch (Exception e) {
					// a failure while logging is ignored
				}
			}
		} catch (DMTException e) {
			// The detail code, label and error code are read from the DMT exception and logged
			// separately, then the whole exception is stored in the response's exception slot.
			logger.error("DMT Exception\n", e);
			logger.info("Detail code  : " + e.getDetailCode());
			logger.info("Detail label : " + e.getDetailLabel());
			logger.info("Error code   : " + e.getErrorCode());

			retVal.setReturnObject(null);
			retVal.setException(e);
			retVal.setGenericException(null);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		catch (CNAMCoreException e) {
			// CNAMCoreException has its own slot, cnamException, and is not logged in this method,
			// unlike in the ADR methods.
			retVal.setReturnObject(null);
			retVal.setCnamException(e);
			retVal.setException(null);
			retVal.setGenericException(null);
			retVal.setChecked(false);
		}

		catch (Exception e) {
			// Any other exception from the client calls ends here. It is printed to standard error
			// rather than the logger and kept as the generic exception, and this branch does not
			// touch the exception slot.
			e.printStackTrace();
			retVal.setReturnObject(null);
			retVal.setGenericException(e);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		// Java serialization writes retVal together with its return object and any stored
		// exception, so all of them must be Serializable or writeObject throws out of this method.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bOut);
		oos.writeObject(retVal);

		// The result is the base64 text of the serialized response, so a reader has to undo both
		// steps to get the object back.
		return b64.encode(bOut.toByteArray());

	}

	/**
	 * Teleservice : Informations sur le ADRI/Homologuation
	 * 
	 * @param bufferXML
	 * xml input encoded base64 with variable $fichier inherited from
	 * PelnenoESB
	 * 
	 * <pre>
	 * {@code
	 * <ADRI_HOMOLOGATION>
	 * 
	 * <fichier>@@CONFIG_DIR@@/</fichier>
	 * 
	 * </ADRI_HOMOLOGATION>
	 * }
	 * </pre>
	 * 
	 * @return ADRIResponse encoded base64
	 * @throws Exception
	 */
	public String teleserviceAdriHomologationFile(String bufferXML) throws Exception {

		Base64 b64 = new Base64();
		// Parsed before retVal exists, so a decoding or XML error is thrown to the caller with
		// nothing serialized.
		Document docXml = createBuilder().build(new StringReader(new String(b64.decode(bufferXML))));
		Element root = docXml.getRootElement();

		// Same rule as the IMTI file variant: a missing fichier child throws a
		// NullPointerException before the client is reached.
		String nomFichier = root.getChild("fichier").getValue();

		ADRResponse retVal = new ADRResponse();

		try {
			ADRClient adrClient = ADRClient.Factory.getInstance();
			// The homologation call returns the ReponseSEINFOADR directly, with no log wrapper, so
			// this method never sets logIn or logOut.
			ReponseSEINFOADR acquerirLesDroits = adrClient.acquerirLesDroitsHomologation(nomFichier);
			retVal.setReturnObject(acquerirLesDroits);
			retVal.setException(null);
			retVal.setGenericException(null);
			retVal.setCnamException(null);
			retVal.setChecked(true);
		} catch (ADRException e) {
			logger.error("ADR Exception\n", e);
			logger.info("Detail code  : " + e.getDetailCode());
			logger.info("Detail label : " + e.getDetailLabel());
			logger.info("Error code   : " + e.getErrorCode());

			retVal.setReturnObject(null);
			retVal.setException(e);
			retVal.setCnamException(null);
			retVal.setGenericException(null);
			retVal.setChecked(false);
		}

		catch (CNAMCoreException e) {
			retVal.setReturnObject(null);
			retVal.setException(null);
			retVal.setCnamException(e);
			retVal.setGenericException(null);
			retVal.setChecked(false);
			// Logged after the slots are set, with the full stack trace.
			logger.error("ADR CNAM Core Exception\n", e);
		}

		catch (Exception e) {
			// Unlike the IMTI methods, the generic branch logs through the logger and explicitly
			// clears every other slot, including exception.
			logger.error("Generic Exception\n", e);
			retVal.setReturnObject(null);
			retVal.setException(null);
			retVal.setGenericException(e);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bOut);
		oos.writeObject(retVal);

		return b64.encode(bOut.toByteArray());

	}

	/**
	 * Teleservice : Informations sur le ADRI
	 * 
	 * @param bufferXML
	 * xml input encoded base64 with variables $ressourceCPS and
	 * $ressourceVitale inherited from PelnenoESB
	 * 
	 * <pre>
	 * {@code
	 * <ADRI_TELESERVICE>
	 * 
	 * <CODE_SPECIALITE_AMO>01</CODE_SPECIALITE_AMO>
	 * 
	 * <HTTP_PROXY_HOST></HTTP_PROXY_HOST>
	 * 
	 * <HTTP_PROXY_PORT>3128</HTTP_PROXY_PORT>
	 * 
	 * <JAVAX_NET_SSL_TRUSTSTORE>@@CONFIG_DIR@@/client-keystore-pki.p12</JAVAX_NET_SSL_TRUSTSTORE>
	 * 
	 * <JAVAX_NET_SSL_TRUSTSTORE_PASSWORD>@@PP@@KEYSTORE_PASSWORD@@PP@@</JAVAX_NET_SSL_TRUSTSTORE_PASSWORD>
	 * 
	 * <ADR_SERVER_URL></ADR_SERVER_URL>
	 * 
	 * <CONTEXTE_LPS_NOM></CONTEXTE_LPS_NOM>
	 * 
	 * <CONTEXTE_LPS_VERSION>1</CONTEXTE_LPS_VERSION>
	 * 
	 * <CONTEXTE_LPS_IDAM_VALUE></CONTEXTE_LPS_IDAM_VALUE>
	 * 
	 * <CONTEXTE_LPS_INSTANCE></CONTEXTE_LPS_INSTANCE>
	 * 
	 * <CRL_URL></CRL_URL>
	 * 
	 * <CPS_IDENTIFIANT_FACTURATION_CLE></CPS_IDENTIFIANT_FACTURATION_CLE>
	 * 
	 * <CPS_IDENTIFIANT_FACTURATION_VALUE></CPS_IDENTIFIANT_FACTURATION_VALUE>
	 * 
	 * <VITALE_NIR_CERTIFIE_CLE></VITALE_NIR_CERTIFIE_CLE>
	 * 
	 * <VITALE_NIR_CERTIFIE_DATE></VITALE_NIR_CERTIFIE_DATE>
	 * 
	 * <VITALE_NIR_CERTIFIE_VALEUR></VITALE_NIR_CERTIFIE_VALEUR>
	 * 
	 * <ADR_DATE_REFERENCE>2014-12-12</ADR_DATE_REFERENCE>
	 * 
	 * <MICA_ENABLED>false</MICA_ENABLED>
	 * 
	 * <VITALE_AMO_CAISSE>075</VITALE_AMO_CAISSE>
	 * 
	 * <VITALE_AMO_CENTRE>06</VITALE_AMO_CENTRE>
	 * 
	 * <VITALE_AMO_REGIME>00</VITALE_AMO_REGIME>
	 * 
	 * <VITALE_AMO_MATRICULE_CLE></VITALE_AMO_MATRICULE_CLE>
	 * 
	 * <VITALE_AMO_MATRICULE_VALUE></VITALE_AMO_MATRICULE_VALUE>
	 * 
	 * <VITALE_CARTE_NATURE>C</VITALE_CARTE_NATURE>
	 * 
	 * <VITALE_NUM_SERIE></VITALE_NUM_SERIE>
	 * 
	 * <VITALE_DATE_NAISSANCE_VALUE></VITALE_DATE_NAISSANCE_VALUE>
	 * 
	 * <VITALE_DATE_NAISSANCE_RANG>00</VITALE_DATE_NAISSANCE_RANG>
	 * 
	 * </ADRI_TELESERVICE>
	 * }
	 * </pre>
	 * 
	 * 
	 * @return ADRIResponse encoded base64
	 * @throws Exception
	 */
	public String teleserviceAdri(String bufferXML, String ressourceCPS, String ressourceVitale) throws Exception {

		Base64 b64 = new Base64();
		// As in the other methods, a decoding or XML failure here is thrown before any response
		// exists.
		Document docXml = createBuilder().build(new StringReader(new String(b64.decode(bufferXML))));
		Element root = docXml.getRootElement();

		ADRResponse retVal = new ADRResponse();

		// Keys are dotted property names handed to acquerirLesDroits in a single map; values are
		// the raw element texts, neither trimmed nor validated.
		Map<String, String> parameters = new HashMap<String, String>();

		// Optional elements are tested only for presence: an empty HTTP_PROXY_HOST element is
		// present, so http.proxyHost is still put, with the value "", rather than left out.
		if (root.getChild("HTTP_PROXY_HOST") != null) {
			parameters.put("http.proxyHost", root.getChild("HTTP_PROXY_HOST").getValue());
		}

		if (root.getChild("HTTP_PROXY_PORT") != null) {
			parameters.put("http.proxyPort", root.getChild("HTTP_PROXY_PORT").getValue());
		}

		// From here on, elements read without a null check are required; if
		// JAVAX_NET_SSL_TRUSTSTORE is absent, getChild returns null and the method throws a
		// NullPointerException before the try.
		parameters.put("javax.net.ssl.trustStore", root.getChild("JAVAX_NET_SSL_TRUSTSTORE").getValue());
		parameters.put("javax.net.ssl.trustStorePassword", root.getChild("JAVAX_NET_SSL_TRUSTSTORE_PASSWORD").getValue());

		parameters.put("adr.client.prefixUrl", root.getChild("ADR_SERVER_URL").getValue());

		parameters.put("contexteLPS.lps.nom", root.getChild("CONTEXTE_LPS_NOM").getValue());
		parameters.put("contexteLPS.lps.version", root.getChild("CONTEXTE_LPS_VERSION").getValue());
		parameters.put("contexteLPS.lps.idam.value", root.getChild("CONTEXTE_LPS_IDAM_VALUE").getValue());

		parameters.put("cnam.crl.url", root.getChild("CRL_URL").getValue());
		parameters.put("contexteLPS.lps.instance", root.getChild("CONTEXTE_LPS_INSTANCE").getValue());

		// CNAM_CLIENT_PS is not in the documented request and is added only when the element
		// exists.
		if (root.getChild("CNAM_CLIENT_PS") != null) {
			parameters.put("cnam.client.ps", root.getChild("CNAM_CLIENT_PS").getValue());
		}

		parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.value", root.getChild("CPS_IDENTIFIANT_FACTURATION_VALUE").getValue());
		parameters.put("porteur.situationExercice.situationFacturation.identifiantFacturation.cle", root.getChild("CPS_IDENTIFIANT_FACTURATION_CLE").getValue());
		// The same CPS_IDENTIFIANT_FACTURATION_VALUE text feeds both the billing identifier value
		// and identifiant.structure; this request has no IDENTIFIANT_STRUCTURE element, unlike
		// teleserviceImti.
		parameters.put("identifiant.structure", root.getChild("CPS_IDENTIFIANT_FACTURATION_VALUE").getValue());

		parameters.put("mica.enabled", root.getChild("MICA_ENABLED").getValue());
		// The three certified NIR entries are each optional and independent, so any subset of them
		// may reach the client.
		if (root.getChild("VITALE_NIR_CERTIFIE_VALEUR") != null) {
			parameters.put("beneficiaire.identite.NIRcertifie.value", root.getChild("VITALE_NIR_CERTIFIE_VALEUR").getValue());
		}
		if (root.getChild("VITALE_NIR_CERTIFIE_CLE") != null) {
			parameters.put("beneficiaire.identite.NIRcertifie.cle", root.getChild("VITALE_NIR_CERTIFIE_CLE").getValue());
		}
		if (root.getChild("VITALE_NIR_CERTIFIE_DATE") != null) {
			parameters.put("beneficiaire.identite.NIRcertifie.dateCertification", root.getChild("VITALE_NIR_CERTIFIE_DATE").getValue());
		}

		parameters.put("adr.date.reference", root.getChild("ADR_DATE_REFERENCE").getValue());

		parameters.put("contratAMO.organismeAMO.codeCaisse", root.getChild("VITALE_AMO_CAISSE").getValue());
		parameters.put("contratAMO.organismeAMO.codeCentre", root.getChild("VITALE_AMO_CENTRE").getValue());
		parameters.put("contratAMO.organismeAMO.codeRegime", root.getChild("VITALE_AMO_REGIME").getValue());
		parameters.put("contratAMO.matriculeAssure.cle", root.getChild("VITALE_AMO_MATRICULE_CLE").getValue());
		parameters.put("contratAMO.matriculeAssure.value", root.getChild("VITALE_AMO_MATRICULE_VALUE").getValue());

		parameters.put("beneficiaire.identite.dateNaissance.rang", root.getChild("VITALE_DATE_NAISSANCE_RANG").getValue());
		parameters.put("beneficiaire.identite.dateNaissance.value", root.getChild("VITALE_DATE_NAISSANCE_VALUE").getValue());

		// Card nature and serial number are optional here, whereas teleserviceImti reads
		// VITALE_NUM_SERIE without a check.
		if (root.getChild("VITALE_CARTE_NATURE") != null) {
			parameters.put("carte.nature", root.getChild("VITALE_CARTE_NATURE").getValue());
		}
		if (root.getChild("VITALE_NUM_SERIE") != null) {
			parameters.put("carte.identificationExterne.numSerie", root.getChild("VITALE_NUM_SERIE").getValue());
		}

		parameters.put("codeSpecialiteAMO", root.getChild("CODE_SPECIALITE_AMO").getValue());

		// The two resource arguments travel in the same map as the XML values, under the keys
		// ressourceCPS and ressourceVitale.
		parameters.put("ressourceCPS", ressourceCPS);
		parameters.put("ressourceVitale", ressourceVitale);

		logger.info("Ressource CPS    = " + ressourceCPS);
		logger.info("Ressource Vitale = " + ressourceVitale);
		logger.info("Appel de la fonction CLM : acquerirLesDroits");

		try {
			ADRClient adrClient = ADRClient.Factory.getInstance();
			// Unlike the homologation call, acquerirLesDroits returns a wrapper that carries the
			// ReponseSEINFOADR plus logIn and logOut values.
			com.cegedim.clm.adr.ADRResponse repAcquerirDroits = adrClient.acquerirLesDroits(parameters);

			// logIn and logOut are copied only when non-null, so an absent log leaves that
			// response field as it was constructed.
			if (repAcquerirDroits.getLogIn() != null) {
				retVal.setLogIn(repAcquerirDroits.getLogIn());
			}

			if (repAcquerirDroits.getLogOut() != null) {
				retVal.setLogOut(repAcquerirDroits.getLogOut());
			}

			retVal.setReturnObject(repAcquerirDroits.getReponseSEINFOADR());
			retVal.setException(null);
			retVal.setGenericException(null);
			retVal.setCnamException(null);
			retVal.setChecked(true);
		} catch (ADRException e) {
			logger.error("ADR Exception\n", e);
			logger.info("Detail code  : " + e.getDetailCode());
			logger.info("Detail label : " + e.getDetailLabel());
			logger.info("Error code   : " + e.getErrorCode());

			// An ADRException can also carry logIn and logOut, and they are kept on the failed
			// response alongside the exception.
			if (e.getLogIn() != null) {
				retVal.setLogIn(e.getLogIn());
			}

			if (e.getLogOut() != null) {
				retVal.setLogOut(e.getLogOut());
			}

			retVal.setReturnObject(null);
			retVal.setException(e);
			retVal.setCnamException(null);
			retVal.setGenericException(null);
			retVal.setChecked(false);
		}

		catch (CNAMCoreException e) {
			retVal.setReturnObject(null);
			retVal.setException(null);
			retVal.setCnamException(e);
			retVal.setGenericException(null);
			retVal.setChecked(false);
			logger.error("ADR CNAM Core Exception\n", e);
		}

		catch (Exception e) {
			logger.error("Generic Exception\n", e);
			retVal.setReturnObject(null);
			retVal.setException(null);
			retVal.setGenericException(e);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bOut);
		oos.writeObject(retVal);

		return b64.encode(bOut.toByteArray());

	}

	/**
	 * Teleservice : Informations sur l'IMTI
	 * 
	 * @param bufferXML 
	 * xml input encoded base64 with variables 
	 * $ressourceCPS and $ressourceVitale 
	 * inherited from PelnenoESB
	 * 
	 * <pre>
	 * {@code
	 * <IMTI_TELESERVICE>
	 * 
	 * <CODE_SPECIALITE_AMO>01</CODE_SPECIALITE_AMO>
	 *     
	 * <HTTP_PROXY_HOST></HTTP_PROXY_HOST>
	 *     
	 * <HTTP_PROXY_PORT>3128</HTTP_PROXY_PORT>
	 *     
	 * <JAVAX_NET_SSL_TRUSTSTORE>@@CONFIG_DIR@@/client-keystore-pki.p12</JAVAX_NET_SSL_TRUSTSTORE>
	 *     
	 * <JAVAX_NET_SSL_TRUSTSTORE_PASSWORD>@@PP@@KEYSTORE_PASSWORD@@PP@@</JAVAX_NET_SSL_TRUSTSTORE_PASSWORD>
	 *     
	 * <DMT_SERVER_URL></DMT_SERVER_URL>
	 *     
	 * <CONTEXTE_LPS_NOM></CONTEXTE_LPS_NOM>
	 *     
	 * <CONTEXTE_LPS_VERSION>1</CONTEXTE_LPS_VERSION>
	 *     
	 * <CONTEXTE_LPS_IDAM_VALUE></CONTEXTE_LPS_IDAM_VALUE>
	 *     
	 * <CONTEXTE_LPS_INSTANCE></CONTEXTE_LPS_INSTANCE>
	 *     
	 * <CRL_URL></CRL_URL>
	 *     
	 * <IDENTIFIANT_STRUCTURE></IDENTIFIANT_STRUCTURE>
	 *     
	 * <VITALE_NIR_CERTIFIE_CLE></VITALE_NIR_CERTIFIE_CLE>
	 *     
	 * <VITALE_NIR_CERTIFIE_DATE></VITALE_NIR_CERTIFIE_DATE>
	 *     
	 * <VITALE_NIR_CERTIFIE_VALEUR></VITALE_NIR_CERTIFIE_VALEUR>
	 *     
	 * <MICA_ENABLED>false</MICA_ENABLED>
	 *     
	 * <VITALE_AMO_CAISSE>075</VITALE_AMO_CAISSE>
	 *     
	 * <VITALE_AMO_CENTRE>06</VITALE_AMO_CENTRE>
	 *     
	 * <VITALE_AMO_REGIME>00</VITALE_AMO_REGIME>
	 *     
	 * <VITALE_AMO_MATRICULE_CLE></VITALE_AMO_MATRICULE_CLE>
	 *     
	 * <VITALE_AMO_MATRICULE_VALUE></VITALE_AMO_MATRICULE_VALUE>
	 *     
	 * <VITALE_CARTE_NATURE>C</VITALE_CARTE_NATURE>
	 *     
	 * <VITALE_NUM_SERIE></VITALE_NUM_SERIE>
	 *     
	 * <VITALE_NOM_USUEL></VITALE_NOM_USUEL>
	 *     
	 * <VITALE_PRENOM></VITALE_PRENOM>
	 *     
	 * <VITALE_DATE_NAISSANCE_VALUE></VITALE_DATE_NAISSANCE_VALUE>
	 *     
	 * <VITALE_DATE_NAISSANCE_RANG>00</VITALE_DATE_NAISSANCE_RANG>
	 *     
	 * </IMTI_TELESERVICE>
	 * }
	 * </pre>
	 * 
	 * 
	 * @return IMTIResponse encoded base64
	 * @throws Exception
	 */
	public String teleserviceImti(String bufferXML, String ressourceCPS, String ressourceVitale) throws Exception {
		Base64 b64 = new Base64();
		Document docXml = createBuilder().build(new StringReader(new String(b64.decode(bufferXML))));
		Element root = docXml.getRootElement();

		IMTIResponse retVal = new IMTIResponse();

		Map<String, String> parameters = new HashMap<String, String>();
		// The input is split across two maps: parameters goes to init and holds connection and
		// context settings, and sessionParameters goes to initSession and is reused for the query,
		// holding the card and beneficiary data.
		Map<String, String> sessionParameters = new HashMap<String, String>();

		if (root.getChild("HTTP_PROXY_HOST") != null) {
			parameters.put("http.proxyHost", root.getChild("HTTP_PROXY_HOST").getValue());
		}
		if (root.getChild("HTTP_PROXY_PORT") != null) {
			parameters.put("http.proxyPort", root.getChild("HTTP_PROXY_PORT").getValue());
		}
		parameters.put("javax.net.ssl.trustStore", root.getChild("JAVAX_NET_SSL_TRUSTSTORE").getValue());
		parameters.put("javax.net.ssl.trustStorePassword", root.getChild("JAVAX_NET_SSL_TRUSTSTORE_PASSWORD").getValue());
		// DMT_SERVER_URL fills dmt.client.prefixUrl, and this method reads no ADR_SERVER_URL
		// element.
		parameters.put("dmt.client.prefixUrl", root.getChild("DMT_SERVER_URL").getValue());
		parameters.put("contexteLPS.lps.nom", root.getChild("CONTEXTE_LPS_NOM").getValue());
		parameters.put("contexteLPS.lps.version", root.getChild("CONTEXTE_LPS_VERSION").getValue());
		parameters.put("contexteLPS.lps.idam.value", root.getChild("CONTEXTE_LPS_IDAM_VALUE").getValue());
		parameters.put("cnam.crl.url", root.getChild("CRL_URL").getValue());
		parameters.put("contexteLPS.lps.instance", root.getChild("CONTEXTE_LPS_INSTANCE").getValue());
		parameters.put("mica.enabled", root.getChild("MICA_ENABLED").getValue());

		// CNAM_CLIENT_PS goes into the session map here, while teleserviceAdri puts it with all
		// other values in its single map.
		if (root.getChild("CNAM_CLIENT_PS") != null) {
			sessionParameters.put("cnam.client.ps", root.getChild("CNAM_CLIENT_PS").getValue());
		}
		// IDENTIFIANT_STRUCTURE and VITALE_NUM_SERIE are required here: if either is missing,
		// getChild returns null and the method throws before the try.
		sessionParameters.put("identifiant.structure", root.getChild("IDENTIFIANT_STRUCTURE").getValue());
		sessionParameters.put("carte.identificationExterne.numSerie", root.getChild("VITALE_NUM_SERIE").getValue());
		sessionParameters.put("contratAMO.organismeAMO.codeCaisse", root.getChild("VITALE_AMO_CAISSE").getValue());
		sessionParameters.put("contratAMO.organismeAMO.codeCentre", root.getChild("VITALE_AMO_CENTRE").getValue());
		sessionParameters.put("contratAMO.organismeAMO.codeRegime", root.getChild("VITALE_AMO_REGIME").getValue());
		sessionParameters.put("contratAMO.matriculeAssure.cle", root.getChild("VITALE_AMO_MATRICULE_CLE").getValue());
		sessionParameters.put("contratAMO.matriculeAssure.value", root.getChild("VITALE_AMO_MATRICULE_VALUE").getValue());
		sessionParameters.put("beneficiaire.identite.dateNaissance.rang", root.getChild("VITALE_DATE_NAISSANCE_RANG").getValue());
		sessionParameters.put("beneficiaire.identite.dateNaissance.value", root.getChild("VITALE_DATE_NAISSANCE_VALUE").getValue());
		// Name and first name are sent only by this method; teleserviceAdri reads no
		// VITALE_NOM_USUEL or VITALE_PRENOM.
		sessionParameters.put("beneficiaire.identite.nomDetaille.nomUsuel", root.getChild("VITALE_NOM_USUEL").getValue());
		sessionParameters.put("beneficiaire.identite.nomDetaille.prenom", root.getChild("VITALE_PRENOM").getValue());
		
		if (root.getChild("VITALE_NIR_CERTIFIE_VALEUR") != null) {
			sessionParameters.put("beneficiaire.identite.NIRcertifie.value", root.getChild("VITALE_NIR_CERTIFIE_VALEUR").getValue());
		}
		if (root.getChild("VITALE_NIR_CERTIFIE_CLE") != null) {
			sessionParameters.put("beneficiaire.identite.NIRcertifie.cle", root.getChild("VITALE_NIR_CERTIFIE_CLE").getValue());
		}
		if (root.getChild("VITALE_NIR_CERTIFIE_DATE") != null) {
			sessionParameters.put("beneficiaire.identite.NIRcertifie.dateCertification", root.getChild("VITALE_NIR_CERTIFIE_DATE").getValue());
		}

		if (root.getChild("VITALE_CARTE_NATURE") != null) {
			sessionParameters.put("carte.nature", root.getChild("VITALE_CARTE_NATURE").getValue());
		}

		sessionParameters.put("codeSpecialiteAMO", root.getChild("CODE_SPECIALITE_AMO").getValue());

		// The resources go into parameters, so the client receives them through init, not through
		// the session map.
		parameters.put("ressourceCPS", ressourceCPS);
		parameters.put("ressourceVitale", ressourceVitale);

		logger.info("Ressource CPS    = " + ressourceCPS);
		logger.info("Ressource Vitale = " + ressourceVitale);
		logger.info("Appel de la fonction CLM : acquerirLesDroits");

		
		
		try {
			DMTClient client = DMTClient.Factory.getInstance();
			// The three calls run in this order on the factory instance: init with connection
			// settings, initSession with card data, then the structured query with the same
			// session map. An exception at any step skips the remaining steps and lands in a
			// catch.
			client.init(parameters);
			client.initSession(sessionParameters);
			SIINFOMTSIINFOMT response = client.infosMTStructuredResponse(sessionParameters);
			retVal.setReturnObject(response);
			retVal.setException(null);
			retVal.setGenericException(null);
			retVal.setChecked(true);
			// Same null-beneficiary path as the file variant: a null getBENEFICIAIRE() result ends
			// in the generic catch and discards the response just stored.
			if (response.getBENEFICIAIRE().getIMT() != null) {
				try {
					logger.info("Service IMTI :" + response.getBENEFICIAIRE().getIMT().getNomUsage() + " " + response.getBENEFICIAIRE().getIMT().getPrenom());
				} catch (Exception e) {
					// a failure while logging is ignored
				}
			}
		} catch (DMTException e) {
			// Logging and slot handling match the IMTI file variant, so both IMTI methods give
			// callers the same response shape.
			logger.error("DMT Exception\n", e);
			logger.info("Detail code  : " + e.getDetailCode());
			logger.info("Detail label : " + e.getDetailLabel());
			logger.info("Error code   : " + e.getErrorCode());

			retVal.setReturnObject(null);
			retVal.setException(e);
			retVal.setGenericException(null);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		catch (CNAMCoreException e) {
			retVal.setReturnObject(null);
			retVal.setCnamException(e);
			retVal.setException(null);
			retVal.setGenericException(null);
			retVal.setChecked(false);
		}

		catch (Exception e) {
			e.printStackTrace();
			retVal.setReturnObject(null);
			retVal.setGenericException(e);
			retVal.setCnamException(null);
			retVal.setChecked(false);
		}

		// Same serialization step as the other methods; a non-serializable field in the response
		// or its contents makes this method throw.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bOut);
		oos.writeObject(retVal);

		return b64.encode(bOut.toByteArray());

	}

}
