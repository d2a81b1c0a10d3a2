// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.error;

/**
 * Stand-in for the Evernote SDK's EDAMUserException, not the real SDK: the request is refused, e.g. a notebook name that is taken.
 * It extends Exception, not org.apache.thrift.TException.
 */
public class EDAMUserException extends Exception {
    public EDAMUserException(String message) {
        super(message);
    }
}
