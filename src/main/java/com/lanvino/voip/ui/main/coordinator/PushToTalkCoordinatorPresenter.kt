package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * Presenter of the push-to-talk-only coordinator. The coordinator keeps its own back stack and
 * the screens it hosts have their own presenters, so this one holds no state.
 */
class PushToTalkCoordinatorPresenter : AbstractPresenter()
