package com.torveno.util.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes a tree of XMLNodes to a file as UTF-8 XML. Attribute values are escaped so that a parser
 * gives back exactly the same text, line breaks and tabs included.
 */
public class XMLWriter {
    private final File file;
    private final List<XMLNode> nodes = new ArrayList<XMLNode>();

    public XMLWriter(File file) {
        this.file = file;
    }

    /**
     * Adds a top-level node (the document's root element).
     */
    public void addXMLNode(XMLNode node) {
        nodes.add(node);
    }

    /**
     * Writes the added nodes and all their children to the file, replacing its content.
     */
    public void writeNodes() throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            for (XMLNode node : nodes) {
                writeNode(writer, node, "");
            }
        } finally {
            writer.close();
        }
    }

    private void writeNode(Writer writer, XMLNode node, String indent) throws IOException {
        writer.write(indent + "<" + node.getName());
        for (Map.Entry<String, String> attribute : node.getAttributes().entrySet()) {
            if (attribute.getValue() != null) {
                writer.write(" " + attribute.getKey() + "=\"" + escape(attribute.getValue()) + "\"");
            }
        }
        if (node.getChildren().isEmpty()) {
            writer.write("/>\n");
        } else {
            writer.write(">\n");
            for (XMLNode child : node.getChildren()) {
                writeNode(writer, child, indent + "    ");
            }
            writer.write(indent + "</" + node.getName() + ">\n");
        }
    }

    /**
     * Escapes markup characters, and writes line breaks and tabs as character references, which
     * attribute value normalisation leaves alone.
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\n': escaped.append("&#10;"); break;
                case '\r': escaped.append("&#13;"); break;
                case '\t': escaped.append("&#9;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
