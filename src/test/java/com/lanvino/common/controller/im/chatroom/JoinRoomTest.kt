package com.lanvino.common.controller.im.chatroom

import android.os.Looper
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.lanvino.voip.ui.main.im.chatroom.notifications.ChatRoomNotificationsSettingsPresenter
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.nano.Xmpp.XmppDataForm
import com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The server's public rooms are listed, a room joined from the list brings
 * its messages, and the joined room, with the notification level set for it, is kept where the
 * account's other devices find it; a conference's chat room is joined and brings its messages.
 */
@RunWith(RobolectricTestRunner::class)
class JoinRoomTest {
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aListedPublicRoomIsJoinedAndItsMessagesArrive() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Dan, on another device, made a public room "Lunch club" on the server.
        val dan = Host.otherDevice(app, "dan")
        val danApi = XmppApiMultiUserChat.get(dan)
        danApi.addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppMultiUserChatHandler::class.java)) { _, _, _ -> null }
                as XmppMultiUserChatHandler)
        dan.enable()
        val room = danApi.createChat("")
        room.join(true, false, "dan", "", "", ArrayList())
        room.setConfigurations(XmppDataForm().apply {
            fields = arrayOf(XmppDataFormField().apply { name = "muc#roomconfig_roomname"; values = arrayOf("Lunch club") },
                    XmppDataFormField().apply { name = "muc#roomconfig_publicroom"; values = arrayOf("1") })
        })
        val chatApi = BriaGraph.chatApi
        await("Ann's room service") { ann.canPerformXmppOperations() && chatApi.chatRoomApi.isServiceAvailable("ann@example.com") }

        val repo = BriaGraph.imData.chatRepo
        chatApi.updateRoomList()
        await("the room listed") { repo.serverRoomsRepo.getAllRooms().any { it.name == "Lunch club" } }
        val listed = repo.serverRoomsRepo.getAllRooms().single { it.name == "Lunch club" }
        chatApi.chatRoomApi.joinRooms(listOf(listed), ann.sdkXmppAccount!!)
        await("Ann in the room") { chatApi.chatRoomApi.isChatRoomActive(listed.jid) && repo.getChatRoomByJid(listed.jid) != null }

        room.sendMessage("soup today", "")
        val joined = repo.getChatRoomByJid(listed.jid)!!
        // Room refuses the database on the main thread, where the test runs.
        fun texts() = repo.getAllMessagesForChat(joined.id).subscribeOn(Schedulers.io()).blockingGet().map { it.text }
        await("Dan's message in the room") { texts().isNotEmpty() }
        assertEquals(listOf("soup today"), texts())
        assertEquals("Lunch club", joined.name)

        // Ann's other device finds the joined room in her server-side storage.
        val otherDevice = Host.otherDevice(app, "ann")
        await("the room in Ann's storage") { otherDevice.privateStorageData.any { listed.jid.rawValue in it.value } }

        // Muted from its notification settings, the room's level is kept there too.
        val notifications = ChatRoomNotificationsSettingsPresenter().apply { setChatId(joined.id) }
        await("the room's settings loaded") { notifications.id == joined.id }
        notifications.setMute(true)
        notifications.actionSave()
        await("the room muted") { repo.getChatRoom(joined.id)!!.notificationsLevel == ChatRoomNotificationLevel.MUTE }
        await("the level in Ann's storage") { otherDevice.privateStorageData.any { "<notification>none</notification>" in it.value } }

        // A conference's chat: its room, given by the conference, is joined and brings its messages.
        val conferenceJid = "standup@conference.example.com"
        val conference = danApi.createChat(conferenceJid)
        conference.join(true, false, "dan", "", "", ArrayList())
        val collabId = chatApi.initCollabChat(conferenceJid, "ann", "secret", ann).blockingGet().value
        await("Ann in the conference chat") { chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conferenceJid)) }
        conference.sendMessage("agenda attached", "")
        fun conferenceTexts() = repo.getAllMessagesForChat(collabId).subscribeOn(Schedulers.io()).blockingGet().map { it.text }
        await("the conference message") { conferenceTexts() == listOf("agenda attached") }
    }
}
