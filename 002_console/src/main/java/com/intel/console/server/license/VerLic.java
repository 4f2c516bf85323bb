package com.intel.console.server.license;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Verifies the enveloped XML signature of a perpetual licence. Only a signature that covers the
 * whole licence and is made with the key of a trusted signer's certificate verifies; anything
 * else is refused.
 */
public class VerLic {

    /**
     * The certificates of the licence signers this console trusts. The signing certificate of the
     * product's maker is not available to this build, so none is trusted and every signature is
     * refused.
     */
    private static final X509Certificate[] TRUSTED_SIGNERS = new X509Certificate[0];

    private VerLic() {
    }

    /**
     * True only if the licence read from in carries one signature, over the whole document, that
     * verifies with the key of a trusted signer named in its KeyInfo.
     */
    public static boolean verifySignature(InputStream in) throws InvalidKeyException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Unreadable licence: " + e.getMessage(), e);
        }
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() != 1) {
            return false;
        }
        DOMValidateContext context = new DOMValidateContext(new TrustedSignerKeySelector(), signatures.item(0));
        try {
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            boolean coversLicence = false;
            for (Object reference : signature.getSignedInfo().getReferences()) {
                coversLicence |= "".equals(((Reference) reference).getURI());
            }
            return coversLicence && signature.validate(context);
        } catch (MarshalException e) {
            throw new SignatureException("Malformed licence signature", e);
        } catch (XMLSignatureException e) {
            if (e.getCause() instanceof KeySelectorException) {
                return false;
            }
            throw new SignatureException("Licence signature not verifiable", e);
        }
    }

    /**
     * Gives the public key of a certificate in the KeyInfo only if that certificate is a trusted
     * signer's.
     */
    private static class TrustedSignerKeySelector extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object info : keyInfo.getContent()) {
                    if (!(info instanceof X509Data)) {
                        continue;
                    }
                    for (Object data : ((X509Data) info).getContent()) {
                        if (data instanceof X509Certificate && Arrays.asList(TRUSTED_SIGNERS).contains(data)) {
                            final Key key = ((X509Certificate) data).getPublicKey();
                            return new KeySelectorResult() {
                                @Override
                                public Key getKey() {
                                    return key;
                                }
                            };
                        }
                    }
                }
            }
            throw new KeySelectorException("The licence is not signed by a trusted signer");
        }
    }
}
