/*
 * Turns a call intent into the number, account, display name and dial and video flags it carries,
 * all worked out once in the constructor. The constructor reads the action for the dial flag and
 * strips whitespace from the data URI. loadNumber then pulls the number, and may rewrite the URI
 * into hierarchical form. Next the query is split into name/value pairs for loadUriData, and an
 * intent extra is the last fallback for the account. The getters return what was stored, with the
 * number passed through Validator.cleanSipUri.
 */
package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.util.Validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * Parses the number, account, display name and dial/video flags from a call intent's URI.
 */
public class CallIntentParseResult {
    private boolean mDial;
    private boolean mVideo;
    private URI mData;
    private String mScheme;
    private String mNumber;
    private String mAccount;
    private String mDisplayName;


    /**
     * Throws IllegalArgumentException on null data, and URISyntaxException if the cleaned data
     * string is not a valid URI. ACTION_CALL, "FAST_SHORTCUT_ACTION_CALL" or the app's own call
     * action sets the dial flag before any parsing.
     */
    public CallIntentParseResult(@NonNull Intent intent) throws Exception {
        if(intent.getData() == null){
            throw new IllegalArgumentException("Intent#data must be a non-null value!");
        }
        // The app's own "<package>.action.CALL", handed on by the service, asks to call too.
        if(Objects.equals(intent.getAction(), Intent.ACTION_CALL)
                || Objects.equals(intent.getAction(), "FAST_SHORTCUT_ACTION_CALL")
                || (intent.getComponent() != null
                        && Objects.equals(intent.getAction(), intent.getComponent().getPackageName() + ".action.CALL"))
        ){
            mDial = true;
        }
        // All whitespace is removed, not only at the ends, so 'tel:+1 555 0100' becomes
        // 'tel:+15550100'. Data that still cannot form a URI makes the constructor throw
        // URISyntaxException.
        mData = new URI(intent.getData().toString().trim().replaceAll("\\s",""));
        mScheme = mData.getScheme();
        // With no scheme, the number, account and display name stay null, and neither the query
        // nor the account extra is read; only the action can set the dial flag.
        if(mScheme == null || mScheme.trim().isEmpty()){
            return;
        }
        loadNumber();

        String queryString = mData.getQuery();
        if(queryString == null || queryString.trim().isEmpty()){
            queryString = "";
        }
        if(queryString.trim().startsWith("?")){
            queryString = queryString.replaceFirst("\\?", "").trim();
        }

        String[] queryArray = queryString.split("&");
        for(String query : queryArray){
            if(query == null || query.trim().isEmpty()){
                continue;
            }
            String name = null;
            String value = null;
            // Of the non-blank pieces, the first becomes the name and the last later one the
            // value. So 'a=b=c' gives name a and value c, and a bare 'dial' gives value null.
            String[] keyValueArray = query.split("=");
            for(String keyValue : keyValueArray){
                if(keyValue == null || keyValue.trim().isEmpty()){
                    continue;
                }
                if(name == null){
                    name = keyValue.trim();
                    continue;
                }
                value = keyValue.trim();
            }
            loadUriData(name, value);
        }
        // Fall back to the account passed as an intent extra
        if(TextUtils.isEmpty(mAccount) && !TextUtils.isEmpty(intent.getStringExtra("EXTRA_CALL_ACCOUNT"))){
            // Used only when no account parameter was found in the query.
            mAccount = intent.getStringExtra("EXTRA_CALL_ACCOUNT");
            return;

        }
    }

    private void loadNumber() throws URISyntaxException {
        mNumber = mData.getHost();
        if(mNumber == null || mNumber.trim().isEmpty()){
            String schemeSpecificPart = mData.getSchemeSpecificPart();
            if(!schemeSpecificPart.startsWith("//")){
                    mData = new URI(mData.toString().replaceFirst(mScheme +":", mScheme + "://"));
                    mNumber = mData.getHost();
            }

            if(mNumber == null || mNumber.trim().isEmpty()){
                schemeSpecificPart = mData.getSchemeSpecificPart();
                if(schemeSpecificPart != null && schemeSpecificPart.contains("?")){
                    mNumber = schemeSpecificPart.substring(2, schemeSpecificPart.indexOf('?'));
                }else if(schemeSpecificPart != null){
                    mNumber = schemeSpecificPart.substring(2);
                }
            }
        }
        if(mData.getUserInfo() == null || mData.getUserInfo().trim().isEmpty()){
            return;
        }
        mNumber = mData.getUserInfo().trim() + "@" + mNumber;
    }

    private void loadUriData(@Nullable String name, @Nullable String value){
        if(name != null && name.equalsIgnoreCase("account") && value != null){
            mAccount = value.trim();
        }else if(name != null && name.equalsIgnoreCase("display") && value != null){
            mDisplayName = value.trim();
        }else if(name != null && name.equalsIgnoreCase("dial")){
            // OR-ed into mDial, so 'dial=false' never clears a flag already set by the action or
            // an earlier parameter. 'dial' with no value, or with any value other than false, sets
            // it.
            mDial |= value == null || !value.trim().equalsIgnoreCase("false");
        }else if(name != null && name.equalsIgnoreCase("video")){
            // Assigned, not OR-ed, so the last video parameter wins: 'video&video=false' leaves it
            // false.
            mVideo = value == null || !value.trim().equalsIgnoreCase("false");
        }
    }

    public String getCleanNumber(){
        return Validator.cleanSipUri(mNumber);
    }

    public String getAccountName(){
        return mAccount;
    }

    public String getDisplayName(){
        return mDisplayName;
    }

    public boolean isDialRequested(){
        return mDial;
    }

    public boolean isVideoRequested(){
        return mVideo;
    }
}
