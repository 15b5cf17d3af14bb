/*
 * Carries the domain, proxy, port, room and login of a conference chat as one value that cannot
 * change after construction; nothing here checks the values or connects.
 */
package com.lanvino.common.controller.collaboration.utils;

import androidx.annotation.NonNull;

/** Where a conference's chat room is and how to log in to it. */
public class CollabXmppChatInfo {
    private final String mDomain;
    private final String mProxy;
    /**
     * The port is kept as given, with no range check.
     */
    private final int mPort;
    private final String mChatRoomJid;
    private final String mUsername;
    private final String mPassword;

    public CollabXmppChatInfo(String domain, String proxy, int port, String chatRoomJid, String username, String password) {
        mDomain = domain;
        mProxy = proxy;
        mPort = port;
        mChatRoomJid = chatRoomJid;
        mUsername = username;
        mPassword = password;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getProxy() {
        return mProxy;
    }

    public int getPort() {
        return mPort;
    }

    public String getChatRoomJid() {
        return mChatRoomJid;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the room and user@domain; the proxy, port and password do not appear in the
        // result.
        return "CollabXmppChatInfo{" + mChatRoomJid + " as " + mUsername + "@" + mDomain + "}";
    }
}
