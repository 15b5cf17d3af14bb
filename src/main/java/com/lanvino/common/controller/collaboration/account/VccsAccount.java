package com.lanvino.common.controller.collaboration.account;

/**
 * The conference account a joined conference is subscribed through: registered while the
 * conference's SIP account is.
 */
public class VccsAccount {
    private final int mId;
    private volatile EAccountState mState = EAccountState.UNREGISTERED;

    public VccsAccount(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public EAccountState getState() {
        return mState;
    }

    public void setState(EAccountState state) {
        mState = state;
    }
}
