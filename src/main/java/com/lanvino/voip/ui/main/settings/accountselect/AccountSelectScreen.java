/*
 * Shows the account chooser list and reports the account the user picks. Its config Bundle carries
 * a filter code, a preselected id, a badge flag and a title. The config is read on create and on
 * new config and passed to the presenter. The adapter is built on create, and the presenter is
 * subscribed on start and unsubscribed on stop. ACCOUNT_LIST_CHANGED refreshes the adapter, while
 * ACCOUNT_CHOSEN closes an enclosing dialog and publishes the chosen id under
 * KEY_SELECTED_ACCOUNT.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout(R.layout.account_select_list_v2)
public class AccountSelectScreen extends AbstractScreen<AccountSelectPresenter> implements OnRecyclerItemClickListener {
	public static final String TAG = "AccountSelectScreen";
	public static final String KEY_FILTER = "ACCOUNT_FILTER";
	public static final String KEY_SELECTED_ACCOUNT = "ACCOUNT_ID";
	public static final String KEY_SHOW_BADGE_INFO = "SHOW_BADGE_INFO";
	public static final String KEY_TITLE = "SCREEN_TITLE";
	/**
	 * Filter codes read from KEY_FILTER. findAccountFilter maps -1 and any unknown value to all
	 * accounts.
	 */
	public static final int FILTER_ALL = -1;
	public static final int FILTER_SIP_ACTIVE = 0;
	public static final int FILTER_SIP_ENABLED = 1;
	public static final int FILTER_IM_ACTIVE_NO_HARDWIRED = 2;
	public static final int FILTER_SMS_ACTIVE = 3;

	@Nullable
	private AccountSelectListAdapter mAdapter;
	@InjectView(R.id.account_select_list)
	private RecyclerView mList;
	@InjectView(R.id.dialog_screen_title)
	private TextView mTitleView;
	@Nullable
	private String mTitle;

	@Override
	@NonNull
	public Class<? extends AccountSelectPresenter> getPresenterClass() {
		return AccountSelectPresenter.class;
	}

	@Override
	public String getTitle() {
		// A title from the config overrides the default chooser title string.
		return mTitle == null ? getString(R.string.tAccChooserDialog) : mTitle;
	}

	@Override
	public TextView getTitleView() {
		return mTitleView;
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// The cast assumes every event reaching this screen comes from
		// AccountSelectPresenter.Events.
		AccountSelectPresenter.Events type = (AccountSelectPresenter.Events) event.getType();
		switch (type) {
			case ACCOUNT_LIST_CHANGED:
				// applyScreenConfig rebuilds the list, which fires this event, before onCreate
				// assigns the adapter, so it may still be null here.
				if (mAdapter != null) {
					mAdapter.notifyDataChanged();
				}
				break;
			case ACCOUNT_CHOSEN:
				if (isInsideDialog()) {
					dismissScreenHolderDialog();
				}

				// The dialog is dismissed first, then the result carries the selected id, or -1 if
				// none.
				if (shouldPublishResult()) {
					Bundle extra = new Bundle(1);
					extra.putInt(KEY_SELECTED_ACCOUNT, getPresenter().getSelectedAccountId());
					publishResult(extra);
				}
				break;
		}
	}

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before the adapter exists, so the list is already filled when the data provider
		// is attached.
		applyScreenConfig(savedInstanceState);

		mAdapter = new AccountSelectListAdapter();
		mAdapter.setDataProvider(getPresenter().getAccountListDataProvider());
		mAdapter.setOnItemClickListener(this);
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));
		mList.setAdapter(mAdapter);
	}

	@Override
	@MainThread
	public void onNewConfig(@Nullable Bundle extras) {
		super.onNewConfig(extras);

		applyScreenConfig(extras);
		// A new config may carry a different title, so the title view is refreshed.
		updateTitle();
	}

	private void applyScreenConfig(@Nullable Bundle extras) {
		// Missing extras or keys default to all accounts, no preselection (-1), no badges and the
		// default title.
		int filterType = extras != null ? extras.getInt(KEY_FILTER, FILTER_ALL) : FILTER_ALL;
		int preSelectedAccountId = extras != null ? extras.getInt(KEY_SELECTED_ACCOUNT, -1) : -1;
		boolean showBadgeInfo = extras != null && extras.getBoolean(KEY_SHOW_BADGE_INFO, false);
		mTitle = extras != null ? extras.getString(KEY_TITLE) : null;
		getPresenter().setAccountListConfig(findAccountFilter(filterType), preSelectedAccountId, showBadgeInfo);
	}

	@Override
	@MainThread
	public void onStart(@Nullable Bundle bundle) {
		super.onStart(bundle);
		// Subscribing rebuilds the list and starts observing accounts until onStop unsubscribes.
		getPresenter().subscribe(this);
	}

	@Override
	@MainThread
	public void onStop(boolean isFinished) {
		super.onStop(isFinished);
		getPresenter().unsubscribe();
	}

	@NonNull
	private IAccountsFilter findAccountFilter(int filterType) {
		switch (filterType) {
			case FILTER_SIP_ACTIVE:
				return AccountsFilter.ACTIVE_SIP;
			case FILTER_SIP_ENABLED:
				return AccountsFilter.ENABLED_SIP;
			case FILTER_IM_ACTIVE_NO_HARDWIRED:
				return AccountsFilter.ACTIVE_IM_NO_HARDWIRED;
			case FILTER_SMS_ACTIVE:
				return AccountsFilter.ACTIVE_SMS;
		}

		// FILTER_ALL and any other unmatched code end here; for example, a code of 5 yields ALL.
		return AccountsFilter.ALL;
	}

	@Override
	public void onItemClick(View view, int adapterPosition) {
		getPresenter().selectAccount(adapterPosition);
	}

	/**
	 * Lets lint check that ints passed as filter codes are among the listed constants. SOURCE
	 * retention keeps the annotation out of compiled classes.
	 */
	@IntDef({FILTER_ALL, FILTER_SIP_ACTIVE, FILTER_SIP_ENABLED, FILTER_IM_ACTIVE_NO_HARDWIRED, FILTER_SMS_ACTIVE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface FilterType {
	}
}
