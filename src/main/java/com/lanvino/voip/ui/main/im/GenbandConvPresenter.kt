package com.lanvino.voip.ui.main.im

/**
 * The conversation presenter of Genband builds. It also keeps the position of the directory entry
 * the conversation was opened from, which GenbandConvScreen reads from the start bundle.
 */
class GenbandConvPresenter : ConvPresenter() {

    var directoryIndex: Int = 0
}
