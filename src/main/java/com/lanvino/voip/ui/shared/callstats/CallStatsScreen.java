/*
 * Shows the presenter's call statistics as a vertical list of title/value rows, or a message when
 * there are none, with menu items to toggle auto-refresh or refresh once. onStart subscribes and
 * starts the presenter, and onStop stops and unsubscribes it. Presenter events drive the row
 * rebuild and menu invalidation. updateMenuItems then reads the presenter's auto-refresh and
 * call-in-progress state to set each item's check mark and visibility.
 */
package com.lanvino.voip.ui.shared.callstats;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.util.List;

@Layout(name = "call_stats_v2")
@Menu(name = "call_stats_screen_menu")
public class CallStatsScreen extends AbstractScreen<CallStatsPresenter> {
    public static final String ORIGIN_CALL_SCREEN = "ORIGIN_CALL_SCREEN";
    private static final String TAG = "CallStatsScreen";

    @InjectView(R.id.call_stats_message)
    private TextView mMessage;
    @InjectView(R.id.call_stats_data)
    private LinearLayout mStatsList;
    @InjectView(R.id.call_stats_container)
    private ScrollView mContainer;

    @NonNull
    @Override
    public Class<? extends CallStatsPresenter> getPresenterClass() {
        return CallStatsPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tCallStatistics);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // An auto-refresh change only affects the menu check mark; a stats refresh rebuilds the
        // rows and the menu, since whether a call is in progress may have changed.
        if (CallStatsPresenter.Events.AUTO_REFRESH_CHANGED == event.getType()) {
            invalidateMenu();
        } else  if (CallStatsPresenter.Events.CALL_STATS_REFRESH == event.getType()) {
            refreshCallStats();
            invalidateMenu();
        } 
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Subscribing before start lets the AUTO_REFRESH_CHANGED event that start fires reach this
        // screen.
        getPresenter().subscribe(this);

        getPresenter().start();
        invalidateMenu();
    }

    @MainThread
    @Override
    public void onStop(boolean isFinishing) {
        // Pending updates are cancelled before unsubscribing, so no queued run fires events at a
        // screen that has stopped listening.
        getPresenter().stop();
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String activeScreenName) {
        super.updateMenuItems(menu, activeScreenName);
        for (int i=0; i<menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getItemId() == R.id.miCallStatsAutoRefresh) {
                mi.setChecked(getPresenter().getAutoRefresh());
                // Both refresh items are hidden unless a confirmed call was found on the last
                // update.
                mi.setVisible(getPresenter().isCallInProgress());
            } else if (mi.getItemId() == R.id.miCallStatsRefresh) {
                mi.setVisible(getPresenter().isCallInProgress());
            }
        }
    }

    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.miCallStatsAutoRefresh) {
            // The item works as a toggle: when checked, refresh() turns auto mode off and updates
            // once; when unchecked, auto mode starts.
            if (getPresenter().getAutoRefresh()) {
                getPresenter().refresh();
            } else {
                getPresenter().autoRefresh();
            }
            return true;
        } else if (item.getItemId() == R.id.miCallStatsRefresh) {
            getPresenter().refresh();
            return true;
        }

        return super.onMenuItemClick(item);
    }

    private void refreshCallStats() {
        List<CallStatsPresenter.CallStatsItem> statsList = getPresenter().getItems();

        // An empty list shows the message and hides both the scroll container and the row list.
        if (statsList.isEmpty()) {
            mMessage.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
            mStatsList.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
            mStatsList.setVisibility(View.VISIBLE);

            // Rows are rebuilt from scratch on each refresh, so old ones are dropped first.
            mStatsList.removeAllViews();

            for(CallStatsPresenter.CallStatsItem item : statsList) {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.call_stats_item_v2, null);
                TextView title = itemView.findViewById(R.id.call_stats_item_title);
                TextView value = itemView.findViewById(R.id.call_stats_item_value);

                title.setText(item.title);

                // Rows parsed from a line without a tab have a null value; the value view is
                // hidden so the title stands alone.
                if (item.value != null) {
                    value.setVisibility(View.VISIBLE);
                    value.setText(item.value);
                } else {
                    value.setVisibility(View.GONE);
                }

                mStatsList.addView(itemView);
            }
        }
    }
}
