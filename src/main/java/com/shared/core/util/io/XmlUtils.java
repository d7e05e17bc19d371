package com.shared.core.util.io;

import org.w3c.dom.Document;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XML helpers.
 */
public class XmlUtils {

    /**
     * Text of the node the XPath expression selects; "" when there is none.
     */
    public static String evaluate(Document doc, String xpath) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc).trim();
    }
}
