/*
 * Lists the kinds of notification the app can post and lets each kind travel through an Android
 * Parcel as its ordinal. writeToParcel stores the ordinal and CREATOR turns it back into the
 * constant.
 */
package com.lanvino.common.controller.notifications;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationParams {

    private NotificationParams(){}

    @SuppressLint("ParcelCreator")
    public static enum ENotificationType implements Parcelable {
        Ongoing,
        Call,
        IncomingCall,
        IncomingCallSilent,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilentWithoutHeadsUp,
        MissedCall,
        VoiceMail,
        UnreadIM,
        UnreadSMS,
        RemoteDebug,
        XmppSubscRequest,
        RemoteSync,
        CallReminder,
        DevPushAccStatus,
        FileTransfer,
        FileTransferMultiple,
        ChatRoom,
        ;

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public ENotificationType createFromParcel(Parcel in) {
                // Indexes values() with the int that writeToParcel stored, so the writing and
                // reading sides must share the same constant order. Inserting or reordering
                // constants changes what a parcel decodes to, and an int outside 0..17 throws
                // ArrayIndexOutOfBoundsException.
                return ENotificationType.values()[in.readInt()];
            }

            @Override
            public Object[] newArray(int size) {
                return new ENotificationType[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

}
