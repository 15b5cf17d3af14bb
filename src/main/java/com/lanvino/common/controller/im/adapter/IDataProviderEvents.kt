package com.lanvino.common.controller.im.adapter

/**
 * How a list's data provider tells its screen that loading started and how many items it has.
 */
interface IDataProviderEvents {
    fun onListLoading()
    fun onListLoaded(cursorCount: Int)
}
