/*
 * A private tag string naming the push-to-talk tab screen.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

private const val TAG = "PttTabScreen"
