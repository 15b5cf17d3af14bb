package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.dataprovider.GalleryListDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** Keeps the gallery's albums, open album and picked images while the screen is rebuilt. */
class GalleryPresenter : AbstractPresenter() {
    val dataProvider: GalleryListDataProvider by lazy { GalleryListDataProvider(context) }
}
