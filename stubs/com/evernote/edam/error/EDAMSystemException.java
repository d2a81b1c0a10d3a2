// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.error;

/**
 * Stand-in for the Evernote SDK's EDAMSystemException, not the real SDK: the service failed (the stand-in never throws it).
 * It extends Exception, not org.apache.thrift.TException.
 */
public class EDAMSystemException extends Exception {
    public EDAMSystemException(String message) {
        super(message);
    }
}
