package com.lanvino.voip.ui.main.coordinator

/**
 * The main activity's coordinator on tablets; it shows one screen at a time, as on phones.
 */
class TabletCoordinatorScreen : PhoneCoordinatorScreen()
