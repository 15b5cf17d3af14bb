package com.lanvino.common.customelements.internal.views.indexer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose alphabetic index can be shown or hidden; while shown, the list keeps a
 * vertical scroll bar to drag.
 */
public class FastScrollerRecyclerView extends RecyclerView {

    private boolean mIndexerVisible = true;

    public FastScrollerRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FastScrollerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphabetIndexerVisibility(boolean visible) {
        mIndexerVisible = visible;
        setVerticalScrollBarEnabled(visible);
    }

    /**
     * How many index letters the adapter's sections give, 0 when it has none.
     */
    public int getAlphabetStringSize() {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof SectionIndexer) {
            Object[] sections = ((SectionIndexer) adapter).getSections();
            return sections == null ? 0 : sections.length;
        }
        return 0;
    }

    public boolean isAlphabetIndexerVisible() {
        return mIndexerVisible;
    }
}
