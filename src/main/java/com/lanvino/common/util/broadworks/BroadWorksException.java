package com.lanvino.common.util.broadworks;

/** A BroadWorks request could not be made or the XSI server refused or garbled its answer. */
public class BroadWorksException extends Exception {

    public BroadWorksException(String message) {
        super(message);
    }

    public BroadWorksException(String message, Throwable cause) {
        super(message, cause);
    }
}
