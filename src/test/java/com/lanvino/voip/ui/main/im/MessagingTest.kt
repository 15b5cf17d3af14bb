package com.lanvino.voip.ui.main.im

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.Host
import com.lanvino.voip.Host.app
import com.lanvino.voip.HostedBriaApplication
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A conversation opened from its bundle sends what is typed, the far
 * end's typing shows, the answer comes back into it, the conversation list shows it, a later
 * message is notified and marked read from its notification; reopened, the conversation shows its
 * messages, a selected one is copied and deleted, and its menu deletes the conversation.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedBriaApplication::class)
class MessagingTest {
    @Test
    fun aTypedMessageIsSentReceivedAndListed() {
        // Test code plays the store: the subscription and the messaging feature are paid.
        val main = Host.startMain(EBillingItem.SubscriptionLicenseAnnual, EBillingItem.IMPSFeature) as AbstractActivity
        val ann = AccountsKit.create(BriaGraph.accounts, BriaGraph.settings, EAccountType.Xmpp, "ann", "secret")
        // Dan is the far end, on another device: the test signs him in to the SDK stand-in and answers for him.
        val heard = CopyOnWriteArrayList<Pair<XmppChat, String>>()
        val dan = Host.otherDevice(app, "dan")
        XmppApiChat.get(dan).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppChatHandler::class.java)) { _, method, args ->
            if (method.name == "onNewMessage") heard += (args[0] as XmppChat) to (args[1] as XmppChatEvents.NewMessageEvent).messageContent
            null
        } as XmppChatHandler)
        dan.enable()
        Host.await("Ann connected") { ann.canPerformXmppOperations() }

        val annToDan = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "ann@example.com", "dan@example.com")
        val bundle = Bundle().apply { putStringArrayList("BUDDY_IDS", arrayListOf(annToDan)) }
        main.newScreenManager.coordinator!!.flow(bundle).goTo(EScreenList.CONVERSATION)
        val text = main.findViewById<EditText>(R.id.compose_message_text)
        val imData = BriaGraph.imData
        Host.await("the conversation") {
            text?.isShown == true && imData.getConversationByRemoteKeyAndType(annToDan, ChatType.XMPP.typeId) != null
        }
        text.setText("lunch at noon?")
        main.findViewById<View>(R.id.compose_message_send_message).performClick()
        assertEquals("", text.text.toString())
        Host.await("Dan to hear it") { heard.isNotEmpty() }
        assertEquals("lunch at noon?", heard.single().second)
        val conversation = imData.getConversationByRemoteKeyAndType(annToDan, ChatType.XMPP.typeId)!!
        Host.await("Ann's copy sent") {
            imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).singleOrNull()?.status == ImStatusData.OUTGOING_SENT
        }

        // Dan types: the typing sign shows in Ann's conversation.
        heard.single().first.setComposingMessage(90, 15)
        Host.await("Dan's typing shown") { main.findViewById<View>(R.id.conversation_screen_ivTyping).isShown }
        heard.single().first.sendMessage("yes, downstairs")
        Host.await("the answer in the conversation") { imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).size == 2 }
        val answer = imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).first()
        assertEquals("yes, downstairs", answer.message)

        main.newScreenManager.coordinator!!.flow().goTo(EScreenList.CONVERSATION_LIST)
        Host.await("the conversation listed with its last message") { Host.visibleTexts(main).contains("yes, downstairs") }
        heard.single().first.sendMessage("see you there")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notified() = notifications.allNotifications.firstOrNull {
            it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("see you there") == true
        }
        Host.await("a message notification") { notified() != null }
        // Its mark-as-read action, as the system hands it to the service, reads the conversation.
        val markRead = notified()!!.actions.first { it.title == app.getString(R.string.tMarkAsRead) }
        Host.service.get().onStartCommand(shadowOf(markRead.actionIntent).savedIntent, 0, 2)
        Host.await("the conversation read") { imData.getNumberOfUnreadMessagesForConversation(conversation.id) == 0 }

        // Opened again by its id, the conversation shows its messages.
        main.newScreenManager.coordinator!!.flow(Bundle().apply { putLong("CONVERSATION_ID", conversation.id) })
                .goTo(EScreenList.CONVERSATION)
        fun toolbar(view: View): Toolbar? = view.takeIf { it.isShown && it.id == R.id.screen_toolbar_left } as? Toolbar
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { toolbar(group.getChildAt(it)) } }
        // A long press selects a message: copied, it is on the clipboard; deleted after the confirmation, it is gone.
        fun row(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
                .firstOrNull { it.isShown }?.let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent is RecyclerView } }
        Host.await("the messages shown") { row("see you there") != null }
        row("see you there")!!.performLongClick()
        main.findViewById<View>(R.id.conversation_screen_msel_copy).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        Host.await("the message copied") { clipboard.primaryClip?.getItemAt(0)?.text?.contains("see you there") == true }
        Host.await("the selection cleared") { row("see you there") != null && !main.findViewById<View>(R.id.conversation_screen_msel_toolbar).isShown }
        row("see you there")!!.performLongClick()
        main.findViewById<View>(R.id.conversation_screen_msel_del).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.await("the message deleted") { imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).none { it.message == "see you there" } }
        // Its menu deletes the conversation once confirmed.
        Host.await("the conversation's menu") { toolbar(main.window.decorView)?.menu?.findItem(R.id.mi_chat_delete) != null }
        toolbar(main.window.decorView)!!.menu.performIdentifierAction(R.id.mi_chat_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.await("the conversation deleted") { imData.getConversationById(conversation.id)?.isDeleted != false }
    }
}
