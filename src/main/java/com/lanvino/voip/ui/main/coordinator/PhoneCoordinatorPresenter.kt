package com.lanvino.voip.ui.main.coordinator

/**
 * Presenter of the main activity's coordinators, on phones and tablets alike.
 */
class PhoneCoordinatorPresenter : AbstractMainCoordinatorPresenter()
