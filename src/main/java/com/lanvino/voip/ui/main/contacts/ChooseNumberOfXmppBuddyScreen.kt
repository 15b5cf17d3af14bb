/*
 * Shows one XMPP buddy's numbers as a plain text list and returns the tapped number to the caller
 * in a result bundle. The presenter's init decides from the buddy key whether there is anything to
 * show. The adapter and the click handler both index presenter.numbers, so the tapped position
 * maps straight to the published number.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Lists the numbers of the XMPP buddy given under "IN_BUDDY_KEY"; the tapped one is published
 * under "RESULT_SELECTED_NUMBER". A buddy that is not found or has no numbers closes the screen.
 */
@Layout(R.layout.choose_number_of_xmpp_buddy_screen)
class ChooseNumberOfXmppBuddyScreen : AbstractScreen<ChooseNumberOfXmppBuddyPresenter>() {

    @InjectView(R.id.choose_number_of_xmpp_buddy_list)
    private lateinit var numberList: ListView

    override fun getPresenterClass(): Class<ChooseNumberOfXmppBuddyPresenter> =
        ChooseNumberOfXmppBuddyPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // When init returns false, setup stops before the adapter is set, so the list stays empty.
        if (!presenter.init(XmppChatParticipantKey.fromBundle(mBundle.getBundle("IN_BUDDY_KEY")))) {
            close()
            return
        }
        numberList.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, presenter.numbers)
        numberList.setOnItemClickListener { _, _, position, _ ->
            val result = Bundle()
            result.putString("RESULT_SELECTED_NUMBER", presenter.numbers[position])
            publishResult(result)
            close()
        }
    }

    /**
     * Outside a dialog, close does nothing and the screen stays open.
     */
    private fun close() {
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
    }
}
