/*
 * Runs a group chat end to end between Ann, signed in through the app's account controller, and
 * Dan, a second device whose multi-user-chat events are caught by a reflective proxy handler. The
 * proxy accepts every room invitation for Dan, keeps the room, and records the plain text of each
 * room message he gets, in thread-safe lists the test polls. Ann creates the room through the
 * chat-room API and messages flow both ways, read back from the room repository. The member list
 * and the mention formatting are then checked against that same room.
 */
package com.lanvino.common.controller.im.chatroom

import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Host
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A group chat started with a buddy invites him, the two talk in it, he is
 * among its members, and a mention of him shows his name.
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    /**
     * Each poll first runs pending main-looper tasks; under Robolectric, work posted there is
     * never delivered otherwise.
     */
    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun aGroupChatInvitesItsBuddyWhoTalksInItAndIsAMember() {
        val app = RuntimeEnvironment.getApplication()
        Host.startMessaging(app)
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Dan is the far end, on another device: the test signs him in to the SDK stand-in, accepts for him and talks.
        val heard = CopyOnWriteArrayList<String>()
        val danRoom = CopyOnWriteArrayList<XmppMultiUserChat>()
        val dan = Host.otherDevice(app, "dan")
        // The proxy implements the handler interface without writing every callback. Only the two
        // method names matched below act, and every call returns null.
        XmppApiMultiUserChat.get(dan).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppMultiUserChatHandler::class.java)) { _, method, args ->
            when (method.name) {
                "onMultiUserChatInvitationReceived" -> (args[0] as XmppMultiUserChat).apply { danRoom += this }.accept("dan", "", ArrayList())
                "onMultiUserChatNewMessage" -> heard += (args[1] as XmppMultiUserChatEvents.MultiUserChatNewMessageEvent).plain
            }
            null
        } as XmppMultiUserChatHandler)
        dan.enable()
        val chatRoomApi = BriaGraph.getChatRoomApi()
        // Both are needed before a room can be made: the account connected, and the room service
        // known for Ann's address.
        await("Ann's room service") { ann.canPerformXmppOperations() && chatRoomApi.isServiceAvailable("ann@example.com") }

        val danKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        val started = chatRoomApi.createGroupChat(listOf(danKey)).blockingGet()
        // The cast assumes success; any other result type fails the test with a
        // ClassCastException.
        val room = (started as ChatRoomApiImpl.StartNewGroupChatResult.Success).chatRoom
        // Dan accepts inside the invitation callback, so danRoom fills only once the invite has
        // reached him.
        await("Dan in the room") { danRoom.isNotEmpty() && chatRoomApi.isChatRoomActive(room.chatKey) }

        chatRoomApi.sendMessage(room, "standup in 5")
        await("Dan to hear it") { heard.contains("standup in 5") }
        danRoom.single().sendMessage("on my way", "")
        val repo = BriaGraph.imData.chatRepo
        // Room refuses the database on the main thread, where the test runs.
        fun texts() = repo.getAllMessagesForChat(room.id).subscribeOn(Schedulers.io()).blockingGet().map { it.text }
        // texts() subscribes on the io scheduler and blocks, keeping the query off the main
        // thread; the wait repeats it until Dan's reply is stored.
        await("Dan's answer in the room") { texts().contains("on my way") }
        // Messages come back in send order: Ann's first, then Dan's.
        assertEquals(listOf("standup in 5", "on my way"), texts())

        // true only says the request was made; the member list fills the stored room later, hence
        // the wait.
        assertEquals(true, chatRoomApi.requestMembersList(repo.getChatRoom(room.id)!!))
        await("Dan among the members") { repo.getChatRoom(room.id)!!.members.containsRemoteAddress("dan@example.com") }

        // Shown in the room, a mention of a buddy gives his name as a link; the text around it stays plain.
        BriaGraph.xmppBuddies.addXmppBuddy(ann, "dan", "Dan")
        await("Dan a buddy") { BriaGraph.xmppBuddies.allBuddies.any { it.displayName == "Dan" } }
        val tapped = CopyOnWriteArrayList<XmppBuddy>()
        // The first lambda collects the tapped buddy. @dan is replaced with the buddy's display
        // name, and @all stays as typed.
        val shown = BriaGraph.imListAdapterMentionsHelper.processMentions("hi @dan, see @all", Color.BLUE, true, { tapped += it }, {}) as Spanned
        assertEquals("hi @Dan, see @all", shown.toString())
        // No span touches the first four characters, "hi @", so the text before the mention stays
        // plain.
        assertEquals(0, shown.getSpans(0, 4, Any::class.java).size)
        // Exactly one clickable span exists; clicking it passes Dan's buddy to the collecting
        // lambda.
        shown.getSpans(0, shown.length, ClickableSpan::class.java).single().onClick(View(app))
        assertEquals("dan", tapped.single().userId)
    }
}
