/*
 * Shows one conversation and lets the user act on it. The screen holds a message list backed by
 * InstantMessageListAdapter, a compose field with mention autocomplete, a send-file panel, a
 * participants panel and a toolbar for selected messages. The screen acts as a view over a
 * ConvPresenter: it subscribes in onStart, reacts to PresenterEvent values in onPresenterEvent,
 * reads title, permissions and chat state from the presenter, and passes user actions back to it.
 * The adapter calls back through the callback object, which applies list updates, any pending
 * restored scroll state and the scroll position. Results from child screens and pickers come back
 * through onNewMessage, and the companion helpers turn display-name mentions in the draft into
 * spans and then into wire text before sending.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.dataprovider.GalleryListData
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.FileTransferActionsHandler
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.EditTextUtils
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Screen with a conversation entries.
 */
@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener {
    /**
     * Built in onCreate, and almost every other method and callback uses it, so nothing may touch
     * the adapter before onCreate has run.
     */
    private lateinit var adapter: InstantMessageListAdapter

    /**
     * Banner that the adapter shows or hides through setMoreMessagesVisibility. Scrolling near the
     * bottom hides it, a click scrolls to the last item, and its visibility is saved and restored
     * with the screen state.
     */
    @Clickable
    @InjectView(R.id.conversation_screen_more_messages_container)
    private lateinit var mMoreMessagesContainer: LinearLayout

    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    @InjectView(R.id.conversation_screen_tvContactName)
    private lateinit var mTitleView: TextView

    @ColorView
    @InjectView(R.id.conversation_screen_tvContactName_image)
    private lateinit var mTitleViewIcon: ImageView

    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 5)
    @InjectView(R.id.conversation_screen_tvPresenceNote)
    private lateinit var mSubtitleView: TextView

    @InjectView(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    /**
     * Protected so subclasses can reach it. While the search view is open, onStart hides the
     * compose container, and the search handler set in onCreate turns each query into an adapter
     * filter.
     */
    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    @InjectView(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    /**
     * Swapped with mSelectToolbar by updateSelectionToolbar: it is shown only while no message is
     * selected.
     */
    @InjectView(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: LinearLayout

    /**
     * A MultiAutoCompleteTextView so that chat rooms can attach the mentions adapter and tokenizer
     * in updateScreen, while other conversations run with no adapter.
     */
    @InjectView(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView

    /**
     * Hidden in onStart. onResume sets its text from presenter.getSMSCounterValue for the current
     * draft length.
     */
    @InjectView(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    /**
     * Its background is replaced with the chat_typing animation, and animateTyping drives it from
     * presenter.isTypingVisible.
     */
    @InjectView(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView

    @InjectView(R.id.conversation_screen_participants_panel)
    private lateinit var participantsPanel: ViewGroup

    /**
     * Hidden while the search view is open and shown again when it closes.
     */
    @InjectView(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: androidx.recyclerview.widget.RecyclerView

    @Clickable
    @InjectView(R.id.compose_message_text_voice)
    private lateinit var voiceInput: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_message)
    @ColorView(fore = ESetting.ColorBrandTint)
    private lateinit var mSendButton: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_file)
    @ColorView
    private lateinit var mSendFile: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_image)
    @ColorView
    private lateinit var mSendImage: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_doc)
    @ColorView
    private lateinit var mSendDoc: ImageView

    /**
     * Shown and hidden only through updateSendFileMenu, which follows the sendFileContainerVisible
     * flag.
     */
    @ColorView
    @InjectView(R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @Clickable
    @InjectView(R.id.conversation_screen_msel_copy)
    private lateinit var mSelectCopy: ImageView

    @Clickable
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_del)
    private lateinit var mSelectDelete: ImageView

    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @Clickable
    @InjectView(R.id.conversation_screen_msel_forward)
    private lateinit var mSelectForward: ImageView

    /**
     * Shown while at least one message is selected, in place of the normal and fake toolbars.
     */
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    @InjectView(R.id.conversation_screen_msel_toolbar)
    private lateinit var mSelectToolbar: LinearLayout

    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @Clickable
    @InjectView(R.id.conversation_screen_msel_back)
    private lateinit var mSelectBack: ImageView

    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @InjectView(R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView

    @Clickable
    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants_button_show)
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    private lateinit var condensedParticipantsButtonShow: TextView

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants)
    private lateinit var condensedParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants_text)
    private lateinit var condensedParticipantsText: TextView

    @Clickable
    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants_hide_button)
    @ColorView(fore = ESetting.ColorBrandTint, tag = 9)
    private lateinit var expandedParticipantsButtonHide: TextView

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants)
    private lateinit var expandedParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants_text)
    private lateinit var expandedParticipantsText: TextView

    /**
     * Created in onCreate with the link colour, attached to the compose field only for chat rooms,
     * and closed in onDestroy.
     */
    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    /**
     * The ScrollLinearLayoutManager created in onCreate. It supplies the visible ranges used for
     * scroll checks and the layout state saved in onSaveState.
     */
    private lateinit var layoutManager: androidx.recyclerview.widget.LinearLayoutManager
    /**
     * Added to the list only while a non-blank search filter is active. It is removed when the
     * filter becomes blank or when the user jumps to a search hit.
     */
    lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * Takes the place of the list only when a non-blank filter leaves the adapter with zero items.
     */
    @InjectView(R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView

    @InjectView(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    /**
     * Set by onRestoreState and kept until the next listUpdated callback. That callback restores
     * the scroll position only if the filter is blank and the saved conversation id matches the
     * current one, and then clears it either way.
     */
    private var lastListState: Bundle? = null

    /**
     * Whether the send file container is shown.
     */
    private var sendFileContainerVisible: Boolean = false

    /**
     * Holds -1 when no message is marked. goToMessage sets it when the user picks a search hit,
     * the adapter reads it through isMessageSelected and getMessageSelectedId, and listUpdated
     * resets it once an update comes with a desired position.
     */
    private var selectedMessageId: Long = -1

    /**
     * Nullable, yet animateTyping dereferences it with !! when showing. It is assigned in onCreate
     * and again in onStart from the typing image's background.
     */
    private var animationDrawable: AnimationDrawable? = null

    /**
     * Kept as one instance so that fetchSyncedMsgsEnd can cancel the same runnable that
     * fetchSyncedMsgsStart posted; a fresh lambda could not be removed from the handler.
     */
    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    /**
     * Builds the image options, the adapter and the list, sizes the holder inside a call screen,
     * and sets up the compose field and the search view. onStart and later methods depend on the
     * adapter and the layout manager created here.
     */
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Default article placeholder
        val thumbnailSize = activity.resources.getDimensionPixelSize(R.dimen.article_thumbnail_width)
        // Article thumbnails are loaded as fixed squares of the article_thumbnail_width dimension.
        // Transformed results are cached on disk, the memory cache is skipped, and failures show
        // the placeholder drawable.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(thumbnailSize, thumbnailSize)
                .skipMemoryCache(true)
                .error(R.drawable.article_photo_placeholder)

        // The same Glide request manager builds bitmap requests for the adapter and is paused and
        // resumed by the scroll listener below.
        val glide = Glide.with(activity)
        val bitmapBuilder = glide.asBitmap()
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        // The cast throws if chat_typing is not an AnimationDrawable.
        animationDrawable = typingImage.background as AnimationDrawable
        val articleCache = BriaGraph.application.cacheDir.absolutePath

        val linkExtractor = ArticleExtractor(50, articleCache)
        val participantMatcher = ParticipantMatcher(50, activity)

        // The presenter's dataProvider is passed twice, the second time cast to
        // FileTransferActionsHandler, so the provider must implement that interface or the cast
        // throws here.
        adapter = InstantMessageListAdapter(
                activity,
                bitmapBuilder,
                options,
                participantMatcher,
                clickListener,
                presenter.dataProvider,
                presenter.dataProvider as FileTransferActionsHandler,
                callback,
                presenter.imListAdapterMentionsHelper,
                linkExtractor,
                presenter.collaborationController)

        // Vertical and not reversed, so the last adapter index sits at the bottom;
        // isScrolledToTheBottom and the more-messages click rely on this.
        layoutManager = ScrollLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        dividerItemDecoration = DividerItemDecoration(activity, layoutManager.orientation)
        layoutManager.supportsPredictiveItemAnimations()
        // On every scroll the visible range goes to the adapter, and the new-messages banner is
        // hidden once the last two items are in view.
        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateVisibleMessages()
                if (isScrolledToTheBottom) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            // Image loads pause while the list is dragged or settling and resume when it goes
            // idle, which avoids decoding thumbnails for rows that are only passing by.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> glide.resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> glide.pauseRequests()
                }
            }
        })

        // Applies only inside a call screen on a phone. The minimum height depends on the display
        // height: for example, 1920 px is below COLLAB_SCREEN_SMALL_SIZE (2000) and gets
        // collab_conversation_screen_minheight, while 2400 px gets popup_window_default_height.
        if (isInsideCallScreen && !isInTabletMode) {
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            if (metrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
            } else {
                mScreenHolder.minHeight = resources.getDimensionPixelSize(R.dimen.popup_window_default_height)
            }
        }

        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE
        // Remove annoying "on change" items flashing by getting rid of the item change animation
        (recyclerList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The header starts empty and hidden, and setupActionBar fills it later from the
        // presenter.
        mSubtitleView.text = ""
        mSubtitleView.visibility = View.GONE
        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE
        mMoreMessagesContainer.visibility = View.GONE
        // Mention suggestions use the same link colour as the message list.
        chatRoomMentionsAdapter = BriaSipGraph.chatRoomMentionsAdapter(activity.resources.getColor(InstantMessageListAdapter.linkColor))
        // The keyboard action key becomes Send. The listener consumes only IME_ACTION_SEND and
        // returns false for other actions, so the field handles those itself.
        mMessageText.setImeOptions(EditorInfo.IME_ACTION_SEND)
        mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        mMessageText.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })
        TooltipCompat.setTooltipText(mSelectForward, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete, getString(R.string.tDelete))
        // Closing the search clears the filter with an empty string, and a null query is also
        // turned into an empty string, so filterData never gets null.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {
                // Nothing
            }

            override fun onClosed() {
                adapter.filterData("")
            }

            override fun onClear() {
                // Nothing
            }

            override fun searchFor(searchString: String?) {
                adapter.filterData(searchString ?: "")
            }
        })
        mSearchView.setDelayedSearchInterval(0)

        // Only on a Chromebook does the compose field take focus here; on other devices onResume
        // requests focus, and only on phones outside a call screen.
        if (Utils.System.isChromebook(activity.applicationContext)) {
            mMessageText.requestFocus()
        }
    }

    /**
     * The no-results text appears only when a non-blank filter leaves zero items. An empty
     * conversation with no filter still shows the list and the swipe-to-refresh view.
     */
    fun updateRecyclerViewVisibility() {
        if (!adapter.getFilter().isBlank() && adapter.itemCount == 0) {
            filterableNoResults.visibility = View.VISIBLE
            recyclerList.visibility = View.GONE
            swipeRefresh.visibility = View.GONE
        } else {
            recyclerList.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE
            filterableNoResults.visibility = View.GONE
        }
    }

    /**
     * Kept empty; the visible title is mTitleView, set from presenter.title by events, by
     * updateScreen and by the timer in onStart.
     */
    override fun getTitle(): String? {
        return ""
    }

    /**
     * presenter.subscribe runs before initConversation, so the screen is already registered when
     * the conversation is set up. Every Rx subscription here goes into mStartStopDisposables.
     */
    @MainThread
    override fun onStart(args: Bundle?) {
        super.onStart(args)
        presenter.subscribe(this)
        if (args != null) {
            // The conversation is set up from the args only when they carry no saved list layout
            // under KEY_LAYOUT_STATE_LIST; null args skip setup entirely.
            if (args.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST) == null) {
                presenter.initConversation(args)
            }
        }
        mMessageText.setOnKeyListener(this)
        // onStop removes the watcher, so each start and stop pair adds and removes exactly one.
        mMessageText.addTextChangedListener(mMessageTextWatcher)
        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE
        updateSwipeRefresh()
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable
        typingImage.visibility = View.GONE
        // The voice input button appears only when the presenter enables voice input.
        voiceInput.visibility = if (presenter.isVoiceInputEnabled) View.VISIBLE else View.GONE

        // Restores the presenter's stored draft into the compose field.
        updateLastUnsentMessage()

        // Selection counts are debounced by 100 ms on the computation scheduler, so quick toggles
        // produce a single toolbar update on the main thread, using the last count.
        adapter.getSelectedMessageCountObservable()
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateSelectionToolbar(it) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)

        // The compose container is visible exactly when the search view is closed.
        mSearchView.isOpenObservable.map { !it }
                .subscribe({
                    mComposeContainer.setVisible(it!!)
                }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)

        presenter.copySelectedVisibleObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visible -> mSelectCopy.setVisible(visible!!) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
        // The forward button stays hidden inside a call screen whatever the presenter emits.
        presenter.forwardSelectedVisibleObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visible -> mSelectForward.setVisible(visible!! && !isInsideCallScreen) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
        presenter.isTypingVisible
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ show -> animateTyping(show!!) }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
        // Refreshes the title first after 500 ms and then every 2000 ms while started, on top of
        // the TITLE_UPDATED events.
        Observable.interval(500, 2000, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mTitleView.text = presenter.title }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
    }

    /**
     * A different conversation id collapses the participants panel and the send-file panel. The
     * current draft from an enabled field goes to the presenter before initConversation(args)
     * runs.
     */
    @MainThread
    override fun onNewConfig(args: Bundle?) {
        super.onNewConfig(args)
        if (args != null && !presenter.isSameId(args)) {
            // Different conversation selected. So reset top region state.
            setExpandedParticipantsPanelVisibility(false)
            sendFileContainerVisible = false
            updateSendFileMenu()
        }

        if (mMessageText.isEnabled) {
            presenter.lastUnsentMessage = mMessageText.text
        }

        if (args != null) {
            presenter.initConversation(args)
        }
    }

    /**
     * The event type is cast to ConvPresenter.Events, and each branch casts event.data to the type
     * it expects; a mismatched payload throws ClassCastException.
     */
    @SuppressLint("SetTextI18n")
    @MainThread
    override fun onPresenterEvent(event: PresenterEvent) {
        val eventTyped = event.type as ConvPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + eventTyped.name)
        when (eventTyped) {
            ConvPresenter.Events.GO_UP -> {
                // Typing is reported as stopped, and going up is delayed by 500 ms and skipped
                // when the screen is hidden or inside a call screen.
                presenter.sendTypingNotification(false)
                if (isVisible && !isInsideCallScreen) {
                    post(Runnable { coordinator.flow().goUp() }, 500)
                }
            }

            ConvPresenter.Events.PUBLISH_ACTIVE_CONVERSATION -> publishActiveConversation(event.data as Bundle)

            ConvPresenter.Events.DESELECT_ALL_CONVERSATIONS -> {
                // The event's bundle is sent to the conversation list screen after 200 ms.
                post(Runnable { sendMessage(event.data as Bundle, EScreenList.CONVERSATION_LIST) }, 200)
            }

            ConvPresenter.Events.CONVERSATION_UPDATED -> updateScreen()
            ConvPresenter.Events.SET_INPUT_TEXT -> setInputText(event.data as Editable?)
            ConvPresenter.Events.TITLE_UPDATED -> {
                // A non-null string payload overrides presenter.title, and the menu is rebuilt
                // because several items depend on the conversation state.
                var newTitle: String? = presenter.title
                if (event.data != null) {
                    newTitle = event.data as String?
                }
                mTitleView.text = newTitle
                invalidateMenu()
            }
            ConvPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            // On a tablet, contact editing opens as an overlay dialog; on a phone it replaces this
            // screen. A null payload does nothing.
            ConvPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN -> if (event.data != null) {
                val args = event.data as Bundle
                if (isInTabletMode) {
                    showDialog(ConvScreen.CONTACT_EDIT_OVERLAY, args)
                } else {
                    mCoordinator.flow(args).goTo(EScreenList.CONTACT_EDIT)
                }
            }
            ConvPresenter.Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (event.data != null) {
                mCoordinator.flow(event.data as Bundle).goTo(EScreenList.XMPP_BUDDY_ADD)
            }
            ConvPresenter.Events.ON_IM_ERROR -> toastLong((event.data as BriaError).description)
            // The buddy key is bundled under IN_BUDDY_KEY. The chooser's answer comes back in
            // onNewMessage as RESULT_SELECTED_NUMBER and is passed to callXmppNumber.
            ConvPresenter.Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                val buddy = event.data as XmppBuddy
                val args = Bundle()
                args.putBundle("IN_BUDDY_KEY", buddy.key.toBundle())
                showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY, args)
            }
            ConvPresenter.Events.SHOW_TOAST -> {
                // Accepts either a string resource id or a text; any other payload type shows
                // nothing.
                if (event.data is Int) {
                    toastShort(event.data as Int)
                }
                if (event.data is String) {
                    toastShort(event.data as String?)
                }
            }
            // The selection is cleared even when there is no bundle to navigate with.
            ConvPresenter.Events.FORWARD_MESSAGES -> {
                if (event.data != null) {
                    val flow = mCoordinator.flow()
                    flow.withBundle(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                }
                adapter.clearSelection()
            }
            ConvPresenter.Events.START_CONVERSATION -> {
                if (event.data != null) {
                    val flow = mCoordinator.flow()
                    flow.withBundle(event.data as Bundle).goTo(EScreenList.CONVERSATION)
                }
            }
            ConvPresenter.Events.CHAT_STATE_CHANGED -> {
                // Checks without a toast. Rooms and group chats redraw the action bar, while other
                // chats update the file button. The panel flag is reset when files cannot be sent,
                // so a later toggle starts from hidden.
                updateComposeTextView(canSendMessage(false))
                if (presenter.isChatRoom || presenter.isGroupChat) {
                    setupActionBar()
                } else {
                    mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
                    if (!canSendFile()) {
                        // Have to set to false in order for it to show up later correctly
                        sendFileContainerVisible = false
                    }
                    updateSendFileMenu()
                }
                invalidateMenu()
            }
            ConvPresenter.Events.UPDATE_ACTION_BAR -> setupActionBar()
            // Appends a space and the payload's string form to the current text; for example,
            // "hello" plus "world" gives "hello world".
            ConvPresenter.Events.ADD_MESSAGE_WORD -> mMessageText.setText(mMessageText.text.toString() + " " + event.data)
            ConvPresenter.Events.CLEAR_SELECTION -> adapter.clearSelection()
            ConvPresenter.Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()
            ConvPresenter.Events.GO_TO_CHAT_ROOM -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            ConvPresenter.Events.SEND_TO_CLIPBOARD -> {
                // Copies only when the MDM policy allows it; the selection is cleared either way.
                // The toast reports whether some selected messages were left out of the copied
                // text.
                if (presenter.mdmAllowsCopying) {
                    val copyStringResult = event.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult
                    val clipboard = activity
                            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("", copyStringResult.text)
                    clipboard.setPrimaryClip(clip)
                    if (copyStringResult.someWereSkipped) {
                        toastShort(R.string.tSomeOfTheMessagesWereNotCopied)
                    } else {
                        toastShort(R.string.tMessagesCopiedToClipboard)
                    }
                }
                adapter.clearSelection()
            }
            ConvPresenter.Events.CLOSE_SEARCH_VIEW -> mSearchView.close()
            else -> {}
        }
    }

    /**
     * A disabled field explains itself through its hint: the room text for chat rooms, the
     * capability text for group chats, and an empty hint otherwise. Focus is cleared before the
     * field is disabled.
     */
    private fun updateComposeTextView(canSendMessage: Boolean) {
        if (canSendMessage) {
            mMessageText.hint = getString(R.string.tTypeToCompose)
            mMessageText.isEnabled = true
        } else {
            mMessageText.hint = when {
                presenter.isChatRoom -> getString(R.string.tRoomNotAvailable)
                presenter.isGroupChat -> getString(R.string.tBuddiesGroupChatNotCapable)
                else -> ""
            }
            mMessageText.clearFocus()
            mMessageText.isEnabled = false
        }
    }

    /**
     * Validates the conversation, refreshes the counter and the screen, and sets hyperlink parsing
     * before the messages are reloaded.
     */
    @MainThread
    override fun onResume() {
        super.onResume()

        presenter.validateConversation()
        letterCounter.text = presenter.getSMSCounterValue(mMessageText.text.length)
        if (!isInTabletMode && !isInsideCallScreen) {
            // Focus goes to the compose field only on phones outside a call screen, and the
            // existing selection is kept.
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText)
        }

        updateScreen()

        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
        adapter.reloadConversationMessages()
    }

    /**
     * Stores the list layout together with the conversation id it belongs to, so that restoring
     * can check that the id matches. The selection is saved only while the field is enabled;
     * otherwise restoring falls back to the text length.
     */
    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)

        stateBundle.putParcelable(KEY_LAYOUT_STATE_LIST, layoutManager.onSaveInstanceState())
        stateBundle.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, presenter.conversationData.id)
        stateBundle.putBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, mMoreMessagesContainer.visibility == View.VISIBLE)
        stateBundle.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        stateBundle.putBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, expandedParticipantsContainer.isVisible)
        stateBundle.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)
        if (mMessageText.isEnabled) {
            stateBundle.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            stateBundle.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }
        stateBundle.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    /**
     * List-related values are restored only when a layout parcel was saved. The layout itself
     * waits in lastListState until the adapter reports an update.
     */
    @MainThread
    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)

        val parcelable = stateBundle.getParcelable<Parcelable?>(KEY_LAYOUT_STATE_LIST)
        if (parcelable != null) {
            lastListState = Bundle()
            lastListState!!.putParcelable(KEY_LAYOUT_STATE_LIST, parcelable)
            lastListState!!.putLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, stateBundle.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1))
            mMoreMessagesContainer.visibility = if (stateBundle.getBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, false)) View.VISIBLE else View.GONE
            sendFileContainerVisible = stateBundle.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)
            setExpandedParticipantsPanelVisibility(stateBundle.getBoolean(KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE, false))
            updateSendFileMenu()
        }

        // Missing selection keys default to the current length. Both ends are then clamped to the
        // text: for example, saved 12..12 with a 5-character draft becomes 5..5.
        val start = stateBundle.getInt(MESSAGE_SELECTION_START_KEY, mMessageText.length())
        val end = stateBundle.getInt(MESSAGE_SELECTION_END_KEY, mMessageText.length())
        mSearchView.restoreState(stateBundle.getBundle(SEARCH_STATE))
        val messageLength = mMessageText.length()
        mMessageText.setSelection(
                Math.min(start, messageLength),
                Math.min(end, messageLength))
    }

    /**
     * File sending needs both the feature flag and permission to send messages; the check shows no
     * toast.
     */
    private fun canSendFile(): Boolean {
        return presenter.isFileTransferEnabled() && canSendMessage(false)
    }

    /**
     * A count of zero brings back the normal and fake toolbars, and any positive count shows the
     * selection toolbar with that number. The delete button's visibility is checked again on each
     * update.
     */
    private fun updateSelectionToolbar(selectedMessageCount: Int) {
        mSelectDelete.setVisible(presenter.isDeleteSelectedMessagesVisible())
        mSelectNumber.text = selectedMessageCount.toString()
        if (selectedMessageCount == 0) {
            mSelectToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.GONE
        }
    }

    @MainThread
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_add_more)
        }
        if (!presenter.canCall() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_call)
        }
        if (!presenter.collabEnabled() || isInsideCallScreen || presenter.isChatRoom && presenter.isRemotelyLeft()) {
            menu.removeItem(R.id.mi_chat_start_conf)
        }
        // Inviting to a conference also needs the conference to be live and hosted by this user.
        if (!presenter.collabEnabled() || !presenter.isConferenceLive() || !presenter.isConferenceHosted() || isInsideCallScreen || presenter.isChatRoom && presenter.isRemotelyLeft()) {
            menu.removeItem(R.id.mi_invite_to_conf)
        }
        if (!presenter.cannedEnabled()) {
            menu.removeItem(R.id.mi_chat_canned)
        }
        if (!presenter.isDeleteConversationMenuItemVisible() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_delete)
        }
        if (!presenter.isDeleteChatRoomMenuItemVisible() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_delete_room)
        }
        if (!presenter.isLeaveRoomMenuItemVisible() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_leave_room)
        }

        if (!presenter.canSaveBuddy()) {
            menu.removeItem(R.id.mi_chat_add_buddy)
        }
        if (!presenter.canSaveContact()) {
            menu.removeItem(R.id.mi_chat_add_contact)
        }
        if (!presenter.canViewContact()) {
            menu.removeItem(R.id.mi_chat_view_buddy)
        }
        if (!presenter.canAddToExisting()) {
            menu.removeItem(R.id.mi_chat_add_to_existing)
        }
        // Search is offered only in chat rooms, and room configuration only in rooms that were not
        // left remotely.
        if (!presenter.isChatRoom) {
            menu.removeItem(R.id.mi_chat_search)
        }
        if (!presenter.getCanOpenChatRoomMembersScreen()) {
            menu.removeItem(R.id.mi_chat_room_members)
        }
        if (!presenter.isChatRoom || presenter.isRemotelyLeft()) {
            menu.removeItem(R.id.mi_chat_room_configuration)
        }
    }

    /**
     * Called when some menu item is clicked. Handle it here.
     */
    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // After a handled click, clicks in the next 500 ms go straight to super; a double tap 200
        // ms apart runs the action only once.
        if (menuItemClickEnabled) {
            menuItemClickEnabled = false
            post(Runnable { menuItemClickEnabled = true }, 500)

            val itemId = item.itemId
            // Handled before the when block, so inviting needs no draft saving or permission
            // check.
            if (itemId == R.id.mi_invite_to_conf) {
                presenter.inviteParticipantToJoinConf()
                return true
            }

            when (itemId) {
                R.id.mi_chat_canned -> {
                    // The draft is saved before the canned-response screen opens. Its result is
                    // inserted at the cursor by parseCannedIm.
                    saveComposedText()
                    showScreenForResult(EScreenList.CANNED_IM)
                    BIAnalytics.get().reportUIClick("quick-responses-used-in-chat")
                    return true
                }
                R.id.mi_chat_add_more -> {
                    saveComposedText()
                    val args = Bundle()
                    // The picker gets the current participants under "present" and is limited to
                    // XmppBuddy. Picker results without a KEY_CHAT_ACTION entry end in
                    // addParticipants.
                    args.putStringArrayList("present", presenter.participantList)
                    args.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                    showScreenForResult(EScreenList.BUDDY_PICKER, args)
                    return true
                }
                R.id.mi_chat_add_to_existing -> {
                    // The contact-permission actions share one pattern: if WRITE_CONTACTS is
                    // missing they request it with their own code and stop, and
                    // onRequestPermissionsResult runs the same action once the permission is
                    // granted.
                    if (checkOrRequestContactsPermission(134)) {
                        showContactPicker()
                    }
                    return true
                }
                R.id.mi_chat_call -> {
                    presenter.call()
                    return true
                }
                R.id.mi_chat_delete_room, R.id.mi_chat_delete -> {
                    showDialog(DELETE_CHAT_DIALOG)
                    return true
                }
                R.id.mi_chat_leave_room -> {
                    presenter.handleDeleteConversation()
                    return true
                }

                R.id.mi_chat_view_buddy -> {
                    val participantBundle = presenter.getParticipantBundle()
                    if (participantBundle == null) {
                        // A missing participant bundle is only reported, through CrashInDebug; the
                        // item is still consumed.
                        CrashInDebug.with(TAG, "Clicked on 'view buddy' item, but no participant bundle available. Conversation data: ${presenter.conversationData }")
                    } else {
                        Orion.get().showActivity(activity, EPhoneActivityList.MAIN, "INTENT_ACTION_SHOW_CONTACT", participantBundle, false)
                    }
                    return true
                }

                R.id.mi_chat_start_conf -> {
                    presenter.startHostWithParticipantInvite()
                    return true
                }

                R.id.mi_chat_add_buddy -> {
                    //save the buddy from sip conversation
                    if (presenter.conversationType ==  ChatType.SIP  &&
                            !checkOrRequestContactsPermission(117))
                        return true

                    presenter.handleSaveBuddy()
                    return true
                }

                R.id.mi_chat_add_contact -> {
                    if (checkOrRequestContactsPermission(136)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }

                R.id.mi_chat_room_configuration -> {
                    // Configuration opens only for an active room; otherwise a toast explains that
                    // the service is not ready.
                    if (presenter.isActiveRoom()) {
                        val bundle = Bundle(2)
                        bundle.putLong("CHAT_ROOM", presenter.conversationData.id)
                        goToChatRoom(bundle)
                    } else {
                        toastLong(getString(R.string.tChatRoomServiceNotReady))
                    }
                    return true
                }

                R.id.mi_chat_room_members -> {
                    val dataBundle = Bundle(1)
                    dataBundle.putLong("KEY_CHAT_ROOM_ID", presenter.conversationData.id)

                    mCoordinator.flow().withBundle(dataBundle).goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN)
                    return true
                }
                // No return here, so after opening the search the click also reaches
                // super.onMenuItemClick, as unmatched ids do.
                R.id.mi_chat_search -> mSearchView.open(true)
            }
        }
        return super.onMenuItemClick(item)
    }

    @MainThread
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        // Chooses how each child screen is shown. The number chooser appears without a title.
        // Pickers use the toolbar colour as background on tablets and style 4 on phones. Canned
        // responses, the gallery and the file picker always use style 4, and other screens fall to
        // super.
        if (whichScreen === EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY).style(0).showTitle(false).bundle(data).build()
        } else if (whichScreen === EScreenList.BUDDY_PICKER || whichScreen === EScreenList.SMS_PICKER || whichScreen === EScreenList.CONTACT_PICKER) {
            // in Tablet open the dialog screen inside a dialog
            return if (isInTabletMode) {
                val color = Coloring.decodeColor(presenter.toolbarColor)
                ScreenHolderDialog.builder(activity).screen(whichScreen).style(9).backgroundColor(color).bundle(data).build()
            } else {
                ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
            }
        } else if (whichScreen === EScreenList.CANNED_IM) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else if (whichScreen === EScreenList.GALLERY) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        } else if (whichScreen === EScreenList.FILE_PICKER) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen).style(4).bundle(data).build()
        }
        return super.createDialogForResult(whichScreen, data)
    }

    /**
     * Allows one choice; onNewMessage uses only the first returned contact id.
     */
    private fun showContactPicker() {
        val dataBundle: Bundle = Bundle(1)
        dataBundle.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, dataBundle)
    }

    private fun goToChatRoom(bundle: Bundle) {
        mCoordinator.flow(bundle).goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
    }

    /**
     * Reports typing as stopped, unsubscribes, saves the draft and removes the text watcher. The
     * search handler is detached only when the screen finishes for recreation.
     */
    @MainThread
    override fun onStop(isFinishingDueToRecreation: Boolean) {
        super.onStop(isFinishingDueToRecreation)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        mMessageText.removeTextChangedListener(mMessageTextWatcher)
        if (isFinishingDueToRecreation) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    @MainThread
    override fun onPause(isFinishingDueToRecreation: Boolean) {
        super.onPause(isFinishingDueToRecreation)
        // Typing is reported as stopped on every pause, as well as in onStop.
        presenter.sendTypingNotification(false)
    }


	/*
	 * Helper methods
	 */

    protected fun saveComposedText() {
        // Only an enabled field is saved, so a disabled field leaves the presenter's stored draft
        // untouched.
        if (mMessageText.isEnabled) {
            presenter.lastUnsentMessage = mMessageText.text
        }
    }

    /**
     * The lock icon follows isPrivateChatRoom. The subtitle is hidden for group chats, SMS, collab
     * conversations or a blank subtitle.
     */
    private fun setupActionBar() {
        mTitleView.text = presenter.title
        mTitleViewIcon.setVisible(presenter.isPrivateChatRoom)
        if (presenter.isPresenceIconVisible) {
            val icon = presenter.presenceIcon
            mPresenceIcon.setImageDrawable(icon)
            mPresenceIcon.visibility = View.VISIBLE
        } else {
            mPresenceIcon.visibility = View.GONE
        }
        mSubtitleView.text = presenter.subtitleText
        mSubtitleView.visibility = if (presenter.isGroupChat || presenter.isSMS() || presenter.isCollab ||
                mSubtitleView.text.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Full refresh from the presenter. Sending is checked with a toast, which appears only if the
     * screen is visible. Chat rooms attach mention suggestions, which start after one typed
     * character of a token. Other conversations drop the adapter.
     */
    private fun updateScreen() {
        mTitleView.text = presenter.title
        adapter.accountId = presenter.accountUserAtDomain
        adapter.isHardwired = presenter.isHardwiredSession()

        setupActionBar()
        updateComposeTextView(canSendMessage(true))
        if (presenter.isChatRoom) {
            val room = presenter.conversationData.chatRoom
            run {
                chatRoomMentionsAdapter.setChatRoom(Optional.fromNullable(room))
                mMessageText.setAdapter(chatRoomMentionsAdapter)
                mMessageText.threshold = 1
                mMessageText.setTokenizer(ChatRoomMentionsTokenizer())
            }
        } else {
            mMessageText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }

        invalidateMenu()
        updateSwipeRefresh()

        // With remote sync enabled, the refresh spinner starts; listUpdated or a 5-second timeout
        // stops it.
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }
        // When MDM restricts copy and paste, the compose field is blocked from it.
        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }
        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
        updateSendFileMenu()
        // Search exists only for chat rooms, so it is closed for any other conversation.
        if (presenter.conversationData.chatRoom == null) {
            mSearchView.close()
        }
    }

    /**
     * The condensed and expanded texts are both filled, so switching between the two panels needs
     * no new presenter call.
     */
    private fun updateParticipantsContainer() {
        if (presenter.isParticipantsContainerVisible()) {
            participantsPanel.visibility = View.VISIBLE
            condensedParticipantsText.text = presenter.participantNames
            expandedParticipantsText.text = presenter.participantsText
        } else {
            participantsPanel.visibility = View.GONE
        }
    }

    /**
     * Uses equality between the stored draft and the field's Editable. When they differ, the field
     * gets the draft, or empty text if the draft is null or empty.
     */
    private fun updateLastUnsentMessage() {
        val lastMessage = presenter.lastUnsentMessage
        if (lastMessage != mMessageText.text) {
            if (!TextUtils.isEmpty(lastMessage)) {
                mMessageText.setText(lastMessage)
            } else {
                mMessageText.setText("")
            }
        }
    }

    /**
     * Only on a tablet outside a call screen: navigates to the conversation list with this
     * conversation's type id, then 300 ms later sends the args to that list.
     */
    private fun publishActiveConversation(args: Bundle) {
        if (isInTabletMode && !isInsideCallScreen) {
            val flow = Bundle()
            flow.putInt("CONVERSATION_TYPE", presenter.conversationType.typeId)
            mCoordinator.flow().withBundle(flow).goTo(EScreenList.CONVERSATION_LIST)
            mHandler.postDelayed({ sendMessage(args, EScreenList.CONVERSATION_LIST) }, 300)
        }
    }

    /**
     * Showing starts the animation only if it is not already running. Hiding stops it and selects
     * frame 0, so the next start begins at the first frame.
     */
    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning) {
                animationDrawable!!.start()
            }
        } else {
            if (animationDrawable != null) {
                animationDrawable!!.stop()
                animationDrawable!!.selectDrawable(0)
            }
            typingImage.visibility = View.GONE
        }
    }

    @MainThread
    override fun onClick(view: View) {
        // super.onClick runs after every click, handled or not.
        when (view.id) {
            R.id.compose_message_send_message -> sendMessage()
            R.id.compose_message_send_file -> {
                // Toggles the send-file panel; updateSendFileMenu applies the new state.
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }
            R.id.compose_message_send_image -> {
                val galleryBundle = Bundle()
                galleryBundle.putString("SENDER_NAME", presenter.title)
                showScreenForResult(EScreenList.GALLERY, galleryBundle)
            }
            R.id.compose_message_send_doc -> showScreenForResult(EScreenList.FILE_PICKER)
            R.id.compose_message_text_voice -> {
                // Starts speech recognition with the free-form model and a waiting prompt, using
                // request code 524 on the activity.
                val it: Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                it.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.tWaitingForVoice))
                activity.startActivityForResult(it, 524)
            }
            R.id.conversation_screen_participants_panel_condensed_participants_button_show -> setExpandedParticipantsPanelVisibility(true)
            R.id.conversation_screen_participants_panel_expanded_participants_hide_button -> setExpandedParticipantsPanelVisibility(false)
            R.id.conversation_screen_msel_copy -> copySelectedMessages()
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            // Jumps to the last index, which is the bottom of the list.
            R.id.conversation_screen_more_messages_container -> recyclerList.scrollToPosition(adapter.itemCount - 1)
            else -> { // Nothing
            }
        }
        super.onClick(view)
    }

    /**
     * Cleared for 500 ms after each handled menu click by onMenuItemClick.
     */
    private var menuItemClickEnabled = true

    private fun updateSendFileMenu() {
        // The keyboard is hidden only on phones when the panel opens. The panel's visibility
        // follows the flag on every device.
        val showFileContainer = sendFileContainerVisible && !isInTabletMode
        if (showFileContainer) {
            hideKeyboard()
        }
        mSendFileContainer.visibility = if (sendFileContainerVisible) View.VISIBLE else View.GONE
    }

    /**
     * On phones the keyboard and the send-file panel are never shown together: opening the
     * keyboard closes the panel.
     */
    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        // Hide send file container when keyboard is shown.
        if (!isInTabletMode) {
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
    }

    private fun copySelectedMessages() {
        presenter.prepareSelectedMessagesForCopying()
    }

    /**
     * With Wi-Fi-only registration and no Wi-Fi, a warning replaces sending. Otherwise mention
     * spans become wire text, and the field and stored draft are cleared only when the presenter
     * reports success, so unsent text stays for another try.
     */
    private fun sendMessage(): Boolean {
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        }

        if (canSendMessage(true)) {
            val messageTextEditable = mMessageText.text
            val textWithMention = replaceDisplayNamesWithMentions(messageTextEditable)
            val result = presenter.sendMessage(textWithMention.toString())
            if (result) {
                mMessageText.setText("")
                presenter.lastUnsentMessage = null
            }
            return result
        }
        return false
    }

    /**
     * The presenter returns 0 when sending is allowed; any other value is shown as a string
     * resource toast, but only when a notice is asked for and the screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val errorCode = presenter.canSendMessages()
        if (showNotice && errorCode != 0 && isVisible) {
            toastShort(errorCode)
        }
        return errorCode == 0
    }

    @MainThread
    override fun onDestroy(isFinishingDueToRecreation: Boolean) {
        super.onDestroy(isFinishingDueToRecreation)
        // Releases adapter and mentions adapter resources when the screen is destroyed.
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    @MainThread
    override fun onNewMessage(msgData: Bundle, messageSenderScreen: IScreenEnum) {
        super.onNewMessage(msgData, messageSenderScreen)
        if (messageSenderScreen == EScreenList.CHOOSE_NUMBER_OF_XMPP_BUDDY) {
            val number = msgData.getString("RESULT_SELECTED_NUMBER")
            presenter.callXmppNumber(number)
        } else if (messageSenderScreen == EScreenList.BUDDY_PICKER) {
            handleBuddyPickerMessageAction(msgData)
        } else if (messageSenderScreen == EScreenList.SMS_PICKER) {
            invalidateMenu()
            if (msgData.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
                val action = msgData.getString(ConvPresenter.KEY_CHAT_ACTION)
                if (ConvPresenter.ACTION_FORWARD == action) {
                    // Forwarding an SMS needs the selected_numbers list; without it the method
                    // returns.
                    presenter.forwardSMSTo(msgData.getParcelableArrayList("selected_numbers") ?: return)
                }
            }
        } else if (messageSenderScreen == EScreenList.CANNED_IM) {
            val cannedImMessage = msgData.getString("KEY_MESSAGE_TEXT", "")
            parseCannedIm(cannedImMessage)
        } else if (messageSenderScreen == EScreenList.GALLERY) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            // Unchecked cast to a list of GalleryListData. Each item's uri path becomes a
            // FileInfo.FilePath, and an empty list shows a toast instead of sending.
            val imagesToSend = msgData.getSerializable("IMAGES_TO_SEND") as List<GalleryListData>
            if (imagesToSend.isEmpty()) {
                toastShort(R.string.tNoImages)
                return
            }
            val images = Array<FileInfo.FilePath>(imagesToSend.size, { FileInfo.FilePath(imagesToSend[it].uri.path.toString()) })
            presenter.sendImages(images)
        } else if (messageSenderScreen == EScreenList.FILE_PICKER) {
            BIAnalytics.get().reportUIClick(" file-transfer-send")
            val files = msgData.getStringArray("FILES_TO_SEND")
            if (files == null || files.isEmpty()) {
                toastShort(R.string.tNoFiles)
                return
            }
            presenter.sendFiles(files)
        } else if (messageSenderScreen === EScreenList.CONTACT_PICKER) {
            val extra = msgData.getStringArrayList("contacts_ids")
            // Only the first returned contact id is used.
            if (extra != null && extra.isNotEmpty()) {
                presenter.handleAddToExisting(extra[0])
            }
        }
    }

    /**
     * With ACTION_FORWARD, the selected messages go to the picked buddies. With no action key, the
     * picked buddies join as participants. Any other action value only refreshes the menu.
     */
    fun handleBuddyPickerMessageAction(msgData: Bundle) {
        invalidateMenu()
        if (msgData.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
            val action = msgData.getString(ConvPresenter.KEY_CHAT_ACTION)
            if (ConvPresenter.ACTION_FORWARD == action) {
                val userIds = msgData.getStringArrayList("BUDDY_IDS")
                if (userIds != null) {
                    presenter.forwardSelectedMessagesTo(userIds)
                }
            }
        } else {
            val extra = msgData.getStringArrayList("BUDDY_IDS")
            if (extra != null) {
                presenter.addParticipants(extra)
            }
        }
    }

    @MainThread
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        val builder: AlertDialog.Builder
        if (which == DIALOG_DELETE_IMS) {
            builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.tDelete)
            val showText = String.format(getString(R.string.tDeleteMessages), adapter.selectedMessageCount)
            builder.setMessage(showText)
                    .setIcon(R.drawable.ic_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.tYes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            presenter.deleteSelectedMessages()
                        }
                    })
                    .setNegativeButton(R.string.tNo, DialogInterface.OnClickListener { dialogInterface, i -> })
            return builder.create()
        } else if (which == DELETE_CHAT_DIALOG) {
            var deleteChatText: String
            deleteChatText = if (presenter.conversationData.isChatRoom) {
                getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
            } else {
                getString(R.string.tAreYouSureDialog)
            }
            builder = AlertDialog.Builder(activity)
            builder.setMessage(deleteChatText)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { dialog, id -> presenter.handleDeleteConversation() }
                    .setNegativeButton(getString(R.string.tNo)) { dialog, id -> }
            return builder.create()
        } else if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CONTACT_EDIT).style(4).bundle(data).build()
        } else if (which == CHAT_ROOM_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CHAT_ROOM_DETAILS_SCREEN).style(4).bundle(data).build()
        }
        return super.createDialog(which, data)
    }

    /**
     * Replaces the current selection with the canned text and puts the cursor after it. For
     * example, "Hi there" with "there" selected (3..8) and canned "team" gives "Hi team" with the
     * cursor at 7. A cursor beyond 1000 is capped at 1000 with a toast.
     */
    private fun parseCannedIm(message: String) {
        val existingMessage = mMessageText.text.toString()
        val cursorPosition = mMessageText.selectionStart
        var newCursorPosition = mMessageText.selectionEnd
        val newEditedMessage = StringBuilder()
                .append(existingMessage.substring(0, cursorPosition))
                .append(message)
                .append(existingMessage.substring(newCursorPosition))
                .toString()
        mMessageText.setText(newEditedMessage)
        newCursorPosition = cursorPosition + message.length
        if (newCursorPosition > 1000) {
            newCursorPosition = 1000
            Toast.makeText(activity, R.string.tMaxMeassage, Toast.LENGTH_LONG).show()
        }
        mMessageText.setSelection(newCursorPosition)
        mMessageText.requestFocus()
    }

    /**
     * Enforces messageMaxLength, reports typing, adds mention spans and removes broken ones on
     * every edit.
     */
    private val mMessageTextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The warning appears as soon as the length reaches the limit, before afterTextChanged
            // trims anything.
            if (s.length >= presenter.messageMaxLength) {
                toastLong(R.string.tMaxMeassage)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            val editable = s
            // Typing is reported as true for any non-empty text and false when the field is
            // emptied.
            presenter.sendTypingNotification(!TextUtils.isEmpty(editable))
            // Trims from the end until the text fits. Two characters are removed when
            // ImpsUtils.isLast2CharEmoji reports the last two as an emoji, one otherwise; for
            // example, a limit of 10 and 12 plain letters takes two single deletions.
            while (editable.length > presenter.messageMaxLength) {
                if (ImpsUtils.isLast2CharEmoji(editable)) {
                    editable.delete(editable.length - 2, editable.length)
                } else {
                    editable.delete(editable.length - 1, editable.length)
                }
            }

            // Guards against entering assignSpansIfMentionWithDisplayName again if the text
            // changes while it runs. finally resets the flag even if span assignment throws.
            if (!inAssignSpansIfMentionWithDisplayName) {
                inAssignSpansIfMentionWithDisplayName = true
                try {
                    assignSpansIfMentionWithDisplayName(
                            editable,
                            { presenter.isChatRoom },
                            { displayName -> presenter.getBuddyByDisplayName(displayName) },
                            activity.resources.getColor(InstantMessageListAdapter.linkColor))
                } finally {
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }

            // Runs on every change, so editing inside a mention drops its spans at once.
            stripInvalidSpans(editable)
        }

        private var inAssignSpansIfMentionWithDisplayName = false
    }

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast; subclasses with a narrower Presenter type get the same ConvPresenter
        // class.
        return ConvPresenter::class.java as Class<Presenter>
    }

    /**
     * A tap toggles a message only while a selection exists. A long press starts a selection when
     * none exists and otherwise acts as a tap.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemClick(view: View?, position: Int) {
            // A click only toggles the selection while some messages are already selected
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(position)
            }
        }

        override fun onItemLongClick(view: View?, position: Int) {
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(position)
            } else {
                onItemClick(view, position)
            }
        }
    }

    /**
     * SMS conversations forward through the SMS picker, which excludes phones already present.
     * Others use the buddy picker, limited to one choice when transfers are selected and to
     * XmppBuddy when file-transfer messages are selected.
     */
    open fun openForwardToDialog() {
        saveComposedText()
        val dataBundle = Bundle()
        dataBundle.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        if (!presenter.conversationData.type.isSMS()) {
            dataBundle.putBoolean("FORWARD_TO", true)

            // restrict number of choices to one when file transfers are selected
            if (presenter.dataProvider.hasTransferMessagesInSelection()) {
                dataBundle.putInt("max_number_of_choices", 1)
            }
            if (presenter.dataProvider.getSelectedFileTransferMessages().isNotEmpty()) {
                dataBundle.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }
            showScreenForResult(EScreenList.BUDDY_PICKER, dataBundle)
        } else {
            dataBundle.putStringArrayList("already_present_phones", presenter.phoneList)
            showScreenForResult(EScreenList.SMS_PICKER, dataBundle)
        }
    }

    /**
     * Checks if recyclerList is scrolled to the end i.e bottomstackfromend hence last 2 messages are visible
     */
    private val isScrolledToTheBottom: Boolean
        get() {
            // For example, with 30 items the check passes when the last visible index is 28 or 29
            // and fails at 27. An empty list gives -2, which is not greater than any returned
            // position, so it counts as the bottom.
            val MESSAGE_OFFSET = 2 // 2 requires last 2 messages visible
            val lastItemPosition = layoutManager.itemCount - MESSAGE_OFFSET
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            return lastItemPosition <= lastVisibleItemPosition
        }

    /**
     * True only while resumed and visible. The adapter receives it with every visible range.
     */
    private val isScreenActive: Boolean
        get() = state === AbstractScreen.EScreenState.RESUMED && isVisible

    /**
     * Called on every scroll event, with the first and last partly visible positions.
     */
    private fun updateVisibleMessages() {
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        adapter.setCurrentVisibleMessages(firstVisibleItemPosition, lastVisibleItemPosition, isScreenActive)
    }

    /**
     * Non-empty text puts the cursor at its end; null or empty text clears the field.
     */
    private fun setInputText(text: Editable?) {
        if (!TextUtils.isEmpty(text)) {
            mMessageText.setText(text)
            mMessageText.setSelection(text?.length ?: 0)
        } else {
            mMessageText.setText("")
        }
    }

    /**
     * The expanded and condensed panels are always shown opposite to each other.
     */
    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        expandedParticipantsContainer.setVisible(visible)
        condensedParticipantsContainer.setVisible(!visible)
    }

    /**
     * Pull-to-refresh asks the adapter for more messages, and the spinner is reset each time the
     * listener is installed.
     */
    private fun updateSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "onRefresh: ")
                adapter.loadMoreMessages()
            }
        })
        swipeRefresh.isRefreshing = false
    }

    /**
     * The spinner is switched on through post, on the view's queue. The timeout runnable stops it
     * after 5000 ms at the latest.
     */
    private fun fetchSyncedMsgsStart() {
        swipeRefresh.post(object : Runnable {
            override fun run() {
                swipeRefresh.isRefreshing = true
            }
        })
        // Stop the refresh indicator after 5 seconds at the latest
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000)
    }

    private fun fetchSyncedMsgsEnd() {
        // Removes every pending copy of the timeout runnable, so a later timeout cannot fire after
        // the spinner has already been stopped.
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.isRefreshing = false
    }

    @MainThread
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // A Back key press hides the typing indicator. The method always returns false, so the key
        // still reaches its normal handling.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                animateTyping(false)
            }
        }
        return false
    }

    /**
     * Opens the buddy display screen for the tapped buddy, keyed by its unique identifier.
     */
    private fun displayXmppBuddy(buddy: XmppBuddy) {
        val bundle = Bundle()
        bundle.putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
        mCoordinator.flow(bundle).goTo(EScreenList.BUDDY_DISPLAY)
    }

    /**
     * Returns true only when WRITE_CONTACTS is already granted. Otherwise it requests the
     * permission with the caller's code and returns false, so the caller stops and the result
     * handler resumes.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        // check for WRITE_CONTACTS permission
        if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(Manifest.permission.WRITE_CONTACTS,
                    requestCode,
                    getString(R.string.tPermissionContacts))
            return false
        }
        return true
    }

    /**
     * The adapter's hooks into the screen: send checks, navigation, file opening, list updates and
     * state for a selected message.
     */
    private val callback = object : InstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun canSendMessage(): Boolean {
            return this@ConvScreen.canSendMessage(true)
        }

        override fun joinRoom(roomInviteJid: String) {
            presenter.joinRoom(roomInviteJid)
        }

        // Marks the chosen search hit, closes the search and drops the search divider, so the full
        // list shows with that message marked.
        override fun goToMessage(id: Long) {
            selectedMessageId = id
            mSearchView.close()

            updateRecyclerViewVisibility()

            // Drop the search result divider
            recyclerList.removeItemDecoration(dividerItemDecoration)
        }

        override fun openFile(filePath: String?) {
            // On Android N and later the file is shared as a FileProvider content URI using the
            // package name as authority; older versions get a file URI. Missing paths and files
            // with no viewer end in a toast.
            if (filePath != null) {
                val file = Factories.getIOFactory().newFile(filePath)
                val uri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                            activity,
                            activity.packageName,
                            file)
                } else {
                    uri = Uri.fromFile(file)
                }

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }
            } else {
                toastLong("File could not be found")
            }
        }

        // desiredPosition may be null
        override fun listUpdated(desiredPosition: Int?) {
            // A null position means a plain refresh: visibility is updated, and the divider is
            // added once while a non-blank filter is active and removed otherwise. A given
            // position while a message is marked clears that mark.
            if (desiredPosition == null) {
                updateRecyclerViewVisibility()
                // Readd divider only if search query is not empty
                if (!adapter.getFilter().isBlank()) {
                    if (recyclerList.itemDecorationCount == 0) {
                        recyclerList.addItemDecoration(dividerItemDecoration)
                    }
                } else {
                    recyclerList.removeItemDecoration(dividerItemDecoration)
                }
            } else if (selectedMessageId != -1L) {
                selectedMessageId = -1
            }
            swipeRefresh.isRefreshing = false
            // Pending restored state wins over the desired position. It is applied only with a
            // blank filter and a matching conversation id, and dropped in either case.
            if (lastListState != null && adapter.getFilter().isBlank()) {
                Log.d(TAG, "Loading previous screen state")
                val listState = lastListState!!.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                val lastConversationId = lastListState!!.getLong(ConvScreen.KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
                val conversationId = presenter.conversationData.id
                if (lastConversationId == conversationId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.getLayoutManager()?.onRestoreInstanceState(listState)
                }
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: $desiredPosition")
                desiredPosition?.let { recyclerList.scrollToPosition(desiredPosition) }
            }
        }

        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
            presenter.acceptIncomingFileClicked(messageListItemData)
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) {
            displayXmppBuddy(buddy)
        }

        override fun handleSelfClicked(buddy: XmppBuddy) {
            toastShort(getString(R.string.tChatRoomTappedSelf))
        }

        override fun isMessageSelected(): Boolean {
            return selectedMessageId != -1L
        }

        override fun getMessageSelectedId(): Long {
            return selectedMessageId
        }

        override fun getConversationTitle(): String {
            // Throws if presenter.title is null when the adapter asks for it.
            return presenter.title!!
        }

        // Shows a popup menu with the address as its only item; choosing it starts an email.
        override fun handleClickOnEmailAddress(view: View, address: String) {
            this@ConvScreen.handleClickOnEmailAddress(view, address)
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isEmpty()) {
            return
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                117 -> {
                    presenter.handleSaveBuddy()
                }
                136 -> {
                    presenter.handleSaveContact()
                }
                134 -> {
                    showContactPicker()
                }
                131 -> adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        // Scroll the last message fully into view if the keyboard left it partially hidden
        ThreadExecutors.scheduleForegroundWork(Runnable {
            // Runs 10 ms after the keyboard closes. For example, with 20 items, last fully visible
            // 18 and last partly visible 19, the list scrolls to 19; any other case is left alone.
            val lastItem = adapter.itemCount - 1
            val lastFullyVisible = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastPartiallyVisible = layoutManager.findLastVisibleItemPosition()
            Log.d(TAG, "Last item in adapter is $lastItem. Last fully visible: $lastFullyVisible. Last partially visible: $lastPartiallyVisible")
            if (lastFullyVisible == lastItem - 1 && lastPartiallyVisible == lastItem) {
                Log.d(TAG, "Last is partially visible, should fix it.")
                recyclerList.scrollToPosition(lastItem)
            }
        }, 10)
    }

    /**
     * The popup holds a single item labelled with the address.
     */
    private fun handleClickOnEmailAddress(view: View, address: String) {
        val menuAdjuster = androidx.core.util.Consumer<android.view.Menu> { menu ->
            menu.add(address).setOnMenuItemClickListener {
                trySendEmailTo(address)
                true
            }
        }
        android.widget.PopupMenu(activity, view).apply { menuAdjuster.accept(menu) }.show()
    }

    /**
     * Builds a mailto intent and starts it only if some activity can handle it; otherwise a toast
     * reports that no email client was found.
     */
    fun trySendEmailTo(address: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.fromParts("mailto", address, null)
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tInvalidEmailClient)
        }
    }

    companion object {
        private val TAG = "ConvScreen"

        /**
         * Keys for the state bundle written in onSaveState and read in onRestoreState and onStart.
         */
        private val KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        private val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID = "LAYOUT_STATE_SAVED_CONVERSATION_ID"
        private val KEY_FILE_CONTAINER_VISIBLE = "FILE_CONTAINER_VISIBLE"
        private val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE = "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"
        private val KEY_LAYOUT_STATE_FOCUSED = "LAYOUT_STATE_FOCUSED"
        private val MESSAGE_SELECTION_START_KEY = "MESSAGE_SELECTION_START_KEY"
        private val MESSAGE_SELECTION_END_KEY = "MESSAGE_SELECTION_END_KEY"
        private val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private val SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"
        /**
         * Dialog ids passed to showDialog and matched in createDialog; they only need to differ
         * from each other.
         */
        private val CONTACT_EDIT_OVERLAY = 0x000D0001
        private val DIALOG_DELETE_IMS = 0x00D00002
        private val DELETE_CHAT_DIALOG = 0x00D00003
        private val CHAT_ROOM_OVERLAY = 0x000D0006
        /**
         * Compared with the display height in pixels in onCreate to choose the holder's minimum
         * height.
         */
        private val COLLAB_SCREEN_SMALL_SIZE = 2000

        /**
         * Works only in chat rooms, and only when the text ends with a mention delimiter. The last
         * "@" must start the text or follow a delimiter. The part after it, including the trailing
         * delimiter, is looked up as a display name; the span covers from "@" up to, but not
         * including, the delimiter.
         */
        fun assignSpansIfMentionWithDisplayName(
                text: Editable,
                isChatRoom: () -> Boolean,
                getBuddyByDisplayName: (String) -> XmppBuddy?,
                @ColorInt spanForeColor: Int) {
            val minimumValidLength = 3 //@x=1
            if (isChatRoom()) {
                if (text.length >= minimumValidLength &&
                        MentionsFinder.isMentionDelimiter(text.last())) {
                    val i = text.lastIndexOf("@")
                    if (i >= 0 && (i == 0 || MentionsFinder.isMentionDelimiter(text[i - 1]))) {
                        val maybeWithDisplayName = text.subSequence(i + 1, text.length).toString()

                        val buddy = getBuddyByDisplayName(maybeWithDisplayName)
                        // With no matching buddy, the text is compared with each WellKnowMention's
                        // atText after trimming both, and a match gets spans using that atText.
                        if (buddy == null) {
                            //Maybe check the well knowns
                            val wellknow = WellKnowMention.values().find { it.atText.trim().toString() == "@$maybeWithDisplayName".trim().toString() }
                            wellknow?.let { MentionsSpanner.setSpans(text, spanForeColor, i, text.length - 1, it.atText) }
                            return
                        }
                        // A span already starting right after "@" means this mention is already
                        // marked, so it is not marked twice.
                        val existing = text.getSpans(i + 1, i + 2,
                                MentionsSpanner.MentionInfo::class.java)
                        if (existing.isEmpty()) {
                            val username = ImpsUtils.getUsernameFromAddress(buddy.imAddress)
                            // The wire text is "@" plus the username taken from the buddy's IM
                            // address.
                            MentionsSpanner.setSpans(text, spanForeColor, i, text.length-1, "@" + username)
                        }
                    }
                }
            }
        }

        /**
         * Replaces the mention spans with their wire text
         */
        fun replaceDisplayNamesWithMentions(text: Spanned): CharSequence {
            // Spans are replaced from the last to the first, so each replacement leaves the
            // offsets of earlier spans unchanged. For example, "@Ann Lee hi" with a span over 0..8
            // and wire text "@ann" becomes "@ann hi".
            val wireTexts = text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java)
                    .sortedByDescending { text.getSpanStart(it) }

            return wireTexts.fold(text.toString(), { textString: String, mention: MentionsSpanner.MentionInfo ->
                val start = text.getSpanStart(mention)
                val end = text.getSpanEnd(mention)
                textString.replaceRange(start, end, mention.wireText)

            })
        }

        /**
         * A mention whose covered length no longer equals its stored length has been edited, so it
         * and all its companion spans are removed. For example, deleting one letter from an
         * 8-character mention leaves 7 and drops the spans.
         */
        fun stripInvalidSpans(text: Editable) {
            text.getSpans(0, text.length, MentionsSpanner.MentionInfo::class.java).forEach { mention ->
                val start = text.getSpanStart(mention)
                val end = text.getSpanEnd(mention)
                if (end - start != mention.length) {
                    (mention.otherSpans + mention).forEach { span -> text.removeSpan(span) }
                }
            }
        }

    }
}
