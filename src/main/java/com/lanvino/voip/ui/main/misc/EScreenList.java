/*
 * Maps each screen descriptor to the screen class that shows it, so the screen framework can look
 * screens up by constant. Every constant gets its class and the NONE screen set when the enum
 * loads; only the parent may change later, through setParent. Several constants share one class,
 * so a class alone does not tell which constant opened a screen. Screens here refer to each other
 * through these constants; for example, the members screen goes to CONVERSATION and checks replies
 * against CHOOSE_NUMBER_OF_XMPP_BUDDY.
 */
package com.lanvino.voip.ui.main.misc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.main.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.main.calllog.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.AddXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen;
import com.lanvino.voip.ui.main.contacts.BuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.contacts.FavoriteTabScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactEditScreen;
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.BuddyTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactRootScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.FriendTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.PttTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.RemoteTabScreen;
import com.lanvino.voip.ui.main.contacts.tabscreen.TeamsTabScreen;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.PushToTalkCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.CannedImScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.FilePickerScreen;
import com.lanvino.voip.ui.main.im.GalleryScreen;
import com.lanvino.voip.ui.main.im.PresenceChangeScreen;
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersScreen;
import com.lanvino.voip.ui.main.pttonly.PttOnlyChannelsScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.settings.about.AboutScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.AccountDetailsScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountListScreen;
import com.lanvino.voip.ui.main.settings.accountlist.AccountTemplateListScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.settings.bw.BwSettingsScreen;
import com.lanvino.voip.ui.main.settings.collaboration.CollabSettingsScreen;
import com.lanvino.voip.ui.main.settings.collaboration.PinEntryScreen;
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreen;
import com.lanvino.voip.ui.main.settings.developer.settings.DeveloperSettingsScreen;
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerScreen;
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen;
import com.lanvino.voip.ui.main.settings.webview.HelpDeskScreen;
import com.lanvino.voip.ui.main.settings.webview.SsmWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.UpdateEmergencyWebViewScreen;
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen;
import com.lanvino.voip.ui.ptt.PttAudioDeviceChoiceScreen;
import com.lanvino.voip.ui.ptt.PttMuteChoicesScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen;
import com.lanvino.voip.ui.shared.pickers.FavoritePickerScreen;
import com.lanvino.voip.ui.shared.pickers.FriendPickerScreen;
import com.lanvino.voip.ui.shared.pickers.SmsPickerScreen;
import com.lanvino.voip.ui.wizard.screens.SubscriptionScreen;

/**
 * Screens of the main activity. Each constant names its screen class; a screen's parent can be
 * set by the screen that opens it. Every constant gets DefaultScreenSet.NONE as its screen set.
 */
