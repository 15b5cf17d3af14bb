package com.lanvino.common.controller.video;

/**
 * Video of one call: null state while the call has none, Inited once video is offered or accepted,
 * Started while it runs.
 */
public class VideoData {

    public enum EVideoState {
        Inited,
        Started
    }

    public enum ECameraFacing {
        Front
    }

    private final int mCallId;
    private EVideoState mState;
    private boolean mSendLocalVideo;
    private boolean mReceivingVideo;
    private boolean mVideoRejected;
    private ECameraFacing mCameraFacing = ECameraFacing.Front;
    private boolean mCameraSwapped;

    public VideoData(int callId) {
        mCallId = callId;
    }

    public int getCallId() {
        return mCallId;
    }

    public EVideoState getState() {
        return mState;
    }

    void setState(EVideoState state) {
        mState = state;
    }

    public boolean getSendLocalVideo() {
        return mSendLocalVideo;
    }

    void setSendLocalVideo(boolean send) {
        mSendLocalVideo = send;
    }

    public boolean getReceivingVideo() {
        return mReceivingVideo;
    }

    void setReceivingVideo(boolean receiving) {
        mReceivingVideo = receiving;
    }

    public boolean getVideoRejected() {
        return mVideoRejected;
    }

    void setVideoRejected(boolean rejected) {
        mVideoRejected = rejected;
    }

    /** The camera in use; a swap turns away from the front one (null stands for any other). */
    public ECameraFacing getCameraFacing() {
        return mCameraSwapped ? null : mCameraFacing;
    }

    void swapCamera() {
        mCameraSwapped = !mCameraSwapped;
    }
}
