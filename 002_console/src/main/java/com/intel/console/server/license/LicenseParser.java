/*
 * Parses a license XML document from raw bytes and keeps the product name, request ID, node limit,
 * expiry date, feature value and license type in fields that callers read through getters after
 * calling parse. parse builds a DOM with getLicenseDoc and reads each value through parseNodeValue
 * and getXmlNode. It then decides validity: a license without a RequestId is a Trial and needs no
 * signature, while one with a RequestId is Perpetual and must pass VerLic.verifySignature and
 * match this machine's LicenseUtility.getRequestId. Exceptions inside parse clear valid instead of
 * propagating, so callers must check isValid and isApplicable before trusting the other fields.
 */
package com.intel.console.server.license;

import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LicenseParser {

    /**
     * Reads ExpiryDate as a day with no time, so the resulting Date is midnight at the start of
     * that day in the default time zone; text this pattern cannot parse makes parse fail and marks
     * the license invalid.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");
    private static final String TAG_LICENSE = "License";
    /**
     * Each path selects the named child of any License element in the document; getXmlNode uses
     * only the first match.
     */
    private static final String XPATH_PRODUCT_NAME = "//" + TAG_LICENSE
            + "/ProductName";
    private static final String XPATH_REQUEST_ID = "//" + TAG_LICENSE
            + "/RequestId";
    private static final String XPATH_EXPIRY_DATE = "//" + TAG_LICENSE
            + "/ExpiryDate";
    private static final String XPATH_NODE_LIMIT = "//" + TAG_LICENSE
            + "/NodeLimit";
    private static final String XPATH_FEATURE = "//" + TAG_LICENSE
            + "/Feature";

    protected String productName;
    protected String requestId;
    /**
     * feature stays 0 when Feature holds non-numeric text, and nodeLimit stays -1 when NodeLimit
     * is missing or not an integer.
     */
    protected int feature = 0;
    protected int nodeLimit = -1;
    protected Date expiryDate;
    protected LicenseType type;
    /**
     * valid means the root is License, parsing succeeded and, for Perpetual, the signature and
     * request ID both matched; applicable only means the root is License.
     */
    protected boolean valid;
    protected boolean applicable;

    /**
     * Resolves a fixed set of prefixes to namespace URIs for XPath; an unknown prefix maps to the
     * empty string, a null prefix throws, and the reverse lookups are unsupported. The path
     * constants in this class use no prefixes, so these mappings do not affect their evaluation.
     */
    private static class PerpetualLicenseNamespaceContext implements
            NamespaceContext {
        @Override
        public String getNamespaceURI(String prefix) {
            if (prefix == null) {
                throw new NullPointerException("Null prefix");
            } else if ("lns".equals(prefix)) {
                return "http://www.dell.com/2011/12G/licensing";
            } else if ("ds".equals(prefix)) {
                return "http://www.w3.org/2000/09/xmldsig#";
            } else if ("xsi".equals(prefix)) {
                return "http://www.w3.org/2001/XMLSchema-instance";
            } else if ("dsig".equals(prefix)) {
                return "http://www.w3.org/2000/09/xmldsig#";
            } else if ("xml".equals(prefix)) {
                return "http://www.w3.org/XML/1998/namespace";
            }
            return "";
        }

        @Override
        public String getPrefix(String prefix) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator getPrefixes(String prefix) {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * @param licenseBytes The license bytes
     */
    public void parse(byte[] licenseBytes) {
        try {
            Document licenseDoc = getLicenseDoc(new ByteArrayInputStream(
                    licenseBytes));

            Element root = licenseDoc.getDocumentElement();
            // Both flags become true only when the root element is named License; any other root
            // ends parsing with both false.
            valid = applicable = TAG_LICENSE.equals(root.getNodeName());
            if (!applicable) {
                return;
            }

            productName = parseNodeValue(licenseDoc, XPATH_PRODUCT_NAME);

            requestId = parseNodeValue(licenseDoc, XPATH_REQUEST_ID);

            try {
                // A missing NodeLimit gives the empty string, parseInt throws, and nodeLimit keeps
                // -1, which LicenseUtility treats as no limit.
                nodeLimit = Integer.parseInt(parseNodeValue(licenseDoc,
                        XPATH_NODE_LIMIT));
            } catch (NumberFormatException nfe) {
                // do nothing
            }

            // Unlike NodeLimit, a missing or malformed ExpiryDate is not tolerated: parsing the
            // empty string throws, the outer catch clears valid, and applicable stays true.
            expiryDate = DATE_FORMAT.parse(parseNodeValue(licenseDoc,
                    XPATH_EXPIRY_DATE));
            // An absent or empty RequestId selects Trial and leaves valid true without any
            // signature check; otherwise the license must verify and its RequestId must equal this
            // host's ID, ignoring case.
            if (requestId == null || requestId.isEmpty()) {
                type = LicenseType.Trial;
            } else {
                type = LicenseType.Perpetual;
                valid = isLicenseActive(licenseBytes)
                        && LicenseUtility.getRequestId().equalsIgnoreCase(
                                requestId);
            }

            try {
                String featureString = parseNodeValue(licenseDoc, XPATH_FEATURE);
                // Example: a trial with no Feature element gets 3, setting both FEATURE_DCM (1)
                // and FEATURE_VGTW (2) bits, while a perpetual one gets 1.
                if (featureString.isEmpty()) {
                    //if not set means all or trial is kind of all
                    if (type == LicenseType.Trial) {
                        feature = 3;
                    } else {
                        feature = 1;
                    }
                } else {
                    feature = Integer.parseInt(featureString);
                }
            } catch (NumberFormatException nfe) {
                // do nothing
            }

        } catch (Exception e) {
            // Reached for errors from getLicenseDoc, a null byte array or an unparsable expiry
            // date; the license is reported invalid and the error is only logged.
            valid = false;
            AppLogger.debug("Excetpion in parse license: " + e);
        }
    }

    /**
     * Gives VerLic a fresh stream over the same bytes, because the stream passed to getLicenseDoc
     * has already been read.
     */
    private boolean isLicenseActive(byte[] licenseBytes)
            throws InvalidKeyException, CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, IOException {
        return VerLic.verifySignature(new ByteArrayInputStream(licenseBytes));
    }

    /**
     * Creates a new XPath on each call and returns the first matching node in document order, or
     * null when nothing matches or path is null; the loop body returns on its first pass.
     */
    private static Node getXmlNode(Document document, String path)
            throws XPathExpressionException {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        xpath.setNamespaceContext(new PerpetualLicenseNamespaceContext());

        if (path != null) {
            XPathExpression expr = xpath.compile(path);
            NodeList nodes = (NodeList) expr.evaluate(document,
                    XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                return nodes.item(i);
            }
        }
        return null;
    }

    /**
     * Returns the text content of the first node matching path, or the empty string when no node
     * matches or evaluation throws, so missing elements show up to callers as empty strings rather
     * than exceptions.
     */
    private static String parseNodeValue(Document document, String path) {
        try {
            Node productNameNode = getXmlNode(document, path);
            if (productNameNode == null) {
                return "";
            }
            return productNameNode.getTextContent();
        } catch (Exception e) {
            AppLogger.debug("Excetpion in getting from " + path + "license: "
                    + e);
        }
        return "";
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getProductName() {
        return productName;
    }

    public String getRequestId() {
        return requestId;
    }

    public LicenseType getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isApplicable() {
        return applicable;
    }

    public int getNodeLimit() {
        return nodeLimit;
    }

    /**
     * Builds a DOM parser that rejects any DOCTYPE declaration and loads no external entities,
     * external DTDs or XInclude content, then parses the stream. Builder setup failure throws
     * ConsoleInternalException, malformed XML ConsoleFileFormatException with a localized message,
     * and read errors ConsoleIoException.
     */
    public static Document getLicenseDoc(InputStream inputStream)
            throws ConsoleFileFormatException, ConsoleIoException {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(
                    "http://javax.xml.XMLConstants/feature/secure-processing",
                    true);

            dbf.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            dbf.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            dbf.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            dbf.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);

            builder = dbf.newDocumentBuilder();
        } catch (Exception e) {
            throw new ConsoleInternalException("Fail to create document builder!",
                                               -1911816446);
        }
        Document licenseDoc;
        try {
            licenseDoc = builder.parse(inputStream);
        } catch (SAXException e) {
            AppLogger.error(e);
            throw new ConsoleFileFormatException(
                    ConsoleResource.getMessage("license_error_parse_failed"),
                    -1911816445);
        } catch (IOException e) {
            AppLogger.error(e);
            throw new ConsoleIoException(
                    e.getMessage(),
                                     -1911816439);
        }
        // Merges adjacent text nodes and drops empty ones before the document is returned.
        licenseDoc.normalize();
        return licenseDoc;
    }

    public int getFeature() {
        return feature;
    }

    /**
     * Overrides the value computed by parse; a later parse call replaces it again when the Feature
     * text is empty or numeric.
     */
    public void setFeature(int feature) {
        this.feature = feature;
    }

}
