/*
 * Fans each request (register, unregister, rebuild, destroy) out to every channel in list order,
 * and the channels report back through onChannelStateChanged, since the manager hands itself to
 * createChannels as their observer. The channel list is built lazily on first use and is then
 * fixed. Only reports of the first channel change the shared mState and mError, which other
 * threads read through getState and getError. A listener set with setListener hears every report;
 * reports that arrive while no listener is set still update the state but are not passed on.
 */
package com.lanvino.common.controller.accounts.core.registration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The registration of one account over its channels. The first channel is the account's own
 * (SIP, XMPP ...): the account's state and error are that channel's. Every channel's change is
 * passed on, with the account's state already updated.
 */
public abstract class AbstractRegistrationManager implements IRegistrationChannelObserver {
    private static final String TAG = "AbstractRegistrationManager";

    /** Names one channel of one account. */
    public static final class RegistrationChannelId {
        @NonNull
        private final ERegistrationChannel mChannel;
        @NonNull
        private final String mId;

        public RegistrationChannelId(@NonNull ERegistrationChannel channel, @NonNull String id) {
            mChannel = channel;
            mId = id;
        }

        @NonNull
        public ERegistrationChannel getChannel() {
            return mChannel;
        }

        @NonNull
        public String getId() {
            return mId;
        }

        /**
         * Two ids are equal when the channel kind and the id text match, so the new object built
         * for each report at the end of this class equals earlier ones for the same channel.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof RegistrationChannelId && ((RegistrationChannelId) o).mChannel == mChannel
                    && ((RegistrationChannelId) o).mId.equals(mId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping equal ids in the same hash
            // bucket.
            return Objects.hash(mChannel, mId);
        }

        @NonNull
        @Override
        public String toString() {
            return mChannel + ":" + mId;
        }
    }

    /** Hears of the account's registration, on the registration thread. */
    public interface IListener {
        /**
         * Called for every channel report, before onStateChanged.
         */
        void onChannelStateChanged(@NonNull RegistrationChannelId channelId, @NonNull IRegistrationChannelState state);

        void onStateChanged(@NonNull ERegistrationState state);
    }

    /**
     * Null until the first getChannels call, then an unmodifiable copy that stays the same; it is
     * only touched under this object's monitor.
     */
    @Nullable
    private List<AbstractRegistrationChannel> mChannels;
    /**
     * Volatile because setListener may run on any thread while the registration thread reads the
     * listener.
     */
    @Nullable
    private volatile IListener mListener;
    /**
     * Written only when the first channel reports; it starts as Unregistered before any report
     * arrives.
     */
    private volatile ERegistrationState mState = ERegistrationState.Unregistered;
    @Nullable
    private volatile IAccountError mError;

    /** The account's channels, its own first. Called once, on first use. */
    @NonNull
    protected abstract List<AbstractRegistrationChannel> createChannels(@NonNull IRegistrationChannelObserver observer);

    /** False keeps the channel from registering now (a feature it needs is off). */
    protected boolean canRegister(@NonNull AbstractRegistrationChannel channel) {
        return true;
    }

    public void setListener(@Nullable IListener listener) {
        mListener = listener;
    }

    @NonNull
    protected synchronized List<AbstractRegistrationChannel> getChannels() {
        // The method is synchronized, so two threads that call it first at the same time still run
        // createChannels only once. The list copy also keeps later changes to the subclass' list
        // from reaching this manager.
        if (mChannels == null) {
            mChannels = Collections.unmodifiableList(new ArrayList<>(createChannels(this)));
        }
        return mChannels;
    }

    @NonNull
    public ERegistrationState getState() {
        return mState;
    }

    @Nullable
    public IAccountError getError() {
        return mError;
    }

