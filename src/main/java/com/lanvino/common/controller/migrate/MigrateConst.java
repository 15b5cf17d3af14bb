/*
 * Constants for the migrate exchange between installed apps: the intent action, the string keys
 * for intent extras and response fields, integer message codes for responses, a request timeout,
 * minimum version codes for source apps, and the lists of settings that count as user settings.
 * MigrateCtrl reads the two retail version codes when it decides which installed apps can act as
 * import sources. The remaining values are plain shared constants, and their meaning comes from
 * the code that puts them into intents and reads them back out.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.controller.settings.ESetting;

public class MigrateConst {
    public static final String GENERIC_BRAND_PACKAGE_NAME         = "com.rendator.bria";
    /**
     * The timeout is in seconds, so 30 here is 30000 when converted to milliseconds.
     */
    public static final int REQUEST_TIMEOUT_SEC                   = 30;
    /**
     * These strings travel inside intents between separate packages, so both sides must use
     * identical values. Each value must keep its exact spelling, even where it differs from its
     * constant name, or a peer that uses the old string will not find the entry.
     */
    public static final String INTENT_ACTION                      = "migrate";
    public static final String INTENT_EXTRA_REQUEST               = "request";
    public static final String INTENT_EXTRA_SESSION_ID            = "migrate_session_id";
    public static final String INTENT_EXTRA_SESSION_KEY           = "migrate_session_key";
    public static final String INTENT_EXTRA_REQUEST_GET_SETTINGS  = "request_get_settngs";
    public static final String INTENT_EXTRA_REQUEST_GET_CONTACTS  = "request_get_contacts";
    public static final String INTENT_EXTRA_REQUEST_END_SESSION   = "request_end_session";
    public static final String INTENT_EXTRA_REQUEST_DISCOVER      = "request_discover";
    /**
     * This key shares the migrate_ prefix with the session and settings keys, unlike the request_
     * keys above it.
     */
    public static final String INTENT_EXTRA_MESSENGER             = "migrate_messenger";
    /**
     * Message codes are matched by their int value, so the numbers must stay fixed. They are not
     * contiguous: 3, 4, 8 and 9 are not defined here.
     */
    public static final int MSG_DISCOVER_RESPONSE                 = 1;
    public static final int MSG_GET_SETTINGS_RESPONSE             = 2;
    public static final int MSG_GET_CONTACTS_RESPONSE             = 5;
    /**
     * Together with MSG_TIMEOUT and MSG_LOGIN_REQUIRED, this is one of the non-data replies, set
     * apart from the *_RESPONSE codes that carry a result.
     */
    public static final int MSG_REQUEST_DENIED                    = 6;
    public static final int MSG_TIMEOUT                           = 7;
    public static final int MSG_LOGIN_REQUIRED                    = 10;
    /**
     * This key holds the settings payload, while the two RESPONSE_ keys below name fields of a
     * reply.
     */
    public static final String INTENT_EXTRA_SETTINGS              = "migrate_settings";
    public static final String RESPONSE_SESSION_ID                = "response_session_id";
    public static final String RESPONSE_DATA                      = "response_data";

    /**
     * These fields are package-private, so only classes in this package can read them.
     * MigrateCtrl.isValidVersionCode accepts an installed app only if its version code is at least
     * this value on a non-tablet build; for example, 195 is rejected and 196 is accepted.
     */
    static final int RETAIL_VERSION_CODE_SMARTPHONE       = 196;
    /**
     * On a tablet build the threshold drops to this lower value. An app with version code 180
     * therefore passes on a tablet but fails on a phone, where the threshold is 196.
     */
    static final int RETAIL_VERSION_CODE_TABLET           = 162;

    static final int SERVICE_PATH_CHANGE_1                = 356;

    /**
     * This array lists ESetting keys, not their values. It begins with the account slots Account0
     * through Account25, which is 26 entries, and then covers global call, audio, codec, video,
     * notification, directory and sync settings, grouped by blank lines. It does not contain
     * ESetting.Sms, which sits in GENERIC_USER_SETTINGS instead. The array is public and final,
     * but its elements can still be reassigned by any caller.
     */
    public static final ESetting[] USER_SETTINGS = {
        ESetting.Account0,
        ESetting.Account1,
        ESetting.Account2,
        ESetting.Account3,
        ESetting.Account4,
        ESetting.Account5,
        ESetting.Account6,
        ESetting.Account7,
        ESetting.Account8,
        ESetting.Account9,
        ESetting.Account10,
        ESetting.Account11,
        ESetting.Account12,
        ESetting.Account13,
        ESetting.Account14,
        ESetting.Account15,
        ESetting.Account16,
        ESetting.Account17,
        ESetting.Account18,
        ESetting.Account19,
        ESetting.Account20,
        ESetting.Account21,
        ESetting.Account22,
        ESetting.Account23,
        ESetting.Account24,
        ESetting.Account25,
        ESetting.Allow3gCall,
        ESetting.AllowVoipCalls,
        ESetting.PlayRingtone,
        ESetting.Vibrate,
        ESetting.ContactImage,
        ESetting.Ringtone,
        ESetting.UseCallHeads,
        ESetting.ImPresence,
        ESetting.ImAlertSound,
        ESetting.ImAlertVibration,
        ESetting.ImAlertTextTone,
        ESetting.ImFocusTab,
        ESetting.AutoRecordCalls,
        ESetting.PlayMusicOnHold,
        ESetting.NativeCallInterruption,
        ESetting.PlayKeypadTone,
        ESetting.CallIntercept,
        ESetting.WifiLock,
        ESetting.AutoStartOnBoot,

        ESetting.ShowPacketLoss,
        ESetting.SingleTouchtoCall,
        ESetting.AutoRecordMultiState,
        ESetting.ProvisioningAutoLogin,

        ESetting.ContactSortOrder,
        ESetting.ContactDisplayOrder,
        ESetting.UsePhoneticSorting,
        ESetting.UseLEDNotifications,

        ESetting.ForwardCalls,
        ESetting.ForwardToNumber,
        ESetting.CustomPrefixCallingEnabled,
        ESetting.CustomPrefixCallingNumber,
        ESetting.UseBluetooth,
        ESetting.Vad,
        ESetting.Qos,
        ESetting.QosSipDscpValue,
        ESetting.QosRtpDscpValue,
        ESetting.QosAudioDscpValue,
        ESetting.QosVideoDscpValue,
        ESetting.NoiseReduction,
        ESetting.EchoCancellation,
        ESetting.ForceAudioTrackApi,
        ESetting.ForceSoftwareAEC,
        ESetting.ForceSoftwareNS,
        ESetting.RTPPortStart,
        ESetting.SIPPortStart,
        ESetting.SIPPortEnd,
        ESetting.RTPPortAudioStart,
        ESetting.RTPPortAudioEnd,
        ESetting.RTPPortVideoStart,
        ESetting.RTPPortVideoEnd,
        ESetting.MicrophoneGain,
        ESetting.SpeakerGain,
        ESetting.AutoGainControl,
        ESetting.AECMode,
        ESetting.AECModeHeadset,
        ESetting.AECModeSpeaker,
        ESetting.ECAudioEffect,
        ESetting.NSAudioEffect,
        ESetting.NSModeHeadset,
        ESetting.NSModeSpeaker,

        ESetting.G711uCell,
        ESetting.G711aCell,
        ESetting.G722Cell,
        ESetting.GSMCell,
        ESetting.ILBCCell,
        ESetting.G729Cell,
        ESetting.SILKNBCell,
        ESetting.SILKWBCell,
        ESetting.SILKHDCell,
        ESetting.OPUSFBCell,
        ESetting.SPEEXNBCell,
        ESetting.SPEEXWBCell,

        ESetting.G711uWifi,
        ESetting.G711aWifi,
        ESetting.G722Wifi,
        ESetting.GSMWifi,
        ESetting.ILBCWifi,
        ESetting.G729Wifi,
        ESetting.SILKNBWifi,
        ESetting.SILKWBWifi,
        ESetting.SILKHDWifi,
        ESetting.OPUSFBWifi,
        ESetting.SPEEXNBWifi,
        ESetting.SPEEXWBWifi,

        ESetting.CodecPrioritiesCell,
        ESetting.CodecPrioritiesWifi,

        ESetting.VideoCodecPriorities,
        ESetting.PlaybackStream,
        ESetting.EncodeHashInUri,
        ESetting.H264,
        ESetting.VP8,
        ESetting.VerifyHttpsCert,
        ESetting.VerboseLogging,

        ESetting.VideoEnabled,
        ESetting.VideoQualityWifi,
        ESetting.VideoQualityMobile,
        ESetting.SendLandscape,
        ESetting.NotificationsEnabled,
        ESetting.NotificationsActiveCallEnabled,
        ESetting.NotificationsMissedCallEnabled,
        ESetting.NotificationsVoicemailEnabled,
        ESetting.NotificationsIMEnabled,
        ESetting.NotificationsSMSEnabled,

        ESetting.LdapUserName,
        ESetting.LdapPassword,
        ESetting.LdapServer,
        ESetting.LdapRootDN,
        ESetting.LdapSearchBaseDN,
        ESetting.LdapSearchScope,
        ESetting.LdapUseSSL,
        ESetting.LdapEncryption,
        ESetting.LdapCertStrategy,
        ESetting.LdapFilterDisplayName,
        ESetting.LdapFilterFirstName,
        ESetting.LdapFilterLastName,
        ESetting.LdapFilterSoftphone,
        ESetting.LdapFilterJobTitle,
        ESetting.LdapFilterDepartment,
        ESetting.LdapFilterCity,
        ESetting.LdapFilterWorkPhone,
        ESetting.LdapFilterOfficePhone,
        ESetting.LdapFilterHomePhone,
        ESetting.LdapFilterMobilePhone,
        ESetting.LdapFilterEmail,
        ESetting.LdapFilterJabber,

        ESetting.NabSyncEnabled,
        ESetting.NabSyncAllowWifiOnly,

        ESetting.ShowUriDomain,

        ESetting.ImPresenceData,
        ESetting.QuickResponses,

        ESetting.CallReminderEnabled,
        ESetting.CallReminderDelay,
        ESetting.UseHardwareEncoding,
        ESetting.UseHardwareDecoding
    };

    /**
     * This is a separate one-entry array, so Sms is kept out of USER_SETTINGS and can be handled
     * on its own.
     */
    public static final ESetting[] GENERIC_USER_SETTINGS = {
        ESetting.Sms // SMS is allowed to be exported from all BRIA apps
    };

}
