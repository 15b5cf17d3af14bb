/*
 * Gathers per-call statistics text from the phone controller, splits it into title/value rows and
 * tells the view through presenter events. start chooses a single refresh or a repeating one, and
 * both post the same runnable on one Handler. Each run picks which call to report, rebuilds the
 * item list and fires CALL_STATS_REFRESH. In auto mode, while a confirmed call exists, the run
 * schedules itself again. stop cancels the pending run, and mCallId, mCallInProgress and
 * mCallStatsItems are overwritten on every update and read by the view afterwards.
 */
package com.lanvino.voip.ui.shared.callstats;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallStatsPresenter extends AbstractPresenter {
    private static final String TAG = "CallStatsPresenter";
    /**
     * Call whose statistics are shown, or -1 after an update that found no call; before the first
     * update it holds the int default 0.
     */
    private int mCallId;
    /**
     * Last non-empty statistics text; kept so that an empty reply still leaves the previous rows
     * on screen.
     */
    private String mCallStatsStr;
    private boolean mCallInProgress;

    public static class CallStatsItem {
        public String title;
        public String value;
    }

    private List<CallStatsItem> mCallStatsItems = new ArrayList<CallStatsItem>();

    private boolean mAutoRefresh;
    /**
     * Delay in milliseconds between auto-refresh runs.
     */
    private int mAutoRefreshInterval = 1000;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so
     * updateStats runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel whichever run is queued or delayed.
     */
    private final Runnable mUpdateStatsRunnable = new Runnable() {
        public void run() {
            updateStats();
        }
    };

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    public List<CallStatsItem> getItems() {
        return mCallStatsItems;
    }

    public boolean getAutoRefresh() {

        return mAutoRefresh;
    }

    public void start() {
        // Auto refresh is forced when the active call differs from the one last shown, e.g. active
        // call 7 while mCallId is still 3; otherwise the current mode is kept.
        if (setAutoRefreshForNewCall()) {
            autoRefresh();
        } else if (getAutoRefresh()) {
            autoRefresh();
        } else {
            refresh();
        }
    }

    private boolean setAutoRefreshForNewCall() {
        CallData callData = getPhoneCtrl().getActiveCall();
        return (callData != null && callData.getCallId() != mCallId);
    }

    public void refresh() {
        mAutoRefresh = false;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);
        // Removing before posting keeps at most one run queued, so a pending delayed run is
        // replaced rather than duplicated.
        mHandler.removeCallbacks(mUpdateStatsRunnable);
        mHandler.post(mUpdateStatsRunnable);
    }

    public void autoRefresh() {
        mAutoRefresh = true;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);
        mHandler.removeCallbacks(mUpdateStatsRunnable);
        mHandler.post(mUpdateStatsRunnable);
    }

    public void stop() {
        mHandler.removeCallbacks(mUpdateStatsRunnable);
    }

    private void updateStats() {
        updateCallInfo();
        mCallStatsItems.clear();

        // Statistics are requested only when updateCallInfo resolved a call; otherwise the list
        // stays empty and the view shows its message.
        if (mCallInProgress || mCallId >= 0) {
            String statsStr = getPhoneCtrl().getCallStatisticsText(mCallId);
            // An empty reply keeps the earlier text instead of clearing the rows.
            mCallStatsStr =  statsStr.isEmpty() ? mCallStatsStr : statsStr;
            parseCallStatsItems(mCallStatsStr);
        }

        firePresenterEvent(Events.CALL_STATS_REFRESH);

        // The loop stops by itself once no confirmed call remains, while mAutoRefresh stays true.
        if (mAutoRefresh && mCallInProgress) {
            mHandler.postDelayed(mUpdateStatsRunnable, mAutoRefreshInterval);
        }
    }

    /**
     * Each non-empty line becomes one item: text before the first tab is the title and the next
     * field is the value. For example, "Codec\tOPUS" gives title Codec, value OPUS, and "Audio"
     * gives a null value.
     */
    private void parseCallStatsItems(String statsString) {

        if (TextUtils.isEmpty(statsString)) {
            Log.e(TAG, "updateCallStatsDataList - statsString is empty");
            return;
        }

        String[] statsList = statsString.split("\\n");
        for (String stat: statsList) {
            if(!stat.isEmpty()) {
                CallStatsItem callStatsItem = new CallStatsItem();
                String[] items = stat.split("\\t");

                callStatsItem.title = items[0];
                callStatsItem.value = items.length > 1 ? items[1] : null;

                mCallStatsItems.add(callStatsItem);
            }
        }
    }

    /**
     * Priority order: the first confirmed call in the list, else the last disconnected one, else
     * the last on-hold one, else the controller's last call. For example, [on hold id 2,
     * disconnected id 5] gives mCallId 5 with no call in progress.
     */
    private void updateCallInfo() {
        CallData activeCall = null;
        CallData lastCall = null;
        CallData inactiveCall = null;
        // Reset first, so a lookup that finds nothing leaves -1 and false.
        mCallId = -1;
        mCallInProgress = false;

        List<CallData> callList = getPhoneCtrl().getCallListCopy();

        for (CallData call : callList) {
            // Get currently active call or last inactive call
            if (call.getCallState() == ECallStates.STATE_CONFIRMED) {
                activeCall = call;
                // This one is what we are looking for, ignore anything else and stop
                break;
            } else if (call.getCallState() == ECallStates.STATE_DISCONNECTED) {
                // Save last inactive (disconnected) call
                lastCall = call;
            } else if (call.getCallState() == ECallStates.STATE_ON_HOLD) {
                // Later on-hold entries overwrite earlier ones; it is used only when no call is
                // confirmed or disconnected.
                inactiveCall = call;
            }
        }

        if (activeCall != null) {
            mCallInProgress = true;
            lastCall = activeCall;
        } else if (lastCall == null) {
            if (inactiveCall != null) {
                lastCall = inactiveCall;
            } else {
                lastCall = getPhoneCtrl().getLastCall();
            }
        }

        if (lastCall != null) {
            mCallId = lastCall.getCallId();
        }
    }

    public boolean isCallInProgress() {
        return mCallInProgress;
    }

    public enum Events implements IPresenterEventTypeEnum {
        CALL_STATS_REFRESH,
        AUTO_REFRESH_CHANGED
    }
}