    @NonNull
    public List<IAccountError> getAllErrors() {
        // Returns a new list in channel order that holds only the channels whose error is set; it
        // is empty when no channel has one.
        List<IAccountError> errors = new ArrayList<>();
        for (AbstractRegistrationChannel channel : getChannels()) {
            IRegistrationChannelError error = channel.getError();
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    /** The object a channel of that kind hands out under the key, or null. */
    @Nullable
    public Object getChannelData(@NonNull ERegistrationChannel channel, @NonNull ERegistrationChannelData key) {
        // Goes through the channels in list order and returns the first non-null value that a
        // channel of the given kind holds under the key.
        for (AbstractRegistrationChannel c : getChannels()) {
            if (c.getChannel() == channel) {
                Object value = c.getData().get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /** True when a channel is built from one of the settings. */
    public boolean usesAccountSettings(@NonNull Set<EAccountSetting> settings) {
        // Stops at the first channel whose settings overlap; an empty set of settings or a manager
        // with no channels gives false.
        for (AbstractRegistrationChannel channel : getChannels()) {
            if (!Collections.disjoint(channel.getAccountSettings(), settings)) {
                return true;
            }
        }
        return false;
    }

    /** True when a channel reads one of the global settings. */
    public boolean usesGlobalSettings(@NonNull Set<ESetting> settings) {
        for (AbstractRegistrationChannel channel : getChannels()) {
            if (!Collections.disjoint(channel.getGlobalSettings(), settings)) {
                return true;
            }
        }
        return false;
    }

    public void register(@NonNull RegistrationRequestContext requestContext) {
        for (AbstractRegistrationChannel channel : getChannels()) {
            // A refused channel is only logged and skipped; nothing in this method asks it to
            // register again later.
            if (canRegister(channel)) {
                channel.register(requestContext);
            } else {
                AccountsLog.d(TAG, "register - " + channel + " may not register now");
            }
        }
    }

    public void unregister(@NonNull RegistrationRequestContext requestContext) {
        // Unlike register, this method asks every channel without checking canRegister.
        for (AbstractRegistrationChannel channel : getChannels()) {
            channel.unregister(requestContext);
        }
    }

    /** Unregisters, drops the SDK objects built from the old settings, and registers again if asked. */
    public void rebuild(@NonNull RegistrationRequestContext requestContext, boolean register) {
        // Every call queues on the one registration thread, so a channel runs Unregister, then
        // Delete, then Register. Delete clears the channel's created flag, so Register first runs
        // createAction, which builds new SDK objects from the current settings.
        for (AbstractRegistrationChannel channel : getChannels()) {
            channel.unregister(requestContext);
            channel.delete(requestContext);
        }
        if (register) {
            register(requestContext);
        }
    }

    /** Unregisters and ends every channel; the manager is not used again. */
    public void destroy(@NonNull RegistrationRequestContext requestContext) {
        // After Destroy the channel drops every later action, and getChannels keeps handing out
        // these destroyed channels, so further calls do nothing.
        for (AbstractRegistrationChannel channel : getChannels()) {
            channel.unregister(requestContext);
            channel.destroy(requestContext);
        }
    }

    @Override
    public void onChannelStateChanged(@NonNull AbstractRegistrationChannel channel,
                                      @NonNull IRegistrationChannelState state,
                                      @Nullable IRegistrationChannelError error,
                                      @NonNull RegistrationRequestContext requestContext) {
        // The old state is read first so that a change of the account's state can be seen after
        // the update.
        ERegistrationState oldState = mState;
        List<AbstractRegistrationChannel> channels = getChannels();
        // Compares object identity with the first channel. For example, when a second channel
        // reports RegistrationFailed, the account's state and error stay the same and the listener
        // only hears the channel change.
        if (!channels.isEmpty() && channels.get(0) == channel) {
            // Assigned even when null, so an error from an earlier report is cleared.
            mError = error;
            mState = state.getState();
        }
        AccountsLog.d(TAG, channel + " error: " + error + " (" + requestContext.getOrigin().getName() + "), account: " + mState);
        // A local copy, so a concurrent setListener(null) cannot take the listener away between
        // the two calls below.
        IListener listener = mListener;
        if (listener != null) {
            listener.onChannelStateChanged(new RegistrationChannelId(channel.getChannel(), channel.getId()), state);
            // For example, Registering followed by Registered notifies, but Registered reported
            // twice notifies only the first time.
            if (oldState != mState) {
                listener.onStateChanged(mState);
            }
        }
    }
}
