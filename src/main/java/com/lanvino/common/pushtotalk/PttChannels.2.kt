package com.lanvino.common.pushtotalk

import androidx.annotation.VisibleForTesting

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.util.Log

private const val TAG = "PttChannels"

/**
 * Builds one channel per id, keeping the order of channelIds. Pinned or disabled ids absent from
 * channelIds are dropped, and duplicate ids give duplicate channels.
 */
@VisibleForTesting
fun mapToPttChannelObjects(
    channelIds: List<String>,
    pinnedChannelIds: List<String>,
    disabledChannelIds: List<String>,
) =
    channelIds.map { channelId ->
        PttChannel(
            name = channelId,
            pinned = pinnedChannelIds.contains(channelId),
            disabled = disabledChannelIds.contains(channelId),
        )
    }

@VisibleForTesting
fun toggleDisabledState(pttChannel: PttChannel, settings: ISettings<ESetting>) {
    Log.d(TAG, "Toggling disabled state for ${pttChannel.name}")
    val disabledList = settings.getList(ESetting.PttDisabledChannels, String::class.java)
    // The direction comes from the channel's own disabled flag, not from the stored list.
    val newDisabledList =
        if (pttChannel.disabled) {
            disabledList - pttChannel.name
        } else {
            disabledList + pttChannel.name
        }
    settings.set(ESetting.PttDisabledChannels, newDisabledList)
}
