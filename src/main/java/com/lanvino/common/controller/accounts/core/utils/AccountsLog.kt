package com.lanvino.common.controller.accounts.core.utils

import com.lanvino.common.util.Log

/** The log of the accounts and their registration, under one prefix so it can be read apart. */
object AccountsLog {
    private const val PREFIX = "Accounts/"

    @JvmStatic
    fun d(tag: String, msg: String) = Log.d(PREFIX + tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = Log.i(PREFIX + tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = Log.w(PREFIX + tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = Log.e(PREFIX + tag, msg)
}
