/*
 * Callback contract that call-log rows use to report taps. Each method receives the row's adapter
 * position, so the receiver can find the item.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

interface CallLogListClickHandler {

    fun onGroupClicked(position: Int)

    fun onCallButtonClicked(position: Int)

    fun onContactButtonClicked(position: Int)

    fun onItemDeleteRecordButtonClicked(position: Int)

    fun onItemSaveRecordButtonClicked(position: Int)

    fun onItemShareRecordButtonClicked(position: Int)

    fun onItemPlayRecordButtonClicked(position: Int)

}
