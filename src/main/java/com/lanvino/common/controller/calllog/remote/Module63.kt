/*
 * Passes the app state only when it equals Background, so downstream steps act only on background
 * states.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

internal object Module63 : Predicate<BackgroundOrForegroundState> {
    override fun test(it: BackgroundOrForegroundState) = it == BackgroundOrForegroundState.Background
}
