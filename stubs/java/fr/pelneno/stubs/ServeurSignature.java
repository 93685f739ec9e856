/*
 * Runs an XML-RPC web server whose "Signature" handler parses the posted bytes as a
 * namespace-aware XML document and adds an enveloped RSA-SHA256 signature with a SHA-256 digest
 * over the whole document. The signature carries the public key in its KeyInfo, and the handler
 * returns the serialized result. main generates the shared static key pair before starting the
 * server, because signMessage reads it.
 */
package fr.pelneno.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * REMPLAÇANT (stand-in) du service de signature appelé par DemonXMLRPCClient, absent du programme.
 * Sert le seul appel XML-RPC Signature.signMessage(byte[]) : le message SOAP est renvoyé
 * avec une signature XML enveloppée, faite avec une clé RSA générée au démarrage.
 *
 * Usage : ServeurSignature [port] (8082 par défaut)
 */
public class ServeurSignature {

    private static KeyPair cles;

    /**
     * Handler XML-RPC "Signature"
     */
    public static class Signature {

        public byte[] signMessage(byte[] message) throws Exception {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            org.w3c.dom.Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(message));

            XMLSignatureFactory fabrique = XMLSignatureFactory.getInstance("DOM");
            Reference reference = fabrique.newReference("", fabrique.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fabrique.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = fabrique.newSignedInfo(
                    fabrique.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fabrique.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory kif = fabrique.getKeyInfoFactory();
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(cles.getPublic())));
            fabrique.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(cles.getPrivate(), document.getDocumentElement()));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        cles = generateur.generateKeyPair();

        WebServer webServer = new WebServer(port);
        PropertyHandlerMapping phm = new PropertyHandlerMapping();
        phm.addHandler("Signature", Signature.class);
        webServer.getXmlRpcServer().setHandlerMapping(phm);
        webServer.start();
        System.out.println("Service de signature (remplaçant) actif sur le port " + port);
    }
}
