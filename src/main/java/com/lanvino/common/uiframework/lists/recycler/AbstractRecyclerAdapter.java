package com.lanvino.common.uiframework.lists.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

/**
 * A recycler adapter over an ISimpleDataProvider. Each view type inflates the layout at that index
 * of the layouts given; rows report taps and long presses to the listeners set.
 */
public abstract class AbstractRecyclerAdapter<DataType, ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends RecyclerView.Adapter<ViewHolder> {

    private final int[] mLayouts;
    @Nullable
    protected ISimpleDataProvider<DataType> mDataProvider;
    @Nullable
    protected OnRecyclerItemClickListener mClickListener;
    @Nullable
    protected OnRecyclerItemLongClickListener mLongClickListener;

    public AbstractRecyclerAdapter(@LayoutRes int... layouts) {
        this(null, layouts);
    }

    public AbstractRecyclerAdapter(@Nullable ISimpleDataProvider<DataType> dataProvider, @LayoutRes int... layouts) {
        mDataProvider = dataProvider;
        mLayouts = layouts;
    }

    protected abstract ViewHolder provideNewViewHolder(View view, int viewType);

    /**
     * Called once for each new holder.
     */
    protected abstract void onNewViewHolderReady(ViewHolder holder, int viewType);

    /**
     * Binds the item at the position to the holder.
     */
    protected abstract void onUpdateNeeded(ViewHolder holder, int position);

    public void setDataProvider(@Nullable ISimpleDataProvider<DataType> dataProvider) {
        mDataProvider = dataProvider;
        notifyDataSetChanged();
    }

    @Nullable
    public ISimpleDataProvider<DataType> getDataProvider() {
        return mDataProvider;
    }

    /**
     * The data provider when it filters by a query, else null.
     */
    @Nullable
    public IFilterableDataProvider<DataType> getAdvancedDataProvider() {
        return mDataProvider instanceof IFilterableDataProvider ? (IFilterableDataProvider<DataType>) mDataProvider : null;
    }

    /**
     * The row at the position was removed from the data provider.
     */
    public void notifyDataRemoved(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Lets go of the data provider and the listeners when the screen stops using the adapter.
     */
    public void cleanup() {
        mDataProvider = null;
        mClickListener = null;
        mLongClickListener = null;
        notifyDataSetChanged();
    }

    /**
     * The data provider's items changed; rebinds every row.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(@Nullable OnRecyclerItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(@Nullable OnRecyclerItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = mLayouts[viewType >= 0 && viewType < mLayouts.length ? viewType : 0];
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final ViewHolder holder = provideNewViewHolder(view, viewType);
        if (holder.isClickable()) {
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClicked(v, position);
                }
            });
        }
        if (holder.isLongClickable()) {
            view.setOnLongClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || mLongClickListener == null) {
                    return false;
                }
                mLongClickListener.onItemLongClick(v, position);
                return true;
            });
        }
        onNewViewHolderReady(holder, viewType);
        return holder;
    }

    /**
     * A row was tapped; tells the click listener.
     */
    protected void onItemClicked(@NonNull View view, int position) {
        if (mClickListener != null) {
            mClickListener.onItemClick(view, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        onUpdateNeeded(holder, position);
    }

    @Override
    public int getItemCount() {
        return mDataProvider == null ? 0 : mDataProvider.getItemsCount();
    }

    public abstract static class AbstractViewHolder extends RecyclerView.ViewHolder {

        /** The row's whole view. */
        public final View content;

        public AbstractViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView;
        }

        public boolean isClickable() {
            return true;
        }

        public boolean isLongClickable() {
            return true;
        }

        /**
         * Whether a divider is drawn under the row.
         */
        public boolean hasDivider() {
            return true;
        }
    }
}
