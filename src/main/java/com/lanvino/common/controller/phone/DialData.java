/*
 * Holds the parameters of one outgoing call as public mutable fields, so any holder of a DialData
 * can change them after construction. The constructors are package-private, so only code in this
 * package can build one. The nine-argument form leaves isVccs false, and neither constructor sets
 * suppressCallUI, which stays false until assigned.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.sdkwrapper.CallData;

public class DialData {
    public String contact;
    public String nickname;
    public String contactDisplayName;
    public boolean offerVideo;
    public boolean forGrab;
    public boolean isPrefixCall;
    public CallData.ECallType callType;
    public CallData.ECallType intercomCallType;
    public int callingMode;
    public boolean suppressCallUI = false;
    public boolean isVccs = false;

    /**
     * callType and intercomCallType share a type and sit next to each other, so swapping them
     * still compiles; callers must keep this order.
     */
    DialData(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab, CallData.ECallType callType,
             CallData.ECallType intercomCallType, boolean isPrefixCall, int callingMode) {
        super();
        this.contact = contact;
        this.nickname = nickname;
        this.contactDisplayName = contactDisplayName;
        this.offerVideo = offerVideo;
        this.forGrab = forGrab;
        this.intercomCallType = intercomCallType;
        this.callType = callType;
        this.isPrefixCall = isPrefixCall;
        this.callingMode = callingMode;
        isVccs = false;
    }

    DialData(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab, CallData.ECallType callType,
             CallData.ECallType intercomCallType, boolean isPrefixCall, int callingMode, boolean isVccs) {
        super();
        this.contact = contact;
        this.nickname = nickname;
        this.contactDisplayName = contactDisplayName;
        this.offerVideo = offerVideo;
        this.forGrab = forGrab;
        this.intercomCallType = intercomCallType;
        this.callType = callType;
        this.isPrefixCall = isPrefixCall;
        this.callingMode = callingMode;
        this.isVccs = isVccs;
    }
}
