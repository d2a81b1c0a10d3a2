// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.error;

/**
 * Stand-in for the Evernote SDK's EDAMNotFoundException, not the real SDK: an object the call names (by guid) does not exist.
 * It extends Exception, not org.apache.thrift.TException.
 */
public class EDAMNotFoundException extends Exception {
    public EDAMNotFoundException(String message) {
        super(message);
    }
}
