/*
 * Shows the messaging list as a screen with one tab per conversation kind (people, SMS, rooms) and
 * leaves data and decisions to a ConversationListPresenter. Taps, long presses, scrolls, search
 * text and tab changes go to the presenter, and the screen reacts to the events the presenter
 * posts in onPresenterEvent. Pickers and sub-screens are opened for a result, and their answers
 * come back through onNewMessage, which turns them into presenter calls or into navigation to a
 * conversation. The presenter's current filter type is shared state that decides the FAB
 * behaviour, the menu items, swipe-to-refresh and which saved scroll position is used. The
 * presenter is subscribed in onStart and unsubscribed in onStop, and the click subscriptions live
 * only between onResume and onPause.
 */
package com.lanvino.voip.ui.main.im;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.adapters.ConversationListAdapter;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.im.Participant;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
public class ConversationListScreen<Presenter extends ConversationListPresenter> extends AbstractScreen<Presenter> {

    // Dialogs IDs
    private final static int CONTACT_EDIT_OVERLAY    = 851969;
    private final static int DELETE_DIALOG           = 851970;
    private final static int DIALOG_WIFI_WARNING     = 13631492;
    private final static int CHAT_ROOM_OVERLAY       = 13631493;

	/**
	 * Created in onCreate and fed by the presenter's data provider, so the list is refreshed with
	 * notifyDataChanged on SESSIONS_UPDATED rather than by handing the adapter new data.
	 */
	private ConversationListAdapter mAdapter;
    /**
     * Kept in a field so the scroll position can be saved and restored per filter type and the
     * last visible row can be reported to the presenter.
     */
    private ScrollLinearLayoutManager mLayoutManager;

    private static final String TAG = "ConversationListScreen";
    private static final int BUDDIES_POPUP = 10;
    /**
     * Keys used by onSaveState and onRestoreState; they are separate from the IM_STATE, SMS_STATE
     * and CHAT_ROOMS_STATE keys that saveLayoutState and restoreLayoutState use with save and
     * restore.
     */
    private static final String KEY_LAYOUT_STATE_IM_TAB = "IM_LAYOUT_STATE";
    private static final String KEY_LAYOUT_STATE_SMS_TAB = "SMS_LAYOUT_STATE";
    private static final String KEY_LAYOUT_STATE_CHAT_ROOMS_TAB = "CHAT_ROOMS_LAYOUT_STATE";
    private static final String KEY_ADAPTER_STATE = "ADAPTER_STATE";
    private static final String SEARCH_STATE = "CONV_LIST_SEARCH_STATE";
    private static final String IM_STATE = "IM_STATE";
    private static final String SMS_STATE = "SMS_STATE";
    private static final String CHAT_ROOMS_STATE = "CHAT_ROOMS_STATE";
    /**
     * Set to false for 500 ms after the toolbar's new-conversation item is tapped, so a double tap
     * starts only one newImAction.
     */
    private boolean mNewConversationEnabled = true;

    /**
     * True while the room FAB menu (join and create buttons, their labels and the overlay) is
     * shown; it guards hideFabMenu and makes back close the menu first.
     */
    private boolean mFabMenuVisible = false;
    /**
     * Extras flag and text of a share payload; the text ends up in the new conversation's edit
     * field through handlePickedBuddies.
     */
    public static final String KEY_SHARE_TEXT = "KEY_SHARE_TEXT";
    public static final String KEY_SHARE_TEXT_VALUE = "KEY_SHARE_TEXT_VALUE";
    /**
     * Subscription that turns a buddy pick into navigation; it is replaced on each new pick and
     * disposed in onStop, so a result that arrives after onStop does not navigate.
     */
    private Disposable mHandlePickedBuddiesDisposable;
    /**
     * Argument keys for DELETE_DIALOG, filled by PopupMenuItemClickListener and read back when the
     * user confirms.
     */
    private static final String KEY_ITEM_TO_DELETE_ID = "KEY_ITEM_TO_DELETE_ID";
    private static final String KEY_ITEM_TO_DELETE_INDEX = "KEY_ITEM_TO_DELETE_INDEX";
    private static final String KEY_ITEM_TO_DELETE_IS_CHAT_ROOM = "KEY_ITEM_TO_DELETE_IS_CHAT_ROOM";
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_SELECTED_ITEM = "SELECTED_ITEM";

    @SuppressWarnings("unused")
    @InjectView(R.id.conversation_list_screen_recycler_view)
    @ColorView
    private RecyclerView mRecyclerList;

    @SuppressWarnings("unused")
    @InjectView(R.id.conversation_list_new_fab)
    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    private FloatingActionButton mNewConversationFab;

    @InjectView(R.id.conversation_list_screen_list_info)
    private TextView mListInfo;

    @InjectView(R.id.conversation_list_search_view)
    private CustomSearchView mSearchView;

