/*
 * Provides the base for the multi-select picker screens. onCreate builds the adapter, wires the
 * query field, and only then initializes the presenter. Events are received between onStart's
 * subscribe and onStop's unsubscribe. Each edit of the query moves the current selection into
 * mPicked, lowers the adapter's limit, and refilters. Each DATA_LOADED event re-selects the
 * carried entries that are visible again and recomputes the limit. The done key or the done menu
 * item collects mPicked plus the current selection as chips for presenter.processData; the result
 * comes back as DATA_PROCESSED.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.voip.R;
import com.seraphim.chips.Chip;
import com.seraphim.chips.ChipsView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A screen that picks entries from a list (layout picker_screen): the typed query filters the list,
 * taps toggle entries up to getMaximumNumberOfSelections, entries picked under an earlier query
 * stay picked, and the done item hands the chosen entries to the presenter, whose processed result
 * comes back in onDataProcessed.
 */
public abstract class AbstractPickerScreen<Presenter extends AbstractPickerPresenter<DataType>, DataType extends IdentifiableChipEntry>
        extends AbstractScreen<Presenter> implements OnRecyclerItemClickListener, TextView.OnEditorActionListener {

    /**
     * These three views are injected from the picker_screen layout.
     */
    @InjectView(R.id.picker_screen_spinner)
    protected Spinner mSpinner;
    @InjectView(R.id.picker_screen_recycler_view)
    protected RecyclerView mRecyclerView;
    @InjectView(R.id.picker_screen_chips_view)
    protected ChipsView mChipsView;

    /**
     * Set in onCreate from createAdapter; it is null before that.
     */
    protected AbstractMultiSelectRecyclerAdapter<DataType, ?> mAdapter;

    /** Entries picked under an earlier query; each is selected again once the list shows it. */
    private final List<Chip<DataType>> mPicked = new ArrayList<>();

    /**
     * Called once, after super.onCreate, so the presenter and the injected views are already
     * available.
     */
    protected abstract AbstractMultiSelectRecyclerAdapter<DataType, ?> createAdapter();

    /**
     * Called on the main thread with what the presenter's processDataInBackground returned.
     */
    protected abstract void onDataProcessed(@Nullable Object data);

    /**
     * This is the whole-screen limit. The adapter gets this value minus the number of carried
     * entries in mPicked.
     */
    protected int getMaximumNumberOfSelections(@Nullable Bundle args) {
        return Integer.MAX_VALUE;
    }

    @StringRes
    protected abstract int getNoDataString();

    /**
     * Shown instead of getNoDataString when a non-empty query gives no rows.
     */
    @StringRes
    protected int getNoMatchesFoundString() {
        return R.string.tNoMatchesFound;
    }

    @CallSuper
    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = createAdapter();
        mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Multiple);
        // At this point mPicked is empty, so the adapter gets the full limit.
        mAdapter.setMaximumSelections(getMaximumNumberOfSelections(mBundle));
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mChipsView.getEditText().setOnEditorActionListener(this);
        mChipsView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ISimpleDataProvider<DataType> provider = mAdapter.getDataProvider();
                // Only a filterable provider reacts to typing; with any other provider, edits
                // neither filter nor touch the selection.
                if (provider instanceof IFilterableDataProvider) {
                    // Selected positions become invalid once the list is refiltered, so the
                    // selection is saved as chips first. Example: with a limit of 5 and 2 rows
                    // selected, mPicked holds 2 and the adapter allows 3.
                    for (DataType entry : mAdapter.getSelectedItems()) {
                        mPicked.add(new Chip<>(getPresenter().getChipsDataProvider().getChipLabel(entry), entry));
                    }
                    mAdapter.setMaximumSelections(getMaximumNumberOfSelections(mBundle) - mPicked.size());
                    mAdapter.clearSelection();
                    ((IFilterableDataProvider<DataType>) provider).filterData(s.toString());
                }
            }
        });
        // Called last, so the adapter and listeners exist before any data event comes in.
        getPresenter().initialize();
    }

    /** The screen takes its presenter's events while it is started. */
    @CallSuper
    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Paired with the unsubscribe in onStop.
        getPresenter().subscribe(this);
    }

    @CallSuper
    @MainThread
    @Override
    public void onStop(boolean finishing) {
        getPresenter().unsubscribe();
        super.onStop(finishing);
    }

    @MainThread
    @Override
    public void onItemClick(View view, int position) {
        mAdapter.toggleSelection(view, position);
    }

    /**
     * The keyboard's done key hands the chosen entries on; other keys are not handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            processSelection();
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.mi_picker_done) {
            processSelection();
            return true;
        }
        return super.onMenuItemClick(item);
    }

    private void processSelection() {
        // Carried entries come first, then the entries selected under the current query.
        List<Chip<DataType>> chips = new ArrayList<>(mPicked);
        for (DataType entry : mAdapter.getSelectedItems()) {
            chips.add(new Chip<>(getPresenter().getChipsDataProvider().getChipLabel(entry), entry));
        }
        processData(chips);
    }

    protected void processData(@NonNull List<Chip<DataType>> data) {
        getPresenter().processData(data);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.DATA_PROCESSED) {
            onDataProcessed(event.getData());
        } else if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADED) {
            // Allows the list to lay out again before the loaded data is shown.
            mRecyclerView.setLayoutFrozen(false);
            ISimpleDataProvider<DataType> provider = mAdapter.getDataProvider();
            // Each carried chip whose unique identifier matches a loaded row is removed from
            // mPicked, and that row is selected again. Chips not in this result stay in mPicked.
            // Example: mPicked {A, B} with A at index 3 selects index 3 and leaves {B}.
            for (int i = 0; provider != null && i < provider.getItemsCount(); i++) {
                for (Iterator<Chip<DataType>> picked = mPicked.iterator(); picked.hasNext(); ) {
                    if (picked.next().getEntry().getUniqueIdentifier().equals(provider.getItemAt(i).getUniqueIdentifier())) {
                        picked.remove();
                        mAdapter.selectByIndex(i);
                    }
                }
            }
            // The limit is recomputed after re-selection. With a limit of 5 and one chip still
            // carried, the adapter allows 4, and the re-selected row counts toward those 4.
            mAdapter.setMaximumSelections(getMaximumNumberOfSelections(mBundle) - mPicked.size());
            mAdapter.notifyDataChanged();
            // The event data is TRUE when the result is empty. The toast depends on whether the
            // query text is empty.
            if (Boolean.TRUE.equals(event.getData())) {
                toastShort(mChipsView.getText().isEmpty() ? getNoDataString() : getNoMatchesFoundString());
            }
        } else {
            // Events of any other type go to the base screen.
            super.onPresenterEvent(event);
        }
    }
}
