/*
 * Callback reporting a failed message delivery by code, local message id and chat.
 */
package com.lanvino.common.controller.im;

public interface IChatApiObserver {

    void onMessageDeliveryFailed( int code, String localMsgId, long chatId);
}