    @InjectView(R.id.conversation_list_screen_tabs)
    @ColorView
    private TabLayout mTabWidget;

    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.conversation_list_create_room)
    private FloatingActionButton mCreateRoomFab;

    @Clickable
    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.conversation_list_join_room)
    private FloatingActionButton mJoinRoomFab;

    @Clickable
    @InjectView(R.id.conversation_list_fab_overlay)
    private ImageView mFabOverlay;

    @InjectView(R.id.conversation_list_join_desc)
    private TextView mJoinDesc;

    @InjectView(R.id.conversation_list_create_desc)
    private TextView mCreateDesc;

    @InjectView(R.id.screen_toolbar_left)
    @ColorView
    private Toolbar mToolbar;

    @InjectView(R.id.conversation_list_screen_swipe_refresh)
    @ColorView
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Holds the FAB click subscriptions and the menu debounce timer; it is cleared in onPause so
     * onResume can add fresh subscriptions without doubling them, and disposed for good in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

	// -------------------------------------------------------------------------
	// Activity's callbacks
	// -------------------------------------------------------------------------
	@MainThread
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A shortcut launch opens the buddy picker straight away.
        if(savedInstanceState != null && savedInstanceState.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
            showBuddyPicker(null);
        }

        Log.d(TAG, "toolbar is null: " + (mToolbar == null));

		mAdapter = new ConversationListAdapter(R.layout.conversation_list_item, BriaGraph.INSTANCE.getSettings());
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		// Row clicks go to the presenter by position; long clicks open the row options popup.
		mAdapter.setOnItemClickListener(new OnItemClickListener());
		mAdapter.setOnItemLongClickListener(new OnItemLongClickListener());

        // On tablets one row can stay highlighted as the active conversation; onNewMessage selects
        // or clears it when the conversation screen reports back.
        if (isInTabletMode()) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
        }

		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		
		mRecyclerList.setAdapter(mAdapter);
		mRecyclerList.setLayoutManager(mLayoutManager);
		mRecyclerList.setHasFixedSize(true);
		// Reports the last visible row on every scroll, so the presenter knows how far down the
		// list the user has scrolled.
		mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
		    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
		    	super.onScrolled(recyclerView, dx, dy);
		    	int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
		    	getPresenter().updateLastVisibleItem(lastVisibleItemPosition);
		    }
		});

        updateNewConversationFab();

		// setupTabs selects the tab that matches the presenter's current filter without notifying
		// the tab listener.
		setupTabs();
		getPresenter().updateConversations();

		// A search still active in the presenter reopens the search view with the same text; an
		// empty string means no search.
		String initialSearchString = getPresenter().getActiveSearchString();

		if (!initialSearchString.isEmpty()) {
		    mSearchView.setSearchString(initialSearchString);
		    mSearchView.open(true);
        }

		// Search text is sent to the presenter as a room search; opening the search view slides
		// the tab bar away and closing it brings the bar back.
		mSearchView.setEventHandler(new CustomSearchView.EventHandler() {
		    @Override
		    public void searchFor(String searchPhrase) {
		        getPresenter().searchForRooms(searchPhrase);
            }

			@Override
			public void onClosed() {
				showTabWidget();
			}

			@Override
			public void onOpened() {
				hideTabWidget();
			}

			@Override
			public void onClear() {
			}
		});
		mSearchView.setDelayedSearchInterval(0);
	}

    @MainThread
    @Override
    public void onNewConfig(@Nullable Bundle opaquePayloadBundle) {
        super.onNewConfig(opaquePayloadBundle);

        // Same shortcut handling as in onCreate, for a screen that already exists when the new
        // config arrives.
        if (opaquePayloadBundle != null && opaquePayloadBundle.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
            showBuddyPicker(null);
        }

        // Shared text: the whole incoming bundle is wrapped under KEY_OPAQUE_PAYLOAD_BUNDLE and
        // handed to the buddy picker; handlePickedBuddies later reads that key from the picker's
        // result to prefill the new conversation.
        if (opaquePayloadBundle != null && opaquePayloadBundle.getBoolean(KEY_SHARE_TEXT, false)) {
            Bundle betterChatBundle = new Bundle();
            betterChatBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", opaquePayloadBundle);

            showBuddyPicker(betterChatBundle);
        }
    }

	@MainThread
	@Override
	public void onStart(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onStart");
		super.onStart(savedInstanceState);

		// Subscribe first so presenter events reach this screen; restoreLayoutState then uses the
		// presenter's current filter type to pick the saved scroll position.
		getPresenter().subscribe(this);

		restoreLayoutState();

        // Share text can also arrive in the saved state and is handled the same way as in
        // onNewConfig.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SHARE_TEXT, false)) {
            Bundle betterChatBundle = new Bundle();
            betterChatBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", savedInstanceState);

            showBuddyPicker(betterChatBundle);
        }

        // Stops any refresh spinner and enables swipe-to-refresh only for the rooms filter.
        updateSwipeToRefreshLayout();
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);

        // Drops a pending buddy-pick result so it cannot navigate after the screen stops.
        if(mHandlePickedBuddiesDisposable != null) {
            mHandlePickedBuddiesDisposable.dispose();
        }

		// Saved before unsubscribing, while the presenter's filter type still decides which key
		// holds the scroll state.
		saveLayoutState();
		
		// Only when finishing: close the search and detach its handler so search callbacks no
		// longer reach this screen.
		if(isFinishing) {
			mSearchView.close();
			mSearchView.setEventHandler(null);
		}

		getPresenter().unsubscribe();
	}

	@SuppressLint("RxSubscribeOnError")
	@MainThread
	@Override
	public void onResume() {
		super.onResume();

		// throttleFirst passes the first click and ignores the rest for 500 ms; taps at 0, 200 and
		// 600 ms trigger actions at 0 and 600 ms only.
		disposables.add(RxView.clicks(mNewConversationFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid -> {
            newImAction();
        }));

        // Creating and joining a room both need the presenter to report the room service ready,
        // otherwise a snackbar is shown; either way the FAB menu closes.
        disposables.add(RxView.clicks(mCreateRoomFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid -> {
            if(getPresenter().canCreateChatRoom()) {
                showCreateChatRoomScreen();
            } else {
                showSnack(R.string.tServiceNotReady);
            }
            hideFabMenu();
        }));

        disposables.add(RxView.clicks(mJoinRoomFab).throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(aVoid -> {
            if(getPresenter().canCreateChatRoom()) {
                showScreenForResult(EScreenList.JOIN_CHAT_ROOM_SCREEN);
            } else {
                showSnack(R.string.tServiceNotReady);
            }
            hideFabMenu();
        }));

        // Refreshes the list each time the screen comes back, in addition to the update in
        // onCreate.
        getPresenter().updateConversations();

		updateToolbarAndFilter();

        // The Wi-Fi warning matters only when registration is Wi-Fi only and there is no Wi-Fi
        // right now.
        if(getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
            checkWiFiWarning();
        }

        updateNewConversationFab();
	}

    private void showCreateChatRoomScreen() {
	    // Tablets show room setup in an overlay dialog; phones open it as a full screen for a
	    // result.
	    if(isInTabletMode()) {
	        showDialog(CHAT_ROOM_OVERLAY);
        } else {
            showScreenForResult(EScreenList.CHAT_ROOM_CONF_SCREEN, new Bundle());
        }
    }

    @MainThread
    @Override
    public void onDestroy(boolean isFinishing) {
        super.onDestroy(isFinishing);
        // dispose, unlike the clear in onPause, leaves the container unusable, which fits the end
        // of the screen's life.
        disposables.dispose();
    }

    @MainThread
	@Override
	public void onPause(boolean isFinishing) {
		super.onPause(isFinishing);

        // clear rather than dispose, so the same container can take the new subscriptions made in
        // the next onResume.
        disposables.clear();
	}

    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);

        // Tapping the dim overlay behind the room FAB menu closes the menu.
        if(view.getId() == R.id.conversation_list_fab_overlay) {
            hideFabMenu();
        }
    }

    /**
     * Saves the scroll state only under the key of the current filter, so each tab keeps its own
     * position; a filter type other than these three saves nothing. Read back by
     * restoreLayoutState in onStart.
     */
    protected void saveLayoutState() {
        Parcelable layoutState = mLayoutManager.onSaveInstanceState();

        switch (getPresenter().getCurrentFilterType()) {
            case IM:
                save(IM_STATE, layoutState);
                break;
            case SMS:
                save(SMS_STATE, layoutState);
                break;
            case CHAT_ROOM:
                ConversationListScreen.this.save(CHAT_ROOMS_STATE, layoutState);
                break;
        }
    }

	/**
	 * Reads the scroll state saved for the current filter by saveLayoutState; the stored object is
	 * cast back to Parcelable.
	 */
	protected void restoreLayoutState() {
        Parcelable layoutState = null;

        switch (getPresenter().getCurrentFilterType()) {
            case IM:
                layoutState = (Parcelable) ConversationListScreen.this.restore(IM_STATE);
                break;
            case SMS:
                layoutState = (Parcelable) ConversationListScreen.this.restore(SMS_STATE);
                break;
            case CHAT_ROOM:
                layoutState = (Parcelable) ConversationListScreen.this.restore(CHAT_ROOMS_STATE);
                break;
        }

        // With nothing saved for this filter yet, the list keeps its current scroll position.
        if (layoutState != null) {
            mLayoutManager.onRestoreInstanceState(layoutState);
        }
	}

	// -------------------------------------------------------------------------
	// IScreen
	// -------------------------------------------------------------------------
	
	@NonNull
	@Override
	public Class<Presenter> getPresenterClass() {
		// The double cast through the raw Class is needed because a class literal cannot carry the
		// Presenter type parameter.
		return (Class<Presenter>) (Class) ConversationListPresenter.class;
	}

	@Override
	public String getTitle() {
	    // Tablets use a fixed title; phones take the title from the presenter.
	    if (isInTabletMode()) {
	        return getString(R.string.tMessaging);
        }
	    return getPresenter().getTitle();
	}

	@Nullable
	@Override
	protected Dialog createDialog(int dialogId, @Nullable Bundle args) {
	    switch (dialogId) {
            case CONTACT_EDIT_OVERLAY:
                return ScreenHolderDialog.builder(getActivity()).screen(EScreenList.CONTACT_EDIT).style(4).bundle(args).build();
            case DELETE_DIALOG:
                // Default confirmation text unless the popup supplied a room-specific message
                // under KEY_MESSAGE_ID.
                int messageId = args.getInt(KEY_MESSAGE_ID, R.string.tAreYouSureDialog);
                return new AlertDialog.Builder(getActivity())
                        .setMessage(messageId)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, (dialogInterface, i) -> {
                            // The lambda reads the args captured when the dialog was created, so
                            // index, id and room flag are those of the long-pressed row.
                            boolean isChatRoom = args.getBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM);
                            long id = args.getLong(KEY_ITEM_TO_DELETE_ID);
                            int index = args.getInt(KEY_ITEM_TO_DELETE_INDEX);
                            getPresenter().deleteSession(index, isChatRoom, id);
                        })
                        .setNegativeButton(R.string.tNo, null)
                        .create();
            case CHAT_ROOM_OVERLAY:
                return ScreenHolderDialog.builder(getActivity()).screen(EScreenList.CHAT_ROOM_CONF_SCREEN).style(4).showTitle(false).build();
        }
		// Any other dialog id falls through to the base screen.
		return super.createDialog(dialogId, args);
	}

	@Override
	protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screenEnum, @NonNull Bundle args) {
        // Each of the four screens below opens at full size on phones, and on tablets as a popup
        // anchored under the toolbar's new-conversation item, with arrow and background in the
        // toolbar colour; any other screen gets the base behaviour.
        if(screenEnum == EScreenList.SMS_PICKER) {
            if (!isInTabletMode()) {
                return ScreenHolderDialog.builder(getActivity())
                        .screen(screenEnum)
                        .style(4)
                        .bundle(args)
                        .build();
            } else {
                // getToolbarColor gives an encoded colour that Coloring.decodeColor turns into the
                // int used for both the arrow and the popup background.
                int color = Coloring.decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity())
                        .screen(screenEnum)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(args)
                        .build();
            }
        } else if(screenEnum == EScreenList.BUDDY_PICKER) {
            if (!isInTabletMode()) {
                return ScreenHolderDialog.builder(getActivity())
                        .screen(screenEnum)
                        .style(4)
                        .bundle(args)
                        .build();
            } else {
                int color = Coloring.decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.BUDDY_PICKER)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(args)
                        .build();
            }
        } else if(screenEnum == EScreenList.JOIN_CHAT_ROOM_SCREEN) {
            if (!isInTabletMode()) {
                return ScreenHolderDialog.builder(getActivity())
                        .screen(screenEnum)
                        .style(4)
                        .bundle(args)
                        .build();
            } else {
                int color = Coloring.decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.JOIN_CHAT_ROOM_SCREEN)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(args)
                        .build();
            }
        } else if(screenEnum == EScreenList.CHAT_ROOM_CONF_SCREEN) {
            if (!isInTabletMode()) {
                return ScreenHolderDialog.builder(getActivity())
                        .screen(screenEnum)
                        .style(4)
                        .bundle(args)
                        .build();
            } else {
                int color = Coloring.decodeColor(getPresenter().getToolbarColor());
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
                        .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
                        .gravity(Gravity.BOTTOM)
                        .arrowColor(color)
                        .backgroundColor(color)
                        .bundle(args)
                        .build();
            }
        }

		return super.createDialogForResult(screenEnum, args);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// The event type is cast to this presenter's Events; what getData holds differs per type,
		// as the casts in the cases show.
		ConversationListPresenter.Events type = (ConversationListPresenter.Events) event.getType();
        Log.d(TAG, "onPresenterEvent: " + type.toString());
        switch (type) {
			case OPEN_PRESENCE_CHANGE_SCR:
				mCoordinator.flow().goTo(EScreenList.PRESENCE_CHANGE);
				break;
			case PRESENCE_UPDATE:
				updateToolbarAndFilter();
				break;
			case TAB_UPDATE:
				setupTabs();
				break;
			case HIDE_SEARCH_VIEW:
                invalidateMenu();
				mSearchView.close();
				break;
			case SHOW_ERROR:
                // The toast is built once and kept in errorToast so the timer below can show the
                // same message again.
                Toast errorToast = Toast.makeText(getActivity(), (String)event.getData(),
                            Toast.LENGTH_SHORT);
                errorToast.show();
                int messageDelFailedErrorTime = getPresenter().getMessageDelFailedErrorTime();
                // With a positive error time the toast is shown again on each 1000 ms tick and
                // once more at the end, keeping it on screen for about that long; 3000 shows it
                // about once a second for three seconds.
                if(messageDelFailedErrorTime > 0) {
                    CountDownTimer errorTimer = new CountDownTimer(messageDelFailedErrorTime, 1000) {
                        public void onTick(long millisUntilFinished) {
                            errorToast.show();
                        }

                        public void onFinish() {
                            errorToast.show();
                        }
                    };
                    errorTimer.start();
                }
                break;

            case MESSAGE_RECEIVED:
                // Jumps to the top row; skipped when the list is empty.
                if(mAdapter.getItemCount() > 0) {
                    mLayoutManager.scrollToPosition(0);
                }
                break;
            case GO_TO_SESSION_DETAILS:
                Bundle args = (Bundle) event.getData();
                mCoordinator.flow(args).goTo(EScreenList.CONVERSATION);
                break;
            case SESSIONS_UPDATED:
                // The no-results text shows only when the adapter has no rows and the search view
                // is not empty; an empty list with an empty search view shows no text.
                boolean empty = mAdapter.getItemCount() == 0 && !mSearchView.isEmpty();
                mListInfo.setText(R.string.tNoResults);
                mListInfo.setVisibility(empty ? View.VISIBLE:View.GONE);
                mAdapter.notifyDataChanged();
                // Also closes any open row popup and stops the refresh spinner started by a swipe.
                dismissPopup();
                mSwipeRefreshLayout.setRefreshing(false);
                break;
            case SHOW_CONTACT_SELECTOR:
                showSMSPicker();
                break;
            case FILTER_TYPE_CHANGED:
                // The filter changed without a tab tap: close search and update the FAB,
                // swipe-to-refresh and menu for the new filter.
                mSearchView.close();
                updateNewConversationFab();
                updateSwipeToRefreshLayout();
                invalidateMenu();
                break;
            case GO_TO_CONTACT_EDIT_SCREEN:
                Bundle data = (Bundle) event.getData();
                if(data != null) {
                    goToAddSipBuddy(data);
                }
                break;
            case GO_TO_ADD_XMPP_BUDDY_SCREEN:
                Bundle dataForXmppBuddyAddScreen = (Bundle) event.getData();
                if(dataForXmppBuddyAddScreen != null) {
                    mCoordinator.flow(dataForXmppBuddyAddScreen).goTo(EScreenList.XMPP_BUDDY_ADD);
                }
                break;
            case SHOW_TOAST:
                // The payload can be text or a string resource id; anything else shows no toast.
                Object data1 = event.getData();
                if(data1 instanceof String) {
                    toastLong((String) data1);
                } else if(data1 instanceof Integer) {
                    toastLong(getString((Integer)data1));
                }

                break;
            case GO_TO_CHAT_ROOM_SCREEN:
                // The event data is the room id, unboxed to a long and passed on as CHAT_ROOM.
                Bundle screenData = new Bundle(1);
                screenData.putLong("CHAT_ROOM",(long)event.getData());
                mCoordinator.flow().withBundle(screenData).goTo(EScreenList.CONVERSATION);
                break;
            case UPDATE_FAB:
                updateNewConversationFab();
                break;
            case SHOW_SMS_PICKER:
                showSMSPicker();
                break;
            case SHOW_CONTACT_PICKER:
                showContactPicker();
                break;
		}
	}

    private void updateSwipeToRefreshLayout() {
        // Enabled only for rooms; the listener is set again on every call, replacing the previous
        // one.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(getPresenter().isSessionTypeChatRoom());
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d(TAG, "onRefresh: ");
            // The spinner is cleared after the delay of 2000 given to post even if
            // SESSIONS_UPDATED never comes; SESSIONS_UPDATED clears it earlier when it does.
            post(() -> mSwipeRefreshLayout.setRefreshing(false), 2000);
            getPresenter().refreshConversations();
        });
    }

    @SuppressLint("RestrictedApi")
    private void updateNewConversationFab() {
        // The FAB is visible on phones always and on tablets only for rooms; updateMenuItems keeps
        // the toolbar's new item in exactly the opposite case (tablet, not rooms), so one of the
        // two is always offered.
        if(isInTabletMode() && getPresenter().getCurrentFilterType() != ConversationListDataProvider.FilterType.CHAT_ROOM) {
            mNewConversationFab.setVisibility(View.GONE);
        } else {
            mNewConversationFab.setVisibility(View.VISIBLE);
        }
    }

    protected void newImAction() {
        Log.d(TAG, "newImAction, filter: " + getPresenter().getCurrentFilterType());
        // Starts a new conversation as the current filter needs: buddy picker for IM, an SMS flow
        // for SMS, and a toggle of the room FAB menu for rooms.
        switch (getPresenter().getCurrentFilterType()) {
            case IM:
                showBuddyPicker(null);
                break;
            case SMS:
                // Wi-Fi-only registration without Wi-Fi shows the warning dialog instead of any
                // picker.
                if(getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
                    showDialog(DIALOG_WIFI_WARNING);
                    return;
                }
                int smsAccounts = getPresenter().getNoOfSMSAccounts();

                // Zero accounts shows a toast; one account lets the presenter check permissions
                // and then show the SMS picker; more than one opens the account chooser, whose
                // answer returns in onNewMessage as ACCOUNT_SELECT.
                if (smsAccounts == 0) {
                    Log.d(TAG, "No active SMS accounts.");
                    Toast.makeText(getActivity(), R.string.tNoActiveSmsAccount, Toast.LENGTH_LONG).show();
                } else if (smsAccounts == 1) {
                    Log.d(TAG, "Show contact picker.");
                    getPresenter().checkPermissionsAndShowSmsPicker();
                } else {  // smsAccounts > 1
                    Log.d(TAG, "Show account chooser.");
                    showScreenForResult(EScreenList.ACCOUNT_SELECT, 1 << 3, getPresenter().getSelectSMSAccountData());
                }
                break;
            case CHAT_ROOM:
                // A second tap on the FAB while the room menu is open closes it again.
                if(mFabMenuVisible) {
                    hideFabMenu();
                } else {
                    mFabMenuVisible = true;
                    showFabMenu();
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    private void showFabMenu() {
        mFabMenuVisible = true;
        // The overlay is made visible as its fade to full opacity starts.
        mFabOverlay.animate().alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mFabOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Only the join button slides up, by one list item height. When the slide starts the new
        // FAB is hidden and both room buttons shown; the labels appear only after it ends, so they
        // are not seen mid-slide.
        mJoinRoomFab.animate().translationY(-getResources().getDimension(R.dimen.list_item_size)).setListener(new Animator.AnimatorListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onAnimationStart(Animator animation) {
                mNewConversationFab.setVisibility(View.GONE);
                mJoinRoomFab.setVisibility(View.VISIBLE);
                mCreateRoomFab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mJoinDesc.setVisibility(View.VISIBLE);
                mCreateDesc.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void hideFabMenu() {
        // Does nothing when the menu is already closed, so the tab listener and the create and
        // join clicks can call it freely.
        if(mFabMenuVisible) {
            mFabMenuVisible = false;
            // Reverse of showFabMenu: labels hide as the slide starts, overlay and room buttons
            // hide when it ends, and updateNewConversationFab then decides whether the new FAB
            // comes back.
            mJoinRoomFab.animate().translationY(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mFabOverlay.setVisibility(View.VISIBLE);
                    mJoinDesc.setVisibility(View.GONE);
                    mCreateDesc.setVisibility(View.GONE);
                }

                @SuppressLint("RestrictedApi")
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFabOverlay.setVisibility(View.GONE);
                    mJoinRoomFab.setVisibility(View.GONE);
                    mCreateRoomFab.setVisibility(View.GONE);
                    updateNewConversationFab();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Fades the overlay out; it is hidden at the end of this fade and also at the end of
            // the join button's slide.
            mFabOverlay.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mFabOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    @MainThread
    @Override
	public void onNewMessage(@NonNull Bundle bundle, @NonNull IScreenEnum originScreenId) {
		super.onNewMessage(bundle, originScreenId);
        // Results of screens opened for a result arrive here and are told apart by the origin
        // screen.
        if (originScreenId.equals(EScreenList.BUDDY_PICKER)) {
            handlePickedBuddies(bundle);
        } else if (originScreenId.equals(EScreenList.SMS_PICKER)) {

            if(getPresenter().getNoOfSMSAccounts() > 0) {

                Bundle startConversaionBundle = new Bundle();

                // SmsApi accounts get the SMS_API conversation type; any other SMS account gets
                // plain SMS.
                if (getPresenter().getSMSAccount().getType() == EAccountType.SmsApi) {
                    startConversaionBundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.getTypeId());
                } else {
                    startConversaionBundle.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
                }

                startConversaionBundle.putString("KEY_ACCOUNT", getPresenter().getSMSAccount().getNickname());
                // Numbers picked in the SMS picker are passed on as RAW_SMS_NUMBERS, together with
                // the account nickname.
                startConversaionBundle.putParcelableArrayList("RAW_SMS_NUMBERS", bundle.getParcelableArrayList("selected_numbers"));
                mCoordinator.flow(startConversaionBundle).goTo(EScreenList.CONVERSATION);
            } else {
                toastLong(getString(R.string.tNoActiveSmsAccount));
            }
        } else if (originScreenId == EScreenList.ACCOUNT_SELECT) {
            // -1 when the chooser returned no id; the presenter decides what to do with it.
            int selectedAccountId = bundle.getInt("ACCOUNT_ID", -1);
            getPresenter().finishAccountSelection(selectedAccountId);
        } else if (originScreenId == EScreenList.CONVERSATION) {
            if(bundle.containsKey("SESSION_TYPE")) {
                // The conversation screen reports its session type; selecting the matching tab
                // fires the tab listener, which switches the presenter's filter.
                ConversationListDataProvider.FilterType sessionType = (ConversationListDataProvider.FilterType) bundle.getSerializable("SESSION_TYPE");

                if(sessionType != null &&
                        getPresenter().getCurrentFilterType() != sessionType) {
                    TabLayout.Tab tab = getTabByFilterType(sessionType);
                    if(tab != null) {
                        tab.select();
                    }
                }
            }

            if(bundle.containsKey("ACTION")) {
                // SELECT_ACTIVE_CONVERSATION highlights the row with that id, which the adapter
                // takes as a string; DESELECT_ALL_CONVERSATIONS clears the highlight.
                if(bundle.getString("ACTION").equals("SELECT_ACTIVE_CONVERSATION")) {
                    long id = bundle.getLong("CONVERSATION_ID");
                    Log.d(TAG, "selectById: " + id);
                    mAdapter.selectById(String.valueOf(id));
                } else if (bundle.getString("ACTION").equals("DESELECT_ALL_CONVERSATIONS")) {
                    mAdapter.clearSelections();
                    Log.d(TAG, "clear all conversations");
                }
            }
        } else if (originScreenId.equals(EScreenList.CONTACT_PICKER)) {
            ArrayList<String> contactsIds = bundle.getStringArrayList("contacts_ids");
            // The picked contact ids continue the add-to-existing-contact saga started from a row
            // popup.
            getPresenter().addContactDataToExistingContactSaga().contactSelected(contactsIds);
        } else if (originScreenId.equals(EScreenList.JOIN_CHAT_ROOM_SCREEN)) {
            ArrayList<String> roomIds = bundle.getStringArrayList("JOINED_ROOMS");
            // Only a non-empty list of joined rooms is passed to the presenter.
            if(roomIds != null && !roomIds.isEmpty()) {
                getPresenter().joinSelectedRooms(roomIds);
            }
        }
	}

    /**
     * Turns the picker's buddy ids into arguments for a conversation screen and navigates there.
     * The first buddy's account type decides the path: one buddy gives a SIP or XMPP conversation
     * bundle at once (INVALID for other types), several buddies create a group chat through the
     * presenter and wait for its result.
     */
    private void handlePickedBuddies(Bundle bundle) {
        final ArrayList<String> buddyIds = bundle.getStringArrayList("BUDDY_IDS");
        // The presenter validates the list first; a null or empty list that passes this check does
        // nothing below.
        if(! getPresenter().isBuddyListValid(buddyIds)) {
            Toast.makeText(getActivity(), R.string.tUnableToCreateSessionForBuddies, Toast.LENGTH_SHORT).show();
            return;
        }
        if (buddyIds != null && !buddyIds.isEmpty()) {
            Observable<Bundle> bundleObservable;
            Participant buddy = new Participant(buddyIds.get(0));
            EAccountType buddyType = buddy.getType();
            // No account type for the first id means no conversation is started.
            if (buddyType == null) {
                return;
            }

            if (buddyIds.size() == 1) {
                ChatType roomType = ChatType.INVALID;
                if (buddyType == EAccountType.Sip) {
                    roomType = ChatType.SIP;
                } else if (buddyType == EAccountType.Xmpp) {
                    roomType = ChatType.XMPP;
                }

                Bundle newBundle = new Bundle();
                newBundle.putSerializable("CONVERSATION_TYPE", roomType.getTypeId());
                newBundle.putStringArrayList("BUDDY_IDS", buddyIds);
                bundleObservable = Observable.just(newBundle);
            } else {
                // Group chats are expected to be XMPP; any other type is logged but still sent to
                // createGroupChat.
                if (buddyType != EAccountType.Xmpp) {
                    Log.e(TAG, "Unsupported group chat type: " + buddyType);
                }

                bundleObservable = getPresenter()
                        .createGroupChat(buddyIds)
                        .toObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(result -> {
                            if(result instanceof ChatRoomApiImpl.StartNewGroupChatResult.Error) {
                                toastLong(((ChatRoomApiImpl.StartNewGroupChatResult.Error) result).getMessage());
                                return false;
                            }

                            if(result instanceof ChatRoomApiImpl.StartNewGroupChatResult.Timeout) {
                                toastLong(R.string.tOperationHasTimedOut);
                                return false;
                            }

                            return true;
                        })
                        .map(result -> {
                            ChatRoomApiImpl.StartNewGroupChatResult.Success success = (ChatRoomApiImpl.StartNewGroupChatResult.Success) result;
                            Bundle fragmentArgs = new Bundle();
                            fragmentArgs.putLong("CHAT_ROOM", success.getChatRoom().getId());
                            return fragmentArgs;
                        });
            }

            // Only the latest pick may navigate; a group chat still pending from an earlier pick
            // is cancelled.
            if(mHandlePickedBuddiesDisposable != null) {
                mHandlePickedBuddiesDisposable.dispose();
            }

            mHandlePickedBuddiesDisposable = bundleObservable
                    .map(bundle1 -> {
                        // Shared text from the picker's payload is added so the conversation opens
                        // with it in the edit field; empty text is skipped.
                        Bundle shareTextPayload = bundle.getBundle("KEY_OPAQUE_PAYLOAD_BUNDLE");

                        if(shareTextPayload != null) {
                            String text = shareTextPayload.getString(KEY_SHARE_TEXT_VALUE);
                            if(! TextUtils.isEmpty(text)) {
                                bundle1.putString("KEY_TEXT_FOR_TEXT_EDIT", text);
                            }
                        }

                        return bundle1;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(fragmentArgs -> mCoordinator.flow(fragmentArgs).goTo(EScreenList.CONVERSATION), error -> {
                        CrashInDebug.with(TAG, error);
                    });
        }
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String hint) {
        super.updateMenuItems(menu, hint);

        // The menu is trimmed only for the empty, normal and update inflation hints; other hints
        // keep the base result.
        if(TextUtils.isEmpty(hint) || "MENU_INFLATION_NORMAL".equals(hint) || "MENU_INFLATION_UPDATE".equals(hint)) {
            if (!isInTabletMode() || getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.CHAT_ROOM) {
                menu.removeItem(R.id.conversation_list_new);
            }
            // Search is offered only while rooms are shown.
            if(!getPresenter().isSessionTypeChatRoom()) {
                menu.removeItem(R.id.conversation_list_search);
            }
        }
    }

    @SuppressLint("RxSubscribeOnError")
    @MainThread
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.conversation_list_new) {
		    if(mNewConversationEnabled) {
                mNewConversationEnabled = false;
                // A timer on the computation scheduler sets the flag back on the main thread after
                // 500 ms; it is held in disposables together with the FAB subscriptions.
                disposables.add(Observable.timer(500, TimeUnit.MILLISECONDS, Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> mNewConversationEnabled = true));
                newImAction();
            }
		} else if (item.getItemId() == R.id.conversation_list_search) {
            mSearchView.open(true);
            return true;
        }
		// The new item still falls through to the base handler; only search returns true here.
		return super.onMenuItemClick(item);
	}

    private void goToAddSipBuddy(Bundle args) {
        // Tablets edit the contact in an overlay dialog; phones navigate to the full screen.
        if (isInTabletMode()) {
            showDialog(CONTACT_EDIT_OVERLAY, args);
        } else {
            mCoordinator.flow(args).goTo(EScreenList.CONTACT_EDIT);
        }
    }

    private void showContactPicker() {
        // Contact picker limited to one choice; its ids come back in onNewMessage for the
        // add-to-existing-contact saga.
        Bundle bundle = new Bundle(1);
        bundle.putInt("max_number_of_choices", 1);
        showScreenForResult(EScreenList.CONTACT_PICKER, 1 << 2, bundle);
    }

	private void updateToolbarAndFilter() {
        Log.d(TAG, "updateToolbarAndFilter");
		// The tab bar shows only when the presenter wants the filter bar and the search view is
		// closed.
		mTabWidget.setVisibility(getPresenter().isFilterBarVisible() && ! mSearchView.isOpen() ? View.VISIBLE : View.GONE);

		int iconId = getPresenter().getPresenceIcon();
		// Presence icon only on phones and only for a non-zero drawable id; otherwise the
		// navigation icon and its click handler are removed.
		if (iconId != 0 && ! isInTabletMode()) {
			showPresenceIcon(iconId);
		} else {
			hidePresenceIcon();
		}
        updateTitle();
        recolorToolbar();
	}


    TabLayout.OnTabSelectedListener getTabListener() {
        return mTabListener;
    }

    /**
     * Tab tags hold the filter type. The listener closes the FAB menu for IM and SMS, then stores
     * the new filter in the presenter and refreshes swipe-to-refresh, menu and FAB for it; a null
     * tag is reported and ignored.
     */
    private TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            ConversationListDataProvider.FilterType tagFilterType = (ConversationListDataProvider.FilterType) tab.getTag();

            if(tagFilterType == null) {
                CrashInDebug.with(TAG, "Filter type is null.");
                return;
            }
            
			switch (tagFilterType) {
			    case IM:
                    hideFabMenu();
                    break;
                case SMS:
                    hideFabMenu();
                    break;
                case CHAT_ROOM:
                    break;
                default: CrashInDebug.with(TAG, "Unexpected filter type: " + tagFilterType);
            }
            
			getPresenter().setCurrentFilterType(tagFilterType);
			updateSwipeToRefreshLayout();
			invalidateMenu();
			updateNewConversationFab();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Rebuilds the tabs from the presenter's visibility flags, in the order people, SMS, rooms.
     * The listener is detached before and reattached after, so the select calls that mark the
     * presenter's current filter do not call back into setCurrentFilterType.
     */
    protected void setupTabs() {
        // clear the old tabs
        getTabWidget().removeAllTabs();
        getTabWidget().removeOnTabSelectedListener(getTabListener());

        if (getPresenter().isImTabVisible()) {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tPeople))
                    .setTag(ConversationListDataProvider.FilterType.IM);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.IM) {
                tab.select();
            }
        }

        if(getPresenter().isSMSTabVisible()) {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tSMS))
                    .setTag(ConversationListDataProvider.FilterType.SMS);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.SMS) {
                tab.select();
            }
        }

        if(getPresenter().isChatRoomTabVisible()) {
            TabLayout.Tab tab = getTabWidget().newTab().setText(getString(R.string.tRooms))
                    .setTag(ConversationListDataProvider.FilterType.CHAT_ROOM);
            getTabWidget().addTab(tab);

            if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.CHAT_ROOM) {
                tab.select();
            }
        }

        // Recolouring runs after the tabs exist so the customizer styles the new ones.
        recolorTabs();
        getTabWidget().addOnTabSelectedListener(getTabListener());

    }
	
	void recolorTabs() {
		// Looks up the branding customizer for TabLayout and applies it to this screen's tab bar.
		AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(TabLayout.class);
		customizer.setTarget(getTabWidget());
        customizer.applyChanges();
	}

    @Nullable
    private TabLayout.Tab getTabByFilterType(@NonNull ConversationListDataProvider.FilterType filterType) {
        for(int i = 0; i < mTabWidget.getTabCount(); i++) {
            TabLayout.Tab tab = mTabWidget.getTabAt(i);
            if(tab != null && tab.getTag() == filterType) {
                return tab;
            }
        }

        return null;
    }
	
	TabLayout getTabWidget() {
		return mTabWidget;
	}

    private void showSMSPicker() {
        Bundle sessionDetailsArgs = new Bundle();
        // SmsApi accounts may pick one number only; for other accounts no limit is set here.
        if(getPresenter().getSMSAccount().getType() == EAccountType.SmsApi) {
            sessionDetailsArgs.putInt("max_number_of_choices", 1);
        }

        showScreenForResult(EScreenList.SMS_PICKER, sessionDetailsArgs);
    }

    protected void showBuddyPicker(Bundle sessionDetailsArgs) {
        // Null args open a plain picker; a bundle carries the share payload through to
        // handlePickedBuddies.
        showScreenForResult(EScreenList.BUDDY_PICKER, sessionDetailsArgs);
    }

    private void hidePresenceIcon() {
        Log.d(TAG, "hidePresenceIcon");
        // Clears the icon, the up arrow and the click handler together, the reverse of
        // showPresenceIcon.
        mToolbar.setNavigationIcon(null);
        if (getActivity().getSupportActionBar() != null)
            getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mToolbar.setNavigationOnClickListener(null);
	}

	@Override
	public boolean onBackPressed(boolean isFromTopBar) {
	    // While the room FAB menu is open, back closes it and is consumed; otherwise the base
	    // screen handles it.
	    if(!mFabMenuVisible) {
            return super.onBackPressed(isFromTopBar);
        } else {
	        hideFabMenu();
	        return true;
        }
	}

	private void showPresenceIcon(int resId) {
        Log.d(TAG, "showPresenceIcon");
        if (getActivity().getSupportActionBar() != null)
            getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping the presence icon is passed to the presenter.
        mToolbar.setNavigationOnClickListener(v -> getPresenter().presenceIconClicked());
		mToolbar.setNavigationIcon(resId);
		mToolbar.setNavigationContentDescription(R.string.tChangeYourPresenceStatus);
	}

	// -------------------------------------------------------------------------
	// Save/Restore state
	// -------------------------------------------------------------------------
	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle outState) {
        // Only the current filter's scroll state is saved, plus adapter and search state; super is
        // called after these keys are added.
        switch (getPresenter().getCurrentFilterType()) {
            case IM:
                outState.putParcelable(KEY_LAYOUT_STATE_IM_TAB, mLayoutManager.onSaveInstanceState());
                break;
            case SMS:
                outState.putParcelable(KEY_LAYOUT_STATE_SMS_TAB, mLayoutManager.onSaveInstanceState());
                break;
            case CHAT_ROOM:
                outState.putParcelable(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB, mLayoutManager.onSaveInstanceState());
                break;
        }

		outState.putBundle(KEY_ADAPTER_STATE, mAdapter.saveState());
        outState.putBundle(SEARCH_STATE, mSearchView.saveState());

		super.onSaveState(outState);
	}

	@MainThread
	@Override
	public void onRestoreState(@NonNull Bundle savedState) {
	    super.onRestoreState(savedState);

        Parcelable layoutState = null;

        // Looks up the scroll state under the key of the current filter, as written by
        // onSaveState.
        switch (getPresenter().getCurrentFilterType()) {
            case IM:
                layoutState = savedState.getParcelable(KEY_LAYOUT_STATE_IM_TAB);
                break;
            case SMS:
                layoutState = savedState.getParcelable(KEY_LAYOUT_STATE_SMS_TAB);
                break;
            case CHAT_ROOM:
                layoutState = savedState.getParcelable(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB);
                break;
        }

        if (layoutState != null) {
            mLayoutManager.onRestoreInstanceState(layoutState);
        }

		Bundle adapterState = savedState.getBundle(KEY_ADAPTER_STATE);
		if (adapterState != null) {
			mAdapter.restoreState(adapterState);
			// On tablets a restored selection is cleared unless the saved state carries
			// KEY_ORIGIN.
			if (isInTabletMode() && ! savedState.containsKey("KEY_ORIGIN")) {
				mAdapter.clearSelections();
			}
		}

		mSearchView.restoreState(savedState.getBundle(SEARCH_STATE));
	}

	private void hideTabWidget() {
		// Slides the tab bar up by its own height; the flag leaves it invisible after the
		// animation.
		Bundle bundle = new Bundle();
		bundle.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);
		AnimationUtils.animateViewUp(mTabWidget, -mTabWidget.getHeight(), bundle);
	}

	private void showTabWidget() {
		// Made visible first so the bar can be seen while it slides back down.
		mTabWidget.setVisibility(View.VISIBLE);
		AnimationUtils.animateViewDown(mTabWidget, -mTabWidget.getHeight());
	}
		
	class OnItemClickListener implements OnRecyclerItemClickListener {
		@Override
		public void onItemClick(View view, int position) {
			getPresenter().listItemClicked(position);
		}
	}
	
	class OnItemLongClickListener implements OnRecyclerItemLongClickListener {
		@Override
		public void onItemLongClick(View view, int position) {
		    // Row options popup only on phones; the adjuster trims the menu and the listener acts
		    // on the chosen item, both for this row position.
		    if ( ! isInTabletMode()) {
                showPopupMenu(R.menu.chat_list_operations, view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new PopupMenuAdjuster(position), new PopupMenuItemClickListener(position));
            }
		}
	}

	/**
	 * Removes options that do not apply: IM or SMS delete by the current session type, and room
	 * delete, leave and the save actions by the presenter's checks for this row.
	 */
	private class PopupMenuAdjuster implements Consumer<android.view.Menu> {
		private final int mIndex;

		private PopupMenuAdjuster(int index) {
			mIndex = index;
		}

		@Override
		public void accept(android.view.Menu menu) {
			if (!getPresenter().isSessionTypeIM()) {
				menu.removeItem(R.id.chat_option_delete_im);
			}
			if (!getPresenter().isSessionTypeSMS()) {
				menu.removeItem(R.id.chat_option_delete_sms);
			}
			if(!getPresenter().shouldShowDeleteChatRoom(mIndex)) {
                menu.removeItem(R.id.chat_option_delete_chat_room);
            }
			if(!getPresenter().shouldShowLeaveChatRoom(mIndex)) {
                menu.removeItem(R.id.chat_option_leave_chat_room);
            }
			if(!getPresenter().canSaveBuddy(mIndex)) {
			    menu.removeItem(R.id.chat_option_add_buddy);
            }
            if(!getPresenter().canSaveContact(mIndex)) {
                menu.removeItem(R.id.chat_option_add_contact);
            }
            if(!getPresenter().canAddToExisting(mIndex)) {
                menu.removeItem(R.id.chat_option_add_to_existing);
            }
		}
	}

	/**
	 * The row data is read once when the popup is built, so the delete ids come from the row the
	 * user long-pressed.
	 */
	private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		private final int mIndex;
		private final ConversationListItemData mConversationListItemData;

		private PopupMenuItemClickListener(int index) {
			mIndex = index;
			mConversationListItemData = (ConversationListItemData) getPresenter().getDataProvider().getItemAt(mIndex);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.chat_option_delete_im
			|| item.getItemId() == R.id.chat_option_delete_sms
			|| item.getItemId() == R.id.chat_option_delete_chat_room) {
                Bundle args = new Bundle(1);
                args.putInt(KEY_ITEM_TO_DELETE_INDEX, mIndex);

                // A row with a chat room is deleted as a room by its room id; otherwise the IM
                // conversation id is used.
                if(mConversationListItemData.getChatRoom() != null) {
                    args.putBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM, true);
                    args.putLong(KEY_ITEM_TO_DELETE_ID, mConversationListItemData.getChatRoom().getId());
                } else {
                    args.putBoolean(KEY_ITEM_TO_DELETE_IS_CHAT_ROOM, false);
                    args.putLong(KEY_ITEM_TO_DELETE_ID, mConversationListItemData.getImConversationData().getId());
                }

                // Room delete gets its own confirmation text; IM and SMS delete use the dialog's
                // default.
                if(item.getItemId() == R.id.chat_option_delete_chat_room) {
                    args.putInt(KEY_MESSAGE_ID, R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom);
                }

				showDialog(DELETE_DIALOG, args);
				return true;
			} else if (item.getItemId() == R.id.chat_option_leave_chat_room) {
                // Leaving a room calls deleteSession with the index only and shows no confirmation
                // dialog.
                getPresenter().deleteSession(mIndex);
                return true;
            } else if (item.getItemId() == R.id.chat_option_add_buddy) {
			    getPresenter().handleSaveBuddy(mIndex);
			    return true;
            } else if (item.getItemId() == R.id.chat_option_add_contact) {
                getPresenter().handleSaveContact(mIndex);
                return true;
            } else if (item.getItemId() == R.id.chat_option_add_to_existing) {
                // Starts the add-to-existing-contact saga for this row; it goes on when the
                // contact picker returns in onNewMessage.
                getPresenter().addContactDataToExistingContactSaga().conversationSelectedAndPopupItemClicked(mIndex);
                return true;
            }
			// Items not listed here are not handled by this listener.
			return false;
		}
	}
	
}
