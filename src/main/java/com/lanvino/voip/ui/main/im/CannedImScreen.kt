/*
 * Lists the presenter's canned replies in a vertical list. A tap publishes that reply's primary
 * text as the screen's result and then closes the screen, by dismissing its dialog or by going
 * back in the coordinator's flow.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.View

import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.CannedImPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The canned quick replies. A tapped reply goes back to the conversation that asked for it, as
 * KEY_MESSAGE_TEXT, and the screen closes.
 */
@Layout(R.layout.canned_im)
class CannedImScreen : AbstractScreen<CannedImPresenter>() {

    @InjectView(R.id.canned_im_list)
    private lateinit var mList: RecyclerView

    override fun getPresenterClass(): Class<out CannedImPresenter> = CannedImPresenter::class.java

    @MainThread override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list is read once and captured, so the clicked index refers to the same items the
        // adapter shows.
        val items = presenter.cannedImList
        mList.layoutManager = LinearLayoutManager(activity)
        mList.adapter = ArrayListAdapter(items).also {
            it.setOnItemClickListener(object : OnRecyclerItemClickListener {
                override fun onItemClick(view: View, index: Int) {
                    publishResult(Bundle().apply { putString("KEY_MESSAGE_TEXT", items[index].primaryText) })
                    // Inside a dialog the screen closes by dismissing the dialog; otherwise it
                    // pops itself from the coordinator's back stack.
                    if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goBack()
                }
            })
        }
    }
}
