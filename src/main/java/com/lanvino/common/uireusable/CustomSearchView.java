/*
 * Search bar view that opens and closes with a reveal animation centred at 70% of its width and
 * half its height, shows the soft keyboard shortly after opening, and reports to an EventHandler.
 * Typed text goes through a TextWatcher into a pending string, and a Runnable copies it into the
 * committed search string and calls searchFor. That happens either at once or after a configurable
 * delay that restarts on each keystroke. open and close attach and detach the watcher and editor
 * listener and publish the open flag through a BehaviorSubject. saveState and restoreState carry
 * the flag, text, selection and clear-on-close setting in a Bundle.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class CustomSearchView extends RelativeLayout implements
												View.OnClickListener {
	
	private static final String TAG = "CustomSearchView";
	/**
	 * Guards open against repeat calls and makes the watcher skip the delay while closed.
	 */
	boolean mOpen;
	/**
	 * Decides whether close empties the box; set by each open call and by restoreState.
	 */
	boolean mClearFilterOnClose = true;

	private static final String KEY_SEARCH_OPENED = "SEARCH_OPENED";
	private static final String KEY_SEARCH_TEXT = "SEARCH_TEXT";
	private static final String KEY_SEARCH_SELECTION_START = "SEARCH_SELECTION_START";
	private static final String KEY_SEARCH_SELECTION_END = "SEARCH_SELECTION_END";
	private static final String KEY_CLEAR_FILTER_ON_CLOSE = "KEY_CLEAR_FILTER_ON_CLOSE";

	/**
	 * A no-argument Handler binds to the creating thread's looper, so both runnables run on that
	 * thread.
	 */
	private Handler mDelayedSearchHandler = new Handler();
	private Handler mKeyboardHandler = new Handler();
	/**
	 * Delay in milliseconds before a search runs, where zero or less searches on every change.
	 */
	private int mDelayedSearchInterval = 0;
	
	/**
	 * Starts at false and gives new subscribers the latest flag, and toSerialized allows onNext
	 * from more than one thread.
	 */
	private Subject<Boolean> mIsOpenSubject = BehaviorSubject.createDefault(false).toSerialized();



	public CustomSearchView(Context context) {
		super(context);
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init(){
		initViews();
		AnimationUtils.clear();
	}

	public void setDelayedSearchInterval(int interval){
		mDelayedSearchInterval = interval;
	}

	/**
	 * Posted 250 ms after open so the box takes focus and the keyboard shows. It returns early
	 * when the context or box is missing and does nothing more if the input method call throws.
	 */
	private Runnable mShowKeyboardRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				if(getContext() == null || mSearchBox == null) {
					return;
				}
				mSearchBox.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
			}
			catch(Exception e){}
		}
	};

	/**
	 * Moves the pending string into mSearchString and empties it before calling searchFor. Without
	 * a handler, the pending text stays and the committed string is unchanged.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Set Search: " + mTemporarySearchString);
			if (mEventHandler != null) {
				mSearchString = mTemporarySearchString;
				mTemporarySearchString = "";
				mEventHandler.searchFor(mSearchString);
			}
		}
	};

	public void updateClearButtonVisibility(String text) {
		if (mSearchClear != null)
			mSearchClear.setVisibility(TextUtils.isEmpty(text)
					? View.INVISIBLE : View.VISIBLE);
	}

	public void open(boolean clearFilterOnClose) {
		if (mOpen) {
			return;
		}

		mOpen = true;
		if (getVisibility() != View.VISIBLE) {
			// For example, a width of 400 and a height of 56 give the reveal point (280, 28).
			int cx = (int) ((float) getWidth() * 0.7f);
			int cy = getHeight() / 2;
			AnimationUtils.revealShowView(this, new Point(cx, cy));
		}
		mKeyboardHandler.postDelayed(mShowKeyboardRunnable, 250);
		if (mSearchBox != null) {
			mSearchBox.setOnEditorActionListener(mOnEditorActionListener);
			// Removing before adding keeps exactly one watcher attached even when it was already
			// added.
			mSearchBox.removeTextChangedListener(mSearchWatcher);
			mSearchBox.addTextChangedListener(mSearchWatcher);
		}
		if (mEventHandler != null) {
			mEventHandler.onOpened();
		}

		mClearFilterOnClose = clearFilterOnClose;
		mIsOpenSubject.onNext(mOpen);
	}

	public boolean isOpen(){
		return mOpen;
	}

	public void close() {
		mOpen = false;
		// Pending keyboard and search callbacks are cancelled first, so a delayed search never
		// fires after closing.
		mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
		mDelayedSearchHandler.removeCallbacks(mSearchRunnable);
		if (getContext() == null) {
			return;
		}
		// With mOpen already false, emptying the box here makes the still-attached watcher search
		// for the empty string at once, unless the committed string is already empty.
		if (getVisibility() == View.VISIBLE) {
			if (mSearchBox != null &&
				!mSearchBox.getText().toString().isEmpty() &&
				mClearFilterOnClose) {
				mSearchBox.setText("");
			}
			int cx = (int) ((float) getWidth() * 0.7f);
			int cy = getHeight() / 2;
			AnimationUtils.revealHideView(this, new Point(cx, cy));
		}
		// The watcher is removed only after the reset above, so that reset still reaches the
		// handler.
		mSearchBox.removeTextChangedListener(mSearchWatcher);
		mSearchBox.setOnEditorActionListener(null);
		hideKeyboard();
		if (mEventHandler != null) {
			mEventHandler.onClosed();
		}
		mIsOpenSubject.onNext(mOpen);
	}

	/**
	 * Resets the text only when a handler is set, and calls onClear before that reset.
	 */
	private void clear() {
		if (mEventHandler != null) {
			mEventHandler.onClear();
			mSearchBox.setText("");
		}
	}

	public String getSearchString() {
		return mSearchString;
	}

	public boolean isEmpty() {
		// Null counts as empty, as it is before any search has run.
		return mSearchString == null || mSearchString.isEmpty();
	}

	private String mSearchString;
	/**
	 * Trimmed text waiting for the search runnable; it differs from mSearchString while a delayed
	 * search is pending.
	 */
	private String mTemporarySearchString;

	public Bundle saveState() {
		Bundle state = new Bundle(4);
		state.putBoolean(KEY_SEARCH_OPENED, mOpen);
		state.putString(KEY_SEARCH_TEXT, mSearchBox.getText().toString());
		state.putInt(KEY_SEARCH_SELECTION_START, mSearchBox.getSelectionStart());
		state.putInt(KEY_SEARCH_SELECTION_END, mSearchBox.getSelectionEnd());
		state.putBoolean(KEY_CLEAR_FILTER_ON_CLOSE, mClearFilterOnClose);
		return state;
	}

	public void restoreState(@Nullable Bundle state) {
		if (state == null) {
			return;
		}

		// A missing key gives false here, unlike the field's initial true.
		mClearFilterOnClose = state.getBoolean(KEY_CLEAR_FILTER_ON_CLOSE, false);

		if (state.getBoolean(KEY_SEARCH_OPENED, false)) {
			// Forcing the flag off lets open run its full setup even if the view is already open.
			// open publishes the flag itself, so the extra onNext repeats it and
			// distinctUntilChanged drops it.
			mOpen = false;
			open(mClearFilterOnClose);
			mIsOpenSubject.onNext(mOpen);
		}

		String text = state.getString(KEY_SEARCH_TEXT, "");
		// When the view was reopened above, the attached watcher sees this text and may start a
		// search.
		mSearchBox.setText(text);

		int start = state.getInt(KEY_SEARCH_SELECTION_START, 0);
		int end = state.getInt(KEY_SEARCH_SELECTION_END, 0);
		mSearchBox.setSelection(start, end);
		updateClearButtonVisibility(text);
	}

	/**
	 * Detaches the watcher while writing, so setting text from code triggers no search, then puts
	 * the cursor at the end.
	 */
	public void setSearchString(String str){
		mSearchBox.removeTextChangedListener(mSearchWatcher);

		mSearchBox.setText(str);
		mSearchBox.setSelection(mSearchBox.getText().length());

		mSearchBox.addTextChangedListener(mSearchWatcher);

		updateClearButtonVisibility(str);
	}

	private final TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			final String str = s.toString();

			// Ignore unchanged text arriving from text watcher
			if (str.equals(mSearchString))
				return;

			// The clear button follows the raw text while the search uses trimmed text; for
			// example, "  ab " is searched as "ab".
			updateClearButtonVisibility(str);
			mTemporarySearchString = str.trim();
			Log.d(TAG, "Search string: " + mTemporarySearchString);
			mDelayedSearchHandler.removeCallbacks(mSearchRunnable);
			// Runs at once with no delay set, while closed, or when the box is empty, so clearing
			// resets results without waiting. Otherwise each keystroke restarts the wait; with 300
			// ms, only the text standing after a 300 ms pause is searched.
			if (mDelayedSearchInterval <= 0 ||
					!mOpen ||
					str.length() == 0) {
				mSearchRunnable.run();
			} else {
				mDelayedSearchHandler.postDelayed(mSearchRunnable, mDelayedSearchInterval);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	// TextView.OnEditorActionListener
	private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The search key hides the keyboard and consumes the action, but starts no search
			// itself.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				hideKeyboard();
				return true;
			}
			return false;
		}
	};

	private void hideKeyboard() {
		Log.d(TAG, "Hiding keyboard.");
		if (getContext() != null) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the search box's window token, so the box must already be inflated.
			imm.hideSoftInputFromWindow(mSearchBox.getApplicationWindowToken(), 0);
		}
	}

	private EditText mSearchBox;
	private ImageView mSearchClear;

	private void initViews() {
		// Inflating with this view as root attaches the layout to it, and the root itself is
		// returned.
		final View searchLayout = inflate(getContext(), R.layout.search_elevated, this);

		mSearchBox = (EditText) searchLayout.findViewById(R.id.search_elevated_box);
		mSearchClear = (ImageView) searchLayout.findViewById(R.id.search_elevated_clear);

		mSearchBox.setOnClickListener(this);
		mSearchClear.setOnClickListener(this);
		searchLayout.findViewById(R.id.search_elevated_back).setOnClickListener(this);
	}

	private EventHandler mEventHandler;
	public interface EventHandler {
		void onOpened();
		void onClosed();
		void onClear();
		void searchFor(String searchString);
	}

	public void setEventHandler(EventHandler se) {
		mEventHandler = se;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the search, but the result still comes from the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.search_elevated_back) {
			close();
		} else if (id == R.id.search_elevated_clear) {
			// Clearing hides the button with GONE, whereas updateClearButtonVisibility uses
			// INVISIBLE, then hides the keyboard and notifies the handler.
			if (!mSearchBox.getText().toString().isEmpty()) {
				mSearchBox.setText("");
			}

			if (mSearchClear != null)
				mSearchClear.setVisibility(View.GONE);

			hideKeyboard();
			clear();
		}
	}

	public void softKeyboardClosed() {
		// Republishes the current flag, which subscribers see only if it differs from the last
		// value they received.
		mIsOpenSubject.onNext(mOpen);
	}

	public Observable<Boolean> getIsOpenObservable() {
		// Each call wraps the subject anew, and new subscribers receive the latest flag first.
		return mIsOpenSubject.distinctUntilChanged();
	}
}
