package com.torveno.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an XML file into a tree of XMLNodes (elements and their attributes).
 */
public class XMLReader {
    private final File file;

    public XMLReader(File file) {
        this.file = file;
    }

    /**
     * Parses the file. Gives a document node whose child is the root element, or null when the file
     * does not exist; a file that cannot be read or parsed throws XMLException.
     */
    public XMLNode buildXMLNode() throws XMLException {
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Parse errors are thrown (and reported as XMLException), not printed
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(file);
            XMLNode documentNode = new XMLNode("#document");
            documentNode.addChildNode(buildNode(document.getDocumentElement()));
            return documentNode;
        } catch (ParserConfigurationException e) {
            throw new XMLException("Could not create XML parser", e);
        } catch (SAXException e) {
            throw new XMLException("Could not parse " + file, e);
        } catch (IOException e) {
            throw new XMLException("Could not read " + file, e);
        }
    }

    private static XMLNode buildNode(Element element) {
        XMLNode node = new XMLNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            node.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                node.addChildNode(buildNode((Element) child));
            }
        }
        return node;
    }
}