public enum EScreenList
        implements IScreenEnum {

    ACCOUNT_DETAILS(AccountDetailsScreen.class),

    ACCOUNT_LIST(AccountListScreen.class),

    ACCOUNT_SELECT(AccountSelectScreen.class),

    ACCOUNT_TEMPLATES(AccountTemplateListScreen.class),

    ANNOUNCEMENTS(SsmWebViewScreen.class),

    BUDDY_DISPLAY(BuddyDisplayScreen.class),

    BUDDY_PICKER(BuddyPickerScreen.class),

    BUDDY_REQUEST_ACTIONS(BuddyRequestActionScreen.class),

    BUDDY_TAB_SCREEN(BuddyTabScreen.class),

    CALL_LOG_DETAILS(CallLogDetailsScreen.class),

    CALL_LOG_LIST(CallLogListScreen.class),

    CANNED_IM(CannedImScreen.class),

    /**
     * Opens the new-room form; its result is an empty bundle once a room is made.
     */
    CHAT_ROOM_CONF_SCREEN(ChatRoomConfScreen.class),

    /**
     * Expects the room id under ChatRoomDetailsScreen.KEY_CHAT_ROOM. Without it the screen redraws
     * the room its presenter holds, or else loads for -1.
     */
    CHAT_ROOM_DETAILS_SCREEN(ChatRoomDetailsScreen.class),

    /**
     * Shows ChatRoomMembersScreen, which reads the room id under its KEY_CHAT_ROOM_ID.
     */
    CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN(ChatRoomMembersScreen.class),

    /**
     * ChatRoomMembersScreen opens this for a result and recognises the reply by comparing the
     * sender with this constant.
     */
    CHOOSE_NUMBER_OF_XMPP_BUDDY(ChooseNumberOfXmppBuddyScreen.class),

    CONTACT_DISPLAY(ContactDisplayScreen.class),

    CONTACT_EDIT(ContactEditScreen.class),

    CONTACT_PICKER(ContactPickerScreen.class),

    CONTACT_ROOT_SCREEN(ContactRootScreen.class),

    CONTACT_TAB_SCREEN(ContactTabScreen.class),

    /**
     * ChatRoomMembersScreen comes here with the bundle from a GO_TO_IM_CONVERSATION event.
     */
    CONVERSATION(ConvScreen.class),

    CONVERSATION_LIST(ConversationListScreen.class),

    DIALER(DialerScreen.class),

    FAVORITES_PICKER(FavoritePickerScreen.class),

    FAVORITE_TAB_SCREEN(FavoriteTabScreen.class),

    FILE_PICKER(FilePickerScreen.class),

    FRIEND_PICKER(FriendPickerScreen.class),

    FRIEND_TAB_SCREEN(FriendTabScreen.class),

    GALLERY(GalleryScreen.class),

    /**
     * HELP_DESK and PTT_ONLY_HELP_DESK both show HelpDeskScreen. They differ only as constants,
     * for example in the parent each one is given.
     */
    HELP_DESK(HelpDeskScreen.class),

    JOIN_CHAT_ROOM_SCREEN(JoinRoomScreen.class),

    /**
     * ChatRoomMembersScreen shows this as a bottom sheet, passing the contact name and the phone
     * number.
     */
    PHONE_ACTION_SELECT(PhoneNumberActionsScreen.class),

    PHONE_PORTRAIT_COORDINATOR(PhoneCoordinatorScreen.class),

    PIN_ENTRY(PinEntryScreen.class),

    PRESENCE_CHANGE(PresenceChangeScreen.class),

    PTT_AUDIO_DEVICE_CHOICE(PttAudioDeviceChoiceScreen.class),

    PTT_MUTE_OPTIONS(PttMuteChoicesScreen.class),

    /**
     * Shares AboutScreen with ABOUT.
     */
    PTT_ONLY_ABOUT_SCREEN(AboutScreen.class),

    /**
     * Shares SettingsViewerScreen with SETTINGS_VIEWER.
     */
    PTT_ONLY_ADVANCED_SETTINGS_SCREEN(SettingsViewerScreen.class),

    PTT_ONLY_CHANNELS(PttOnlyChannelsScreen.class),

    PTT_ONLY_HELP_DESK(HelpDeskScreen.class),

    PTT_TAB_SCREEN(PttTabScreen.class),

    PUSH_TO_TALK_COORDINATOR(PushToTalkCoordinatorScreen.class),

    REMOTE_TAB_SCREEN(RemoteTabScreen.class),

    SETTINGS(SettingsScreen.class),

    SMS_PICKER(SmsPickerScreen.class),

    TABLET_COORDINATOR(TabletCoordinatorScreen.class),

    TEAMS_TAB_SCREEN(TeamsTabScreen.class),

    UPDATE_EMERGENCY_ADDRESS(UpdateEmergencyWebViewScreen.class),

    WEBVIEW(WebViewScreen.class),

    XMPP_BUDDY_ADD(AddXmppBuddyScreen.class),

    /**
     * The constants from here on are not in alphabetical order; values() and ordinal() follow
     * declaration order, not names.
     */
    ABOUT(AboutScreen.class),

    SUBSCRIPTION(SubscriptionScreen.class),

    DEVELOPER(DeveloperScreen.class),

    DEVELOPER_SETTINGS(DeveloperSettingsScreen.class),

    SETTINGS_VIEWER(SettingsViewerScreen.class),

    SINGLE_COLOR_PICKER(SingleColorPickerScreen.class),

    COLLAB_SETTINGS(CollabSettingsScreen.class),

    BW_SETTINGS(BwSettingsScreen.class),

    GENBAND_CONTACT_EDIT(GenbandContactEditScreen.class);

    /**
     * Never null for the constants above, each of which passes a class literal.
     */
    private final Class<? extends AbstractScreen> mClass;
    /**
     * Null until setParent is first called for this constant. Unlike the other two fields, it is
     * not final.
     */
    @Nullable
    private IScreenEnum mParent;
    private final IScreenSetEnum mScreenSet;

    EScreenList(Class<? extends AbstractScreen> screenClass) {
        mClass = screenClass;
        // Every constant gets the same set; none has a screen set of its own.
        mScreenSet = DefaultScreenSet.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        // The class may be shared with another constant, as with HELP_DESK.
        return mClass;
    }

    @Override
    @Nullable
    public IScreenEnum getParent() {
        // Null while no opener has set a parent.
        return mParent;
    }

    /**
     * The parent is shared by every user of the constant, so it holds until set again.
     */
    public void setParent(@Nullable IScreenEnum parent) {
        mParent = parent;
    }

    @Override
    public String toString() {
        // Example: DIALER prints as 'Screen name: DIALER | Class: DialerScreen'.
        return "Screen name: " + this.name() + " | Class: " + mClass.getSimpleName();
    }

    @Override
    @NonNull
    public IScreenSetEnum getScreenSet() {
        // Always DefaultScreenSet.NONE from the constructor, which keeps the @NonNull contract.
        return mScreenSet;
    }

}
