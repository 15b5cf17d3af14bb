package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** Keeps the file picker's open folder and picked files while the screen is rebuilt. */
class FilePickerPresenter : AbstractPresenter() {
    val dataProvider: FilePickerDataProvider by lazy { FilePickerDataProvider(context) }
}
