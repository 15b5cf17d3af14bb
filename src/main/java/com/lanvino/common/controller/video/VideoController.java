package com.lanvino.common.controller.video;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.Log;

/**
 * Video of the calls: whether an account may use video, and each call's VideoData (offered,
 * started, capture on or off, camera). The SDK stand-in carries no media, so a started video sends
 * while capture is on and receives nothing.
 */
public class VideoController {

    private static final String TAG = "VideoController";

    private final Context mContext;
    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final NetworkModule mNetworkModule;
    private final JavaSupplier<?> mCameraInitializer;
    private final JavaSupplier<?> mCameraDevicesRegistry;
    private final JavaSupplier<?> mAppCamera;
    private final SparseArray<VideoData> mVideos = new SparseArray<>();

    public VideoController(@NonNull Context context, @NonNull Settings settings, @NonNull IAccounts accounts,
                           @NonNull NetworkModule networkModule, @NonNull JavaSupplier<?> cameraInitializer,
                           @NonNull JavaSupplier<?> cameraDevicesRegistry, @NonNull JavaSupplier<?> appCamera) {
        mContext = context;
        mSettings = settings;
        mAccounts = accounts;
        mNetworkModule = networkModule;
        mCameraInitializer = cameraInitializer;
        mCameraDevicesRegistry = cameraDevicesRegistry;
        mAppCamera = appCamera;
    }

    /** Video is on in the app's settings and in the account's. */
    public boolean isVideoEnabled(@Nullable Account account) {
        return account != null && mSettings.getBool(ESetting.VideoEnabled) && account.getBool(EAccountSetting.VideoEnabled);
    }

    @Nullable
    public synchronized VideoData getVideoData(int callId) {
        return mVideos.get(callId);
    }

    /** The call offers or accepted video; it starts once the call is connected. */
    public synchronized VideoData initVideo(int callId) {
        VideoData video = mVideos.get(callId);
        if (video == null) {
            video = new VideoData(callId);
            mVideos.put(callId, video);
        }
        if (video.getState() == null) {
            video.setState(VideoData.EVideoState.Inited);
        }
        return video;
    }

    public synchronized boolean startVideo(int callId) {
        VideoData video = initVideo(callId);
        video.setState(VideoData.EVideoState.Started);
        video.setVideoRejected(false);
        video.setSendLocalVideo(true);
        Log.d(TAG, "startVideo - call " + callId);
        return true;
    }

    public synchronized boolean stopVideo(int callId) {
        VideoData video = mVideos.get(callId);
        if (video == null || video.getState() == null) {
            return false;
        }
        video.setState(null);
        video.setSendLocalVideo(false);
        video.setReceivingVideo(false);
        return true;
    }

    /** Capture on or off for a started video; returns false when the call has none. */
    public synchronized boolean setCapture(int callId, boolean on) {
        VideoData video = mVideos.get(callId);
        if (video == null || video.getState() != VideoData.EVideoState.Started) {
            return false;
        }
        video.setSendLocalVideo(on);
        return true;
    }

    public synchronized boolean swapCamera(int callId) {
        VideoData video = mVideos.get(callId);
        if (video == null || video.getState() != VideoData.EVideoState.Started) {
            return false;
        }
        video.swapCamera();
        return true;
    }

    /** The call has ended: its video data is handed back and forgotten. */
    @Nullable
    public synchronized VideoData removeVideoData(int callId) {
        VideoData video = mVideos.get(callId);
        mVideos.remove(callId);
        return video;
    }

    public synchronized void shutdown() {
        mVideos.clear();
    }
}
