package com.torveno.util.xml;

/**
 * Thrown when an XML file cannot be read or parsed.
 */
public class XMLException extends Exception {

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
