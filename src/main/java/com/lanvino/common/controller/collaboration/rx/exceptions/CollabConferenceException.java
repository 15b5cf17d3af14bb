package com.lanvino.common.controller.collaboration.rx.exceptions;

/** A conference request that could not be made. */
public class CollabConferenceException extends Exception {
    public CollabConferenceException(String message) {
        super(message);
    }
}
