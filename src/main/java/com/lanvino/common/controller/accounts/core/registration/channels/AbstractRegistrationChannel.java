package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One way an account registers (SIP, XMPP, remote sync ...). Every step runs as an action on the
 * single registration thread, in the order asked: create, register, unregister, delete, destroy,
 * and the state changes a subclass queues from its SDK callbacks through putOnThread.
 * <p>
 * A subclass reports each state through setState; the observer hears of it on the registration
 * thread. While the state waits for the server (Registering, Unregistering) a timer runs, and
 * stateChangeTimeout is called when the state is still the same when it fires.
 */
public abstract class AbstractRegistrationChannel {
    private static final String TAG = "AbstractRegistrationChannel";

    /** How long a waiting state may last before stateChangeTimeout. */
    public static final long STATE_CHANGE_TIMEOUT_MS = 30_000;

    private static final ScheduledExecutorService sRegistrationThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AccountsRegistration");
        t.setDaemon(true);
        return t;
    });

    protected final WeakReference<Context> mContextRef;
    protected final WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    protected final WeakReference<AccountData> mAccountDataRef;
    private final IRegistrationChannelObserver mObserver;
    private final String mId;

    /** Written by the subclass' init and setState, on the registration thread after creation. */
    protected volatile IRegistrationChannelState mState;
    @Nullable
    private volatile IRegistrationChannelError mError;
    private boolean mCreated;
    private volatile boolean mDestroyed;
    @Nullable
    private ScheduledFuture<?> mTimeout;

    protected AbstractRegistrationChannel(@NonNull Context context,
                                          @NonNull SipPhoneAndroid sipPhoneAndroid,
                                          @NonNull AccountData accountData,
                                          @NonNull IRegistrationChannelObserver observer,
                                          @NonNull String id) {
        mContextRef = new WeakReference<>(context);
        mSipPhoneAndroidRef = new WeakReference<>(sipPhoneAndroid);
        mAccountDataRef = new WeakReference<>(accountData);
        mObserver = observer;
        mId = id;
    }

    @NonNull
    public abstract ERegistrationChannel getChannel();

    /** The account settings this channel is built from; a change of one rebuilds the channel. */
    @NonNull
    public abstract Set<EAccountSetting> getAccountSettings();

    /** The global settings this channel reads; a change of one rebuilds the channel. */
    @NonNull
    public abstract Set<ESetting> getGlobalSettings();

    protected abstract void createAction(@NonNull RegistrationAction action);

    protected abstract void registerAction(@NonNull RegistrationAction action);

    protected abstract void unregisterAction(@NonNull RegistrationAction action);

    protected abstract void deleteAction(@NonNull RegistrationAction action);

    protected abstract void stateChangeAction(@NonNull RegistrationAction action);

    /** Called on the registration thread when a waiting state lasted too long. */
    protected abstract void stateChangeTimeout();

    /** The last step of a channel: the timer stops and no later action runs. */
    protected void destroyAction(@NonNull RegistrationAction action) {
        cancelTimeout();
        mDestroyed = true;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public IRegistrationChannelState getState() {
        return mState;
    }

    @Nullable
    public IRegistrationChannelError getError() {
        return mError;
    }

    /** The objects this channel hands out (see ERegistrationChannelData); a fresh map each call. */
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        return new HashMap<>();
    }

    public void create(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Create, requestContext));
    }

    public void register(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Register, requestContext));
    }

    public void unregister(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Unregister, requestContext));
    }

    public void delete(@NonNull RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Delete, requestContext));
    }

    public void destroy(@Nullable RegistrationRequestContext requestContext) {
        putOnThread(new RegistrationAction(ERegistrationAction.Destroy, requestContext != null
                ? requestContext : new RegistrationRequestContext(new RegistrationRequestContext.Origin("Destroy"))));
    }

    /** Queues the action on the registration thread, behind every action queued before it. */
    protected void putOnThread(@NonNull RegistrationAction action) {
        sRegistrationThread.execute(() -> run(action));
    }

    private void run(@NonNull RegistrationAction action) {
        if (mDestroyed) {
            AccountsLog.d(TAG, getChannel() + " " + mId + " destroyed, dropping " + action);
            return;
        }
        try {
            switch (action.getType()) {
                case Create:
                    if (!mCreated) {
                        mCreated = true;
                        createAction(action);
                    }
                    break;
                case Register:
                    if (!mCreated) {
                        mCreated = true;
                        createAction(action);
                    }
                    registerAction(action);
                    break;
                case Unregister:
                    if (mCreated) {
                        unregisterAction(action);
                    }
                    break;
                case Delete:
                    if (mCreated) {
                        mCreated = false;
                        cancelTimeout();
                        deleteAction(action);
                    }
                    break;
                case Destroy:
                    if (mCreated) {
                        mCreated = false;
                        deleteAction(action);
                    }
                    destroyAction(action);
                    break;
                case StateChange:
                    stateChangeAction(action);
                    break;
            }
        } catch (RuntimeException e) {
            AccountsLog.e(TAG, getChannel() + " " + mId + " failed on " + action + ": " + e);
        }
    }

    /**
     * Sets the channel's state and error and tells the observer. A waiting state starts the
     * timeout again; a settled one stops it.
     */
    protected void setState(@NonNull IRegistrationChannelState state,
                            @Nullable IRegistrationChannelError error,
                            @NonNull RegistrationRequestContext requestContext) {
        mState = state;
        mError = error;
        cancelTimeout();
        if (state.getState().isWaiting() && !mDestroyed) {
            mTimeout = sRegistrationThread.schedule(() -> {
                if (!mDestroyed && mState == state) {
                    try {
                        stateChangeTimeout();
                    } catch (RuntimeException e) {
                        AccountsLog.e(TAG, getChannel() + " " + mId + " timeout failed: " + e);
                    }
                }
            }, STATE_CHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        mObserver.onChannelStateChanged(this, state, error, requestContext);
    }

    private void cancelTimeout() {
        if (mTimeout != null) {
            mTimeout.cancel(false);
            mTimeout = null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return getChannel() + "[" + mId + "] " + mState;
    }
}
