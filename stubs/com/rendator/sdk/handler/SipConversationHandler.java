// Stand-in for the SDK: callbacks of SIP calls (conversations).
package com.rendator.sdk.handler;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {

	void onNewConversation(SipConversation conversation, ConversationEvents.NewConversationEvent event);

	void onConversationStateChanged(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event);

	void onConversationEnded(SipConversation conversation, ConversationEvents.ConversationEndedEvent event);
}
