/*
 * Base for contact lists built on a multi-select recycler adapter that has a standard row layout
 * and a multi-window row layout. Its constructor attaches a scroll listener to the RecyclerView
 * that pauses Glide image requests while a fling settles and resumes them when idle or dragging.
 * It keeps a reusable text builder and a span in the brand tint for subclasses that highlight text
 * in rows. Its view holder looks up the row's avatar, name, presence, note, community and PTT
 * views.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.bumptech.glide.Glide;

import io.reactivex.disposables.Disposable;

public abstract class AbstractContactAdapter <DataType extends IdentifiableDataItem>
        extends AbstractMultiSelectRecyclerAdapter<DataType, AbstractContactAdapter<DataType>.ContactViewHolder>
{
    protected static final int STANDARD_VIEW = 0;
    protected static final int MULTI_WINDOW_VIEW = 1;

    /**
     * A single builder shared by all binds of this adapter, so its contents carry over from one
     * use to the next.
     */
    protected SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();

    /**
     * The brand tint is read once when the adapter is constructed, and the span below is built
     * from it.
     */
    protected final int mHighlightColor = BriaGraph.INSTANCE.brandColors().getColorBrandTint();
    protected ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(mHighlightColor);

    /**
     * Field initializers run before a subclass constructor body, so createCheckMark runs before
     * any subclass fields are set.
     */
    protected final Drawable mCheckMark = createCheckMark();

    public AbstractContactAdapter(RecyclerView recycler, ISimpleDataProvider<DataType> provider) {
        super(provider, R.layout.person_list_item_relative, R.layout.person_list_item_multiwindow);
        // Registered on the RecyclerView passed in, for the whole life of that view.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        // Idle and dragging resume image loading, and the remaining case,
                        // settling, pauses it, so images are not loaded during a fling.
                        case RecyclerView.SCROLL_STATE_IDLE:
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            Glide.with(recyclerView.getContext()).resumeRequests();
                            break;
                        default: // state = RecyclerView.SCROLL_STATE_SETTLING
                            Glide.with(recyclerView.getContext()).pauseRequests();
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected AbstractContactAdapter<DataType>.ContactViewHolder provideNewViewHolder(View view, int viewType) {
        return new ContactViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ContactViewHolder holder, int position) {
        // On API 22 and below, both name lines are forced to a single line.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.itemName1.setSingleLine();
            holder.itemName2.setSingleLine();
        }
    }

    public class ContactViewHolder extends AbstractViewHolder {
        public ImageView itemAdditionalIcon, itemCommunityIcon, itemPhoto, ptt;
        public TextView itemName1, itemName2, itemAdditionalNote;
        public View personListContentRoot;
        /**
         * Kept on the holder so a presence subscription can be tied to the row; nothing here sets
         * or disposes it.
         */
        public Disposable presenceIconDisposable;

        /**
         * findViewById returns null for any id that the inflated layout does not contain.
         */
        ContactViewHolder(View itemView) {
            super(itemView);
            itemAdditionalIcon = itemView.findViewById(R.id.person_list_item_relative_presence);
            personListContentRoot = itemView.findViewById(R.id.person_list_content_root);
            itemCommunityIcon = itemView.findViewById(R.id.person_list_community_icon);
            itemPhoto = itemView.findViewById(R.id.person_list_item_relative_avatar);
            itemName1 = itemView.findViewById(R.id.person_list_item_relative_first_name);
            itemName2 = itemView.findViewById(R.id.person_list_item_relative_last_name);
            itemAdditionalNote = itemView.findViewById(R.id.person_list_item_relative_last_presence_note);
            ptt = itemView.findViewById(R.id.person_list_item_ptt);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    };
}
