/*
 * Describes one address of a contact. It has a main kind (phone number, SIP address or custom IM
 * entry), an integer subtype, an optional custom label and the address text. getSubTypeString
 * turns the main kind plus subtype into a localised label, and getCombinedNumberLabel joins that
 * label with a main-kind label for display. getNumber(boolean) strips a domain or parameter suffix
 * from the stored text. The object is Parcelable and writes its main kind as an enum ordinal.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.R;

public class PhoneNumber implements Parcelable {
    private static final String TAG = PhoneNumber.class.getSimpleName();

    /**
     * Each constant carries the Android contacts item MIME type string that its toString returns.
     */
    public enum MainType {
        PHONE_NUMBER(Phone.CONTENT_ITEM_TYPE), SIP_ADDRESS (SipAddress.CONTENT_ITEM_TYPE),
        IM_CUSTOM ("vnd.android.cursor.item/im");

        private final String mType;

        MainType (String type) {
            mType = type;
        }

        @Override
        public String toString () {
            return mType;
        }
    }

    /**
     * SOFTPHONE_CODE and SIP_ADDRESS_TYPE_JABBER are matched in getSubTypeString. Like
     * SIP_ADDRESS_CODE, they are negative, while the standard Android phone and SIP subtypes are
     * zero or greater.
     */
    public static final int SOFTPHONE_CODE = -999;
    public static final int SIP_ADDRESS_CODE = -888;
    public static final int SIP_ADDRESS_TYPE_JABBER = -555;

    @NonNull
    private MainType mMainType = MainType.PHONE_NUMBER;
    
    /**
     * -1 means no subtype was given, and the IM_CUSTOM branches treat it the same as the custom
     * type 0.
     */
    private int mSubType = -1;
    
    /**
     * Can be null in case of custom type
     */
    @Nullable
    private String mSubTypeLabel;
    
    @NonNull
    private String mNumber;

    /**
     * Every constructor resets this to false, including the copy and Parcel ones, and it is not
     * written to the Parcel. A copied or unparcelled number therefore reports false until a caller
     * sets it.
     */
    public boolean sipNumberStoredInAndroid;

    public PhoneNumber(@NonNull MainType mainType, int subType, @NonNull String number, 
                       @Nullable String subTypeLabel) {
        sipNumberStoredInAndroid = false;
        
        mMainType = mainType;
        mSubType = subType;
        mNumber = number;
        mSubTypeLabel = subTypeLabel;
    }

    public PhoneNumber(@NonNull MainType mainType, int subType, @NonNull String number) {
        this (mainType, subType, number, null);
    }
    public PhoneNumber(@NonNull PhoneNumber phoneNumber) {
        this (phoneNumber.mMainType, phoneNumber.mSubType, phoneNumber.mNumber, phoneNumber.mSubTypeLabel);
    }

    
    @NonNull
    public MainType getMainType() {
        return mMainType;
    }

    public int getSubType() {
        return mSubType;
    }
    
    public void setSubType(int type){
        mSubType = type;
    }

    public String getSubtypeLabel() {
        return mSubTypeLabel;
    }
    
    public void setSubTypeLabel(@Nullable String mSubTypeLabel) {
        this.mSubTypeLabel = mSubTypeLabel;
    }

    @NonNull
    public String getNumber () {
        return mNumber;
    }
    
    /**
     * With false, the number is cut at the first '@', so "1001@host" gives "1001". With true, it
     * is cut at the first ';'. An empty number, a missing separator or a separator at index 0
     * returns the text whole.
     */
    @NonNull
    public String getNumber(boolean semicolonSeparated) {
        if (!TextUtils.isEmpty(mNumber)) {
            if (!semicolonSeparated) {
                int indexof = mNumber.indexOf("@");
                if (indexof > 0) {
                    return (String) mNumber.subSequence(0, indexof);
                }
            } else {
                int indexof = mNumber.indexOf(";");
                if (indexof > 0) {
                    return (String) mNumber.subSequence(0, indexof);
                }
            }
        }
        return mNumber;
    }

    public void setNumber (@NonNull String number) {
        mNumber = number;
    }

    /**
     * When the main-kind label is non-empty and differs from the subtype label, the result is
     * "main/sub". When the two labels are equal, only one is shown. For PHONE_NUMBER the main
     * label is empty, so only the subtype label is returned.
     */
    @NonNull
    public String getCombinedNumberLabel(@NonNull Context context) {
        String subTypeLabel = getSubTypeString(context);
        if(TextUtils.isEmpty(subTypeLabel)){
            subTypeLabel = "";
        }
        
        String mainTypeLabel = "";
        switch (getMainType()){
            case PHONE_NUMBER:
                break;
            case IM_CUSTOM:
                mainTypeLabel = context.getResources().getString(R.string.tPhoneTypeCustom);
                break;
            case SIP_ADDRESS:
                mainTypeLabel = context.getResources().getString(R.string.tPhoneTypeSoftphone);
                break;
        }

        String result = subTypeLabel;
        if (!mainTypeLabel.equals(subTypeLabel)) {
            if (!mainTypeLabel.isEmpty())
                result = mainTypeLabel + "/" + subTypeLabel;
        } else {
            result = mainTypeLabel;
        }
        return result;
    }

    public String getSubTypeString (@NonNull Context ctx) {
        String result = "";
        // Case values 1 to 6 and 12 are the Android Phone types for home, mobile, work, work fax,
        // home fax, pager and main, and 0 is the custom type.
        if (mMainType == MainType.PHONE_NUMBER) {
            switch (mSubType) {
                case SOFTPHONE_CODE:
                    result = ctx.getString (R.string.tPhoneTypeSoftphone);
                    break;
                case 2:
                    result = ctx.getString (R.string.tPhoneTypeMobile);
                    break;
                case 1:
                    result = ctx.getString (R.string.tHome);
                    break;
                case 3:
                    result = ctx.getString (R.string.tPhoneTypeWork);
                    break;
                case 4:
                    result = ctx.getString (R.string.tWorkFax);
                    break;
                case 5:
                    result = ctx.getString (R.string.tHomeFax);
                    break;
                case 6:
                    result = ctx.getString (R.string.tPager);
                    break;
                case 12:
                    result = ctx.getString (R.string.tPhoneTypeMain);
                    break;
                case 0:
                    // For the custom type, Phone.getTypeLabel returns mSubTypeLabel when it is
                    // non-empty and otherwise the platform's generic custom label.
                    result = ContactsContract.CommonDataKinds.Phone.getTypeLabel (ctx.getResources (), mSubType, mSubTypeLabel).toString ();
                    break;
                // Any other phone subtype is shown as Other, including the default -1.
                default:
                    result = ctx.getString (R.string.tPhoneTypeOther);
                    break;
            }
        } else if (mMainType == MainType.IM_CUSTOM) {
            switch (mSubType) {
                case SOFTPHONE_CODE:
                    result = ctx.getString (R.string.tPhoneTypeSoftphone);
                    break;
                case SIP_ADDRESS_TYPE_JABBER:
                    result = ctx.getString (R.string.tPhoneTypeJabber);
                    break;
                case -1:
                case 0: // TYPE_CUSTOM
                    result = ctx.getString (R.string.tPhoneTypeCustom);
                    break;

                default:
                    result = ctx.getString (R.string.tPhoneTypeOther);
            }
        } else if (mMainType == MainType.SIP_ADDRESS) {
            // Only the three standard SIP subtypes get the platform label. Anything else, such as
            // -1, falls back to the generic SIP address label.
            switch (mSubType) {
                case SipAddress.TYPE_HOME:
                case SipAddress.TYPE_WORK:
                case SipAddress.TYPE_OTHER:
                    result = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel (ctx.getResources (), mSubType, mSubTypeLabel).toString ();
                    break;
                default:
                    result = ctx.getString (R.string.tSipAddressLabel);
            }
        }

        return result;
    }
    
    /**
     * PHONE_NUMBER counts as custom only for Phone.TYPE_CUSTOM (0), and IM_CUSTOM only for -1 or
     * 0, which matches the custom branch of getSubTypeString. Every SIP_ADDRESS counts as custom
     * whatever its subtype.
     */
    public boolean isCustom() {
        boolean phoneCustom = mMainType == MainType.PHONE_NUMBER
                && mSubType == Phone.TYPE_CUSTOM;
        
        boolean imCustom = mMainType == MainType.IM_CUSTOM
                && (mSubType == -1 || mSubType == 0);
        
        boolean sipCustom = mMainType == MainType.SIP_ADDRESS;
        
        return phoneCustom | imCustom | sipCustom;
        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The main kind is written as its ordinal and read back by indexing MainType.values(), so
        // the enum order must stay fixed for written parcels to decode correctly.
        dest.writeInt(this.mMainType.ordinal());
        dest.writeInt(this.mSubType);
        dest.writeString(this.mNumber);
        dest.writeString(this.mSubTypeLabel);
    }

    protected PhoneNumber(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in the same order that
        // writeToParcel wrote them: main kind, subtype, number, label.
        this(MainType.values()[in.readInt()], in.readInt(), in.readString(), in.readString());
    }

    public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            return new PhoneNumber(source);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
