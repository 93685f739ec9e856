/*
 * Sends a SOAP message to a local XML-RPC endpoint for signing and saves the reply. A SOAP
 * envelope holding one HASH element is serialised to bytes and passed as the only argument of
 * Signature.signMessage. A non-empty byte array reply is written to testPDFSign.txt, and any
 * exception is only printed.
 */
package fr.pelneno.xmlRPCServeur;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class DemonXMLRPCClient {
	/**
	 * Logger for this class
	 */
	static Logger logger = Logger.getLogger(DemonXMLRPCClient.class);

	
	public static void main(String[] args) {
		try {	
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http://127.0.0.1:8082/xmlrpc"));
			
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			
		    MessageFactory factory = MessageFactory.newInstance();
		    SOAPMessage message = factory.createMessage();
		    SOAPBody body = message.getSOAPBody();
		    SOAPElement elm = body.addChildElement(new QName("HASH"));
		    
		    elm.addTextNode("11111111111111111111111111");
		    
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    message.writeTo(out);
		    out.flush();
			
			Object[] params = new Object[] { out.toByteArray() };
			// The reply is cast to byte[], so a reply of another type throws here and ends in the
			// catch below. A null reply throws at the length check and ends there too.
			byte[] outputBytes =(byte[])client.execute("Signature.signMessage", params);
			
			if(outputBytes.length > 0) {
				try (FileOutputStream fileOut = new FileOutputStream("testPDFSign.txt")) {
					fileOut.write(outputBytes);
					fileOut.flush();
				}
			} else {
				logger.info("Problème lors de la signature du message !");
			}
		    
		  } catch(Exception ex) {
		      ex.printStackTrace();
		  }		
	}
}
