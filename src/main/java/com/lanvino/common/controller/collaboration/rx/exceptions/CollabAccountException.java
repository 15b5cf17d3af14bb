package com.lanvino.common.controller.collaboration.rx.exceptions;

/** No conference account can serve the request. */
public class CollabAccountException extends Exception {
    public CollabAccountException(String message) {
        super(message);
    }
}
