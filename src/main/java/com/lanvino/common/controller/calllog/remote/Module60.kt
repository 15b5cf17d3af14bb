/*
 * Passes the app state only when it equals Foreground, so downstream steps act only on foreground
 * states.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

internal object Module60 : Predicate<BackgroundOrForegroundState> {
    override fun test(it: BackgroundOrForegroundState) = it == BackgroundOrForegroundState.Foreground
}
