package com.lanvino.voip.ui.main.dialer;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.kennyc.view.MultiStateView;
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.voip.R;

/**
 * Finds the views of a list screen laid out around a MultiStateView (content, empty, loading and
 * missing-permission states) and gives them to the screen. Views a layout lacks are null.
 */
public class MultiStateViewHelper {

    private final View mLayout;

    public MultiStateViewHelper(@NonNull View layout) {
        mLayout = layout;
        setBriaTheme(getRecyclerView());
    }

    public MultiStateViewHelper(@NonNull View layout, @Nullable Activity activity) {
        this(layout);
    }

    /**
     * Gives the list's overscroll glow the brand's tint.
     */
    public static void setBriaTheme(@Nullable RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect effect = new EdgeEffect(view.getContext());
                effect.setColor(BriaGraph.INSTANCE.brandColors().getColorBrandTint());
                return effect;
            }
        });
    }

    public MultiStateView getMultiStateView() {
        return mLayout.findViewById(R.id.multi_state_view);
    }

    public TextView getNoDataView() {
        return mLayout.findViewById(R.id.multi_state_no_data_view);
    }

    public FastScrollerRecyclerView getFastScrollerRecyclerView() {
        return mLayout.findViewById(R.id.fast_scroller_recycler_view);
    }

    /**
     * The plain list of a layout without a fast scroller, else the fast scroller's list.
     */
    public RecyclerView getRecyclerView() {
        RecyclerView recyclerView = mLayout.findViewById(R.id.multi_state_recycler_view);
        return recyclerView != null ? recyclerView : getFastScrollerRecyclerView();
    }

    public IndexLettersView getIndexLettersView() {
        return mLayout.findViewById(R.id.multi_state_index_letters_view);
    }

    public Button getPermissionErrorButton() {
        return mLayout.findViewById(R.id.missing_permission_error_state_request_button);
    }
}
