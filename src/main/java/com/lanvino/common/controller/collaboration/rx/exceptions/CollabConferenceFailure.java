package com.lanvino.common.controller.collaboration.rx.exceptions;

/** The conference service answered a request with a failure. */
public class CollabConferenceFailure extends Exception {
    private final String mFailureReason;

    public CollabConferenceFailure(String failureReason) {
        super(failureReason);
        mFailureReason = failureReason;
    }

    public String getFailureReason() {
        return mFailureReason;
    }
}
