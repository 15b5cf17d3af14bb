/*
 * Lists the user's accounts from the presenter's data provider. Tapping a row opens that account's
 * details in edit mode. A row's switch calls the presenter to enable or disable the account. The
 * add menu item opens the account templates. LIST_CHANGED redraws the list, and arrives only
 * between onStart and onStop, while subscribed.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.adapters.AccountListAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The user's accounts. A row opens the account's details, its switch enables or disables it, and
 * the add item lists the account templates to create one from.
 */
@Layout(R.layout.account_list_screen)
@Menu(R.menu.account_list_menu)
class AccountListScreen : AbstractScreen<AccountListPresenter>() {

    @InjectView(R.id.account_list)
    private var mList: RecyclerView? = null

    private lateinit var mAdapter: AccountListAdapter

    override fun getPresenterClass(): Class<out AccountListPresenter> = AccountListPresenter::class.java

    override fun getTitle(): String = getString(R.string.tAccounts)

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The switch callback gets the row's account id and new state, and passes both straight to
        // the presenter.
        mAdapter = AccountListAdapter(R.layout.account_list_item) { accountId, isSwitchedOn ->
            presenter.setAccountEnabled(accountId, isSwitchedOn)
        }
        mAdapter.setDataProvider(presenter.dataProvider)
        mAdapter.setOnItemClickListener(OnRecyclerItemClickListener { _, position ->
            val bundle = Bundle()
            // These keys match what AccountDetailsPresenter.setConfiguration reads: any mode but
            // "create" edits the account with this id.
            bundle.putString("mode", "edit")
            bundle.putInt("account_id", presenter.getAccountId(position))
            mCoordinator.flow(bundle).goTo(EScreenList.ACCOUNT_DETAILS)
        })
        mList?.layoutManager = LinearLayoutManager(activity)
        mList?.adapter = mAdapter
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type == AccountListPresenter.Events.LIST_CHANGED) {
            // The rows were already swapped in the presenter; this only makes the adapter redraw
            // from them.
            mAdapter.notifyDataChanged()
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.account_list_menu_add) {
            // Consumed here; other menu items fall through to the base screen.
            mCoordinator.flow().goTo(EScreenList.ACCOUNT_TEMPLATES)
            return true
        }
        return super.onMenuItemClick(menuItem)
    }
}
