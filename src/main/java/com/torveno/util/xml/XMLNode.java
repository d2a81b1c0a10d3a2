package com.torveno.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: a name, attributes in the order they were added, and child elements. A document
 * node (from XMLReader) has the name "#document" and the root element as its child.
 */
public class XMLNode {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<XMLNode> children = new ArrayList<XMLNode>();

    public XMLNode(String name) {
        this.name = name;
    }

    /**
     * Sets an attribute; a null value means the attribute is left out when written.
     */
    public void addAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    /**
     * The attribute's value, or null when the node has no such attribute.
     */
    public String getAttributeValue(String attributeName) {
        return attributes.get(attributeName);
    }

    public void addChildNode(XMLNode child) {
        children.add(child);
    }

    /**
     * The child elements with the given name, in document order.
     */
    public List<XMLNode> getChildNodes(String childName) {
        List<XMLNode> found = new ArrayList<XMLNode>();
        for (XMLNode child : children) {
            if (child.name.equals(childName)) {
                found.add(child);
            }
        }
        return found;
    }

    /**
     * The first child element with the given name, or null when there is none.
     */
    public XMLNode getFirstChildNode(String childName) {
        for (XMLNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    String getName() {
        return name;
    }

    Map<String, String> getAttributes() {
        return attributes;
    }

    List<XMLNode> getChildren() {
        return children;
    }
}
