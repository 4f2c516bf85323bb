/*
 * Builds a perpetual licence for this host and signs it with an enveloped XML signature, using a
 * key pair made during the test. The licence then goes to LicenseParser as serialized bytes. It
 * starts as a fixed XML string, is parsed into a namespace-aware DOM and signed through the XML
 * Digital Signature API. It is then written back out to bytes and passed to parse, after which the
 * public type and valid fields are read.
 */
package com.intel.console.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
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
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A perpetual licence for this host counts as valid only with a signature VerLic can verify; no
 * signer is trusted here, so a licence signed with any key at hand is refused.
 */
public class LicenseParserTest {

    /**
     * The request id is taken from LicenseUtility when the class loads, so the licence names the
     * host the test runs on; every other field is a fixed value.
     */
    private static final String LICENCE = "<License><ProductName>Console</ProductName><RequestId>"
            + LicenseUtility.getRequestId() + "</RequestId><ExpiryDate>2099-12-31</ExpiryDate>"
            + "<NodeLimit>10</NodeLimit><Feature>3</Feature></License>";

    @Test
    public void licenceSignedByAnUntrustedKeyIsRefused() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The DOM signing API needs a namespace-aware document, because the Signature element it
        // inserts belongs to the XML signature namespace.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(LICENCE)));

        // A fresh 2048-bit RSA pair is made on each run, so the signing key exists only inside
        // this test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The empty URI references the whole document, and the enveloped transform leaves the
        // Signature element out of the digest, which lets the signature sit inside the element it
        // signs.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Putting the public key into KeyInfo means the document carries a key that does verify
        // its own signature; sign appends the Signature element as the last child of the License
        // root.
        fac.newXMLSignature(signedInfo, kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keyPair.getPublic()))))
                .sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

        LicenseParser parser = new LicenseParser();
        parser.parse(signed.toByteArray());
        // The licence is still classed as perpetual, yet valid stays false even though the
        // embedded key matches the signature.
        assertEquals(LicenseType.Perpetual, parser.type);
        assertFalse(parser.valid);
    }
}
