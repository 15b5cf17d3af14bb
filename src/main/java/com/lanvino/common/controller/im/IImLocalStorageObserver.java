/*
 * Callbacks through which local instant-message storage reports changes to conversations and
 * messages, both for single items and for lists: additions, updates and removals, messages marked
 * read, and a general data-changed signal.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.ArrayList;
import java.util.List;

public interface IImLocalStorageObserver {

    void localConversationAdded(ImConversationData imConversationData);

    void localConversationUpdated(ImConversationData imConversationData);

    void localConversationRemoved(ImConversationData imConversationData);

    /**
     * The argument is typed only as Object, so an implementer must check its runtime type before
     * using it.
     */
    void localDataChanged(Object imConversationData);

    void localMessagesUpdated(List<InstantMessageData> instantMessageData);

    void localListMessagesRemoved(List<InstantMessageData> instantMessageData);

    void localConversationListAdded(ArrayList<ImConversationData> imConversationDataList);

    /**
     * Adding a single message also passes the id of its conversation, which the list variant does
     * not.
     */
    void localMessageAdded(Long conversationId, InstantMessageData instantMessageData);

    void localListMessagesAdded(List<InstantMessageData> instantMessageData);

    void localMessageUpdated(InstantMessageData instantMessageData);

    void localMessageRemoved(InstantMessageData instantMessageData);

    void localMessagesRead(List<InstantMessageData> instantMessageData);
}
