/*
 * Shows each active call as a small circular floating window over other apps, with a contact photo
 * and a status badge, and a hang-up target at the bottom of the screen while a head is dragged. A
 * calls-API listener adds, updates and removes heads as calls start, change and end; the window
 * work is scheduled as foreground work. The heads share one visibility flag, a map of head views
 * keyed by call id, and a map of pending photo loads with the same keys. Each photo load searches
 * the contacts on the io scheduler, crops the photo to a shadowed circle on the computation
 * scheduler and applies it on the main thread. Dragging a head onto the hang-up icon ends that
 * call, and a short tap opens the call screen.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.collection.SparseArrayCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.local.ContactFetcher;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CallHeadController {

    private static final String TAG = "CallHeadController";

    /**
     * Compile-time set of the head states used by the status-icon lookup. INVALID is outside the
     * set and marks a null or ended call.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_IN_CALL, STATE_INCOMING_CALL, STATE_OUTGOING_CALL, STATE_HELD_CALL, STATE_VIDEO,
            STATE_CONFERENCE, STATE_HELD_CONFERENCE})
    @interface CallHeadState {
    }
    private static final int STATE_IN_CALL = 0x00;
    private static final int STATE_INCOMING_CALL = 0x01;
    private static final int STATE_OUTGOING_CALL = 0x02;
    private static final int STATE_HELD_CALL = 0x03;
    private static final int STATE_VIDEO = 0x04;
    private static final int STATE_CONFERENCE = 0x05;
    private static final int STATE_HELD_CONFERENCE = 0x06;
    private static final int INVALID = -1;
    /**
     * Window alpha applied to a head while its call or conference is on hold.
     */
    private static final float ALPHA_DIMMED = 0.8f;
    private static final float ALPHA_OPAQUE = 1.0f;
    /**
     * Semi-transparent black drawn as the blurred halo around each circular photo.
     */
    private static final int SHADOW_COLOR = 0xC0000000;
    private final Context mContext;
    private final ISettings<ESetting> mSettings;
    private final IPhoneCtrlEvents mPhoneCtrl;
    private final JavaSupplier<ContactFetcher.Builder> mStartContactsSearch;
    /**
     * Head windows keyed by call id, which is also each head's view id, so touch handlers and
     * listener callbacks find the same entry.
     */
    private SparseArrayCompat<ViewGroup> mCallHeads = new SparseArrayCompat<>();
    /**
     * At most one pending photo load per call id. A new load cancels and replaces the old one, and
     * an ended call or shutdown disposes it.
     */
    private SparseArrayCompat<Disposable> mAsyncOperations = new SparseArrayCompat<>();
    private ViewGroup mHangupView;
    /**
     * True only while mHangupView is attached to the window manager, so it is added once and
     * removed once.
     */
    private boolean mIsShowingHangup;
    /**
     * Visibility shared by every head and the hang-up view. Heads created or updated later copy
     * it.
     */
    private boolean mShowHeads;
    private int mHeadSize;
    private int mShadowRadius;
    private WindowManager mWindowManager;
    private LayoutInflater mLayoutInflater;
    private Paint mBitmapPaint;
    private Paint mShadowPaint;


    public CallHeadController(@NonNull Context context, @NonNull ISettings<ESetting> settings,
                              @NonNull IPhoneCtrlEvents phoneCtrl,
                              @NonNull JavaSupplier<ContactFetcher.Builder> startContactsSearch) {
        mContext = context;
        mSettings = settings;
        mPhoneCtrl = phoneCtrl;
        mStartContactsSearch = startContactsSearch;
        // Head size in pixels, used as the window size, the crop size, and the drag and hang-up
        // distance thresholds.
        mHeadSize = context.getResources().getDimensionPixelSize(R.dimen.call_head_size);
        mShadowRadius = context.getResources().getDimensionPixelSize(R.dimen.spacing_nano);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutInflater = LayoutInflater.from(context);

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBitmapPaint.setDither(false);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setColor(SHADOW_COLOR);
        // OUTER blur draws only outside the alpha mask, so the shadow is a ring around the photo
        // and does not darken it.
        mShadowPaint.setMaskFilter(new BlurMaskFilter(mShadowRadius, BlurMaskFilter.Blur.OUTER));
    }

    public void start() {
        // When this system check matches, the call-heads setting is switched off, so every entry
        // point gated by checkCallHeadsSetting stays inactive.
        if (Utils.System.isChromebook(mContext)) {
            mSettings.set(ESetting.UseCallHeads, false);
        }
        Log.i(TAG, "Started CallHeadController");
        // Call events reach this controller only after this point. Before start() no heads are
        // ever created.
        mPhoneCtrl.getCallsApi().addListener(mCallsListener);
    }

    public void shutdown() {
        // The listener is removed first so no new loads start while pending ones are being
        // cancelled. The loads are cancelled on the foreground thread, which adds them.
        mPhoneCtrl.getCallsApi().removeListener(mCallsListener);
        ThreadExecutors.scheduleForegroundWork(() -> {
            cancelAllAsyncOperations();
            hideHangupView();
            // Tags and touch listeners are cleared before each window is removed, so the holder
            // and listener are no longer referenced from the view.
            for (int i = 0; i < mCallHeads.size(); i++) {
                ViewGroup head = mCallHeads.valueAt(i);
                head.setTag(null);
                head.setOnTouchListener(null);
                mWindowManager.removeView(head);
            }
            mCallHeads.clear();
        });
        Log.i(TAG, "Destroyed CallHeadController");
    }

    /**
     * Disposes the pending photo load for one call and removes its entry. A call with no load is
     * ignored.
     */
    private void cancelAsyncOperation(int callId) {
        Disposable disposable = mAsyncOperations.get(callId);
        if (disposable != null) {
            disposable.dispose();
            mAsyncOperations.remove(callId);
        }
    }

    private void cancelAllAsyncOperations() {
        for (int i = 0; i < mAsyncOperations.size(); i++) {
            Disposable disposable = mAsyncOperations.valueAt(i);
            if (disposable != null) {
                disposable.dispose();
                // The slot is set to null after disposing, and clear() then drops every entry, so
                // nothing in the map can be disposed a second time.
                mAsyncOperations.put(mAsyncOperations.keyAt(i), null);
            }
        }
        mAsyncOperations.clear();
    }

    @SuppressLint("CheckResult")
    private final ICallsApiListener mCallsListener = new CallsApiAdapter() {

        @Override
        public void onCallUpdated(@NonNull final CallInfo call) {
            // Updates are applied only with overlay permission and the setting enabled. Otherwise
            // existing heads keep their last state.
            if (BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() &&
                    checkCallHeadsSetting()) {
                ThreadExecutors.scheduleForegroundWork(() -> {
                    ViewGroup head = mCallHeads.get(call.getCallId());
                    // Only calls that already have a head are refreshed. An update for an unknown
                    // call id does nothing.
                    if (head != null) {
                        // Draw the heads if needed
                        head.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);

                        CallHeadViewHolder holder = (CallHeadViewHolder) head.getTag();
                        updateCallHeadView(holder, call);
                    }
                });
            }
        }

        @Override
        public void onCallEnded(@NonNull final CallInfo call, final boolean noMoreCalls) {
            // Cancelled on the foreground thread, before the view is removed, so a late photo
            // result is not applied.
            ThreadExecutors.scheduleForegroundWork(() -> {
                cancelAsyncOperation(call.getCallId());
                if (noMoreCalls) {
                    // Resets mShowHeads state
                    mShowHeads = false;
                    // Hangup icon disappears
                    hideHangupView();
                }
                ViewGroup head = mCallHeads.get(call.getCallId());
                mCallHeads.remove(call.getCallId());
                // Drops the head from screen
                if (head != null) {
                    head.setTag(null);
                    head.setOnTouchListener(null);
                    mWindowManager.removeView(head);
                }
            });
        }

        @Override
        public void onNewCall(@NonNull final CallInfo call, final boolean hadNoCalls) {
            if (BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() &&
                    checkCallHeadsSetting()) {
                // Hide heads on new calls
                if (hadNoCalls) {
                    mShowHeads = false;
                }
                ThreadExecutors.scheduleForegroundWork(() -> addCallHead(call));
            }
        }
    };

    /**
     * Needs both overlay permission and the setting. Without them mShowHeads stays unchanged.
     */
    public void showCallHeads() {
        Log.d(TAG, "showCallHeads()");
        if (BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() &&
                checkCallHeadsSetting()) {
            mShowHeads = true;
            for (int i = 0; i < mCallHeads.size(); i++) {
                mCallHeads.valueAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The flag is cleared even without overlay permission, so heads added later stay hidden. Views
     * are only touched when the permission is present.
     */
    public void hideCallHeads() {
        Log.d(TAG, "hideCallHeads()");
        mShowHeads = false;
        if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays()) {
            return;
        }
        for (int i = 0; i < mCallHeads.size(); i++) {
            mCallHeads.valueAt(i).setVisibility(View.GONE);
        }
    }

    @CallHeadState
    private int getCallHeadState(@Nullable CallInfo call) {
        if (call == null || call.getState() == CallInfo.ECallState.ENDED) {
            return INVALID;
        } else if (call.isConference() && (call.isLocalHold() || call.isRemoteHold())) {
            return STATE_HELD_CONFERENCE;
        } else if (call.isConference()) {
            return STATE_CONFERENCE;
        } else if (call.getState() == CallInfo.ECallState.INCOMING) {
            return STATE_INCOMING_CALL;
        } else if (call.getState() == CallInfo.ECallState.OUTGOING) {
            return STATE_OUTGOING_CALL;
        } else if (call.isLocalHold() || call.isRemoteHold()) {
            return STATE_HELD_CALL;
        } else if (call.isVideo() && call.isSendingVideo()) {
            return STATE_VIDEO;
        } else {
            return STATE_IN_CALL;
        }
    }

    @NonNull
    private Drawable getStatusIcon(@CallHeadState int state) {
        int resId;
        switch (state) {
            case STATE_IN_CALL:
                resId = R.drawable.fab_oncall_notification;
                break;
            case STATE_INCOMING_CALL:
                resId = R.drawable.fab_incoming_notification;
                break;
            case STATE_VIDEO:
                resId = R.drawable.fab_videocall_notification;
                break;
            case STATE_OUTGOING_CALL:
                resId = R.drawable.fab_outgoing_notification;
                break;
            case STATE_CONFERENCE:
                resId = R.drawable.fab_conference_notification;
                break;
            case STATE_HELD_CALL:
            case STATE_HELD_CONFERENCE:
                resId = R.drawable.fab_onhold_notification;
                break;
            case INVALID:
            default:
                resId = R.drawable.transparent;
                break;
        }
        return mContext.getResources().getDrawable(resId);
    }

    @NonNull
    private Bitmap prepareCirclePhoto(@NonNull Bitmap source) {
        try {
            // Prepare a photo with the proper size
            Bitmap scaled = Bitmap.createScaledBitmap(source, mHeadSize, mHeadSize, false);

            // The final output
            Bitmap out = Bitmap.createBitmap(mHeadSize, mHeadSize, Bitmap.Config.ARGB_8888);

            // Paints the photo with a nice shadow
            Bitmap clippedImage = Bitmap.createBitmap(mHeadSize, mHeadSize,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(clippedImage);
            Path clipPath = new Path();
            Rect dst = new Rect(0, 0, mHeadSize, mHeadSize);
            Rect inner = new Rect(mShadowRadius, mShadowRadius, mHeadSize - mShadowRadius,
                    mHeadSize - mShadowRadius);
            // The clip circle has the radius of the inset rectangle, so the photo never reaches
            // the edge where the outer blur is drawn.
            clipPath.addCircle(inner.centerX(), inner.centerY(), inner.width() / 2, Path.Direction.CCW);
            canvas.clipPath(clipPath);
            // The whole scaled bitmap is drawn into the inset rectangle, so it shrinks by the
            // shadow radius on each side rather than being cropped.
            canvas.drawBitmap(scaled, dst, inner, mBitmapPaint);

            // Efficiently generate the shadow
            Bitmap shadow = clippedImage.extractAlpha();
            Canvas painter = new Canvas(out);
            // The alpha mask of the clipped photo is drawn first with the blur paint, so the photo
            // drawn next covers the mask and only the outer halo stays visible.
            painter.drawBitmap(shadow, dst, dst, mShadowPaint);
            painter.drawBitmap(clippedImage, dst, dst, mBitmapPaint);

            // Explicitly recycles memory
            scaled.recycle();
            shadow.recycle();
            clippedImage.recycle();

            return out;
        } catch (Exception ex) {
            Log.e(TAG, "Error while cropping to circle", ex);
            // On any failure the source is returned unchanged, which is neither scaled nor
            // circular.
            return source;
        }
    }

    @NonNull
    private CallHeadViewHolder createCallHeadView(@NonNull final CallInfo call) {
        // Inflates the view and binds it to the manager
        ViewGroup head = (ViewGroup) mLayoutInflater.inflate(R.layout.call_head_item, null, false);
        // The view id is the call id. The map key and the hang-up request both read the id back
        // from the view.
        head.setId(call.getCallId());
        head.setOnTouchListener(new CallHeadTouchListener());

        // Uses the tag to keeps references to views
        CallHeadViewHolder holder = new CallHeadViewHolder(head);
        holder.statusIcon.setImageDrawable(getStatusIcon(getCallHeadState(call)));
        head.setTag(holder);

        // Draws placeholder instantly
        Drawable placeholderDrawable = AndroidUtils.getDrawable(mContext, R.drawable.default_avatar);
        // Only a bitmap-backed placeholder can be circle-cropped. Any other drawable is shown as
        // it is.
        if (placeholderDrawable instanceof BitmapDrawable) {
            holder.mainPhoto.setImageBitmap(
                    prepareCirclePhoto(((BitmapDrawable) placeholderDrawable).getBitmap()));
        } else {
            holder.mainPhoto.setImageDrawable(placeholderDrawable);
        }

        // Direction 1 searches by number only, without a display name
        Disposable disposable = mStartContactsSearch.get()
                .byNumber(call.getSearchData())
                .andDisplayName(call.getDirection() == 1 ?
                        "" : call.getRemoteDisplayName())
                .asMaybe()
                .subscribeOn(Schedulers.io())
                .flatMap(contact -> contact.getPhotoAsMaybe(mContext))
                .observeOn(Schedulers.computation())
                .map(bitmap -> prepareCirclePhoto(bitmap))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // The head may already have been removed when the photo arrives. Applying it
                    // only while attached keeps updateViewLayout from being called on a view that
                    // is not in the window manager.
                    if (holder.container.isAttachedToWindow()) {
                        holder.mainPhoto.setImageBitmap(bitmap);
                        // Re-submitting the same params makes the window manager refresh the
                        // overlay with the new photo.
                        mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
                    } else {
                        Log.e(TAG, "CallHead [" + call.toString() + "] not attached to window");
                    }
                }, error -> Log.e(TAG, "An error has occurred while fetching the contact bitmap", error));

        mAsyncOperations.put(call.getCallId(), disposable);

        return holder;
    }

    /**
     * Refreshes the badge and hold dimming, then replaces any pending photo load with a new one
     * for the call's current number and name.
     */
    private void updateCallHeadView(@NonNull final CallHeadViewHolder holder, @NonNull final CallInfo call) {
        // Updates the status icon
        int state = getCallHeadState(call);
        holder.statusIcon.setImageDrawable(getStatusIcon(state));

        // Dims the head if on hold
        if (state == STATE_HELD_CALL || state == STATE_HELD_CONFERENCE) {
            ((WindowManager.LayoutParams) holder.container.getLayoutParams()).alpha = ALPHA_DIMMED;
        } else {
            ((WindowManager.LayoutParams) holder.container.getLayoutParams()).alpha = ALPHA_OPAQUE;
        }
        // Cancel an old request to load the contact picture
        cancelAsyncOperation(call.getCallId());

        // Update and request new photo
        Disposable disposable = mStartContactsSearch.get()
                .byNumber(call.getSearchData())
                .andDisplayName(call.getDirection() == 1 ?
                        "" : call.getRemoteDisplayName())
                .asMaybe()
                .subscribeOn(Schedulers.io())
                .flatMap(contact -> contact.getPhotoAsMaybe(mContext))
                .observeOn(Schedulers.computation())
                .map(bitmap -> prepareCirclePhoto(bitmap))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // Failures while applying the photo are logged here, so an exception in this
                    // handler does not escape the subscription.
                    try {
                        if (holder.container.isAttachedToWindow()) {
                            holder.mainPhoto.setImageBitmap(bitmap);
                            mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
                        }
                    } catch (Throwable e1) {
                        Log.e(TAG, "updateCallHeadView: Failed to update call head", e1);
                    }
                }, error -> Log.e(TAG, "An error has occurred while fetching the contact bitmap", error));
        mAsyncOperations.put(call.getCallId(), disposable);

        // Pushes the new alpha to the window straight away, without waiting for the photo load.
        mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
    }

    @NonNull
    private HangupViewHolder createHangupView() {
        // Inflates the view and binds it to the manager
        ViewGroup container = (ViewGroup) mLayoutInflater.inflate(R.layout.call_head_hangup, null, false);
        HangupViewHolder holder = new HangupViewHolder(container);
        container.setTag(holder);
        return holder;
    }

    @NonNull
    private WindowManager.LayoutParams createCallHeadParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Initial position determined by number of calls
        params.windowAnimations = android.R.style.Animation_Translucent;
        params.gravity = Gravity.START | Gravity.TOP;
        // Adjust size to fit the bitmap
        params.height = params.width = mHeadSize;
        // Places heads in a vertical stack below the margin. With 0 or 1 existing heads the index
        // is 1, and with 2 it is 3. For example, with a margin of 16 and a size of 120, index 1
        // gives y = 136.
        int index = mCallHeads.size() > 1 ? mCallHeads.size() + 1 : 1;
        params.x = mContext.getResources().getDimensionPixelSize(R.dimen.fab_margin);
        // The margin is used as both the left offset and the base of the vertical offset.
        params.y = params.x + (params.height * index);

        return params;
    }

    @NonNull
    private WindowManager.LayoutParams createHangupViewParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.windowAnimations = android.R.style.Animation_InputMethod;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Adjust size to cover the bottom 100dp of the screen
        params.height = Math.round(100f * mContext.getResources().getDisplayMetrics().density);
        return params;
    }

    /**
     * The head is put in the map before it is added to the window manager, so createCallHeadParams
     * for the next call counts it.
     */
    private void addCallHead(@NonNull final CallInfo call) {
        ViewGroup head = createCallHeadView(call).container;
        head.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);
        mCallHeads.put(head.getId(), head);
        mWindowManager.addView(head, createCallHeadParams());
    }

    /**
     * The hang-up view is created once and reused. Its visibility follows mShowHeads, and the flag
     * check keeps it from being added while it is already attached.
     */
    private void showHangupView() {
        if (mHangupView == null) {
            mHangupView = createHangupView().container;
            mHangupView.setLayoutParams(createHangupViewParams());
        }

        mHangupView.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);
        if (!mIsShowingHangup) {
            mWindowManager.addView(mHangupView, mHangupView.getLayoutParams());
            mIsShowingHangup = true;
        }
    }

    private void hideHangupView() {
        if (mIsShowingHangup) {
            ((HangupViewHolder) mHangupView.getTag()).hangupIcon.setImageResource(R.drawable.fab_hangup_idle);
            mWindowManager.removeView(mHangupView);
            mIsShowingHangup = false;
        }
    }

    /**
     * Switches the head window's animation before requesting the hang-up, so the window's later
     * removal plays that animation.
     */
    private void notifyCallHeadHangup(@NonNull ViewGroup view) {
        ((WindowManager.LayoutParams) view.getLayoutParams()).windowAnimations = android.R.style.Animation_InputMethod;
        mWindowManager.updateViewLayout(view, view.getLayoutParams());
        // The view id is the call id assigned in createCallHeadView.
        mPhoneCtrl.getCallsApi().hangup(view.getId());
    }

    private boolean checkCallHeadsSetting() {
        return mSettings.getBool(ESetting.UseCallHeads);
    }

    /**
     * Opens the call activity in a new task, clearing activities above it. It is started through a
     * PendingIntent so that the reveal animation options can be passed.
     */
    private void showCallActivity(View view) {
        Intent launch = new Intent(mContext, ModuleClassFinder.instance.getCallActivityClass());
        launch.setAction("com.lanvino.voip.action.ACTIVE_CALL");
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle options = getRevealActivityBundle(view);

        Log.d(TAG, "Call head tapped. Starting call activity.");
        // INVALID is reused as the request code. FLAG_UPDATE_CURRENT makes any matching existing
        // PendingIntent take this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(mContext, INVALID, launch, PendingIntent.FLAG_UPDATE_CURRENT, options);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only reported, and the tap then does nothing.
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Returns animation options that start the activity from the view's bounds. A null view falls
     * back to the focused activity's content view, and the result is null when neither is
     * available or the platform version has no matching animation.
     */
    private Bundle getRevealActivityBundle(@Nullable View view) {
        if (view == null) {
            Activity activity = AbstractActivity.getFocusedActivity();
            if (activity == null) {
                return null;
            }
            view = activity.findViewById(android.R.id.content);
            if (view == null) {
                return null;
            }
        }

        ActivityOptions options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clip reveal on M and above grows the new activity from the view's measured
            // rectangle, starting at its top-left corner.
            options = ActivityOptions.makeClipRevealAnimation(view, 0, 0, view.getMeasuredWidth(),
                    view.getMeasuredHeight());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            options = ActivityOptions.makeCustomAnimation(view.getContext(),
                    R.anim.task_open_enter, R.anim.no_anim);
        }
        return options == null ? null : options.toBundle();
    }

    private class HangupViewHolder {
        @NonNull ViewGroup container;
        @NonNull ImageView hangupIcon;
        /**
         * Set while the dragged finger is within one head size of the hang-up icon's centre. The
         * touch listener reads and clears it on release.
         */
        boolean isTouchingHangupIcon;

        HangupViewHolder(@NonNull ViewGroup view) {
            container = view;
            hangupIcon = view.findViewById(R.id.call_head_hangup_icon);
        }

        /**
         * Moves the given screen position to the icon centre, then flips the icon image only when
         * the finger crosses the head-size radius. For example, with an icon at (500,1800) of size
         * 100, the centre is (550,1850), and a touch at (560,1900) is about 51 px away, which is
         * active for a head size of 120.
         */
        void updateTouchRegion(@NonNull @Size(2) int[] iconPosition, float x, float y) {
            // The caller's array is changed in place, so it holds the icon centre afterwards.
            iconPosition[0] += hangupIcon.getWidth() / 2;
            iconPosition[1] += hangupIcon.getHeight() / 2;
            float dist = (float) Math.sqrt(Math.pow(iconPosition[0] - x, 2) +
                    Math.pow(iconPosition[1] - y, 2));
            if (!isTouchingHangupIcon && dist < mHeadSize) {
                isTouchingHangupIcon = true;
                hangupIcon.setImageResource(R.drawable.fab_hangup_active);
            } else if (isTouchingHangupIcon && dist >= mHeadSize) {
                isTouchingHangupIcon = false;
                hangupIcon.setImageResource(R.drawable.fab_hangup_idle);
            }
        }
    }

    private class CallHeadViewHolder {
        @NonNull ViewGroup container;
        @NonNull ImageView mainPhoto;
        @NonNull ImageView statusIcon;

        CallHeadViewHolder(@NonNull ViewGroup view) {
            container = view;
            mainPhoto = view.findViewById(R.id.call_head_item_photo);
            statusIcon = view.findViewById(R.id.call_head_item_status);
        }
    }

    private class CallHeadTouchListener implements View.OnTouchListener {

        /**
         * Values passed straight to setSystemUiVisibility on press and release.
         */
        private static final int STATUS_VISIBLE = 257;
        private static final int STATUS_INVISIBLE = 256;
        /**
         * A press released within this time, without moving one head size away, counts as a tap.
         */
        private static final int CLICK_TIME = 150; // in milliseconds

        private PointF mStartPoint;
        private long mStartTime;
        private boolean mIsMoving;
        private int mTouchSlop;

        CallHeadTouchListener() {
            // Set here as well, so a release or move that arrives without a prior down still has a
            // start time.
            mStartTime = System.currentTimeMillis();
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        }

        private float distance(@NonNull PointF origin, float x, float y) {
            return (float) Math.sqrt(Math.pow(origin.x - x, 2) + Math.pow(origin.y - y, 2));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // Handles a press, drag or release of one head. Dragging beyond the touch slop moves
            // the window and shows the hang-up target, and releasing either opens the call screen
            // or hangs up.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartTime = System.currentTimeMillis();
                    mStartPoint = new PointF(event.getRawX(), event.getRawY());
                    view.setSystemUiVisibility(STATUS_INVISIBLE);
                    // Consuming the down event is what makes the later move and up events reach
                    // this listener.
                    return true;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Covers a release with no recorded down. The start is set to now, so the
                    // movement distance is zero.
                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis();
                        mStartPoint = new PointF(event.getRawX(), event.getRawY());
                    }
                    view.setSystemUiVisibility(STATUS_VISIBLE);
                    boolean isAClick = (System.currentTimeMillis() - mStartTime) < CLICK_TIME;
                    // The tap test uses the head size, not the touch slop. A quick release after a
                    // short drag still opens the call activity.
                    boolean isNotMoving = distance(mStartPoint, event.getRawX(), event.getRawY()) < mHeadSize;
                    mIsMoving = false;
                    if (isAClick && isNotMoving) {
                        // Posted so the activity is started after this touch event finishes.
                        view.post(() -> showCallActivity(view));
                    }
                    if (mHangupView != null) {
                        // Releasing over the icon hangs up this head's call. The flag is cleared
                        // first so a later release cannot hang up again.
                        if (((HangupViewHolder) mHangupView.getTag()).isTouchingHangupIcon) {
                            ((HangupViewHolder) mHangupView.getTag()).isTouchingHangupIcon = false;
                            notifyCallHeadHangup((ViewGroup) view);
                        }
                    }
                    // The hang-up view is removed after every release, cancel or pointer-up,
                    // whether or not a hang-up happened.
                    hideHangupView();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis();
                        mStartPoint = new PointF(event.getRawX(), event.getRawY());
                    }
                    if (!mIsMoving && mStartPoint != null) {
                        float distance = distance(mStartPoint, event.getRawX(), event.getRawY());
                        // The drag starts only after the finger moves past the platform touch
                        // slop, and that is when the hang-up target appears.
                        if (distance > mTouchSlop) {
                            mIsMoving = true;
                            showHangupView();
                        }
                    }
                    if (mIsMoving) {
                        ((WindowManager.LayoutParams) view.getLayoutParams()).x = Math.round(event.getRawX() - (mHeadSize / 2));
                        ((WindowManager.LayoutParams) view.getLayoutParams()).y = Math.round(event.getRawY() - (mHeadSize / 2));
                        mWindowManager.updateViewLayout(view, view.getLayoutParams());

                        // Passes the icon's current screen position so the hang-up highlight
                        // follows the finger on each move.
                        int[] hangupPosition = new int[2];
                        ((HangupViewHolder) mHangupView.getTag()).hangupIcon.getLocationOnScreen(hangupPosition);
                        ((HangupViewHolder) mHangupView.getTag()).updateTouchRegion(hangupPosition, event.getRawX(), event.getRawY());
                    }
                    return true;
                default:
                    // Any other action is not consumed.
                    return false;
            }
        }
    }
}
