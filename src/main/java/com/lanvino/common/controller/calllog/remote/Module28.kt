/*
 * Passes only update-complete events whose read flag is set, dropping every other event from the
 * stream.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.remotesync.UpdateItemsCompeteEvent

import io.reactivex.functions.Predicate

internal object Module28 : Predicate<UpdateItemsCompeteEvent> {
    override fun test(event: UpdateItemsCompeteEvent) = event.read
}
