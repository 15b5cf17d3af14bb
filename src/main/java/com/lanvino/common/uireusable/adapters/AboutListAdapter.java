/*
 * Binds AboutText items to rows made of one TextView. The first row gets a bold, larger header
 * style and later rows a normal style. Rows with only plain text are shown disabled and rows with
 * spanned text enabled, and each row is aligned to the start or to the centre. The text color is
 * applied once, when a holder is created, rather than on every bind.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;

public class AboutListAdapter extends AbstractRecyclerAdapter<AboutText, AboutListAdapter.ViewHolder> {

    /**
     * Holds the color used for every row's text; it defaults to black and is replaced by the
     * constructor.
     */
    private int mAboutTextColor = Color.BLACK;

    public AboutListAdapter(int layoutId, int aboutTextColor) {
        super(layoutId);
        mAboutTextColor = aboutTextColor;
    }

    //region Data Loading
    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int position) {
        // Set only when a holder is first created, since no bind changes the text color.
        holder.textView.setTextColor(mAboutTextColor);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        // Every bind resets both typeface and size, so a recycled header holder does not keep the
        // header style in another row.
        if (position == 0) {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    holder.textView.getContext().getResources().getDimension(R.dimen.text_size_crazy));
        } else {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    holder.textView.getContext().getResources().getDimension(R.dimen.text_size_ultra));
        }
        AboutText aboutText = mDataProvider.getItemAt(position);
        // Without spanned content, the plain text is shown and the view is disabled; with it, the
        // spanned text is shown and the view is enabled.
        if (aboutText.spanned == null) {
            holder.textView.setText(aboutText.text);
            holder.textView.setEnabled(false);
        } else {
            holder.textView.setEnabled(true);
            holder.textView.setText(aboutText.spanned);
        }
        if (aboutText.alignStart) {
            holder.textView.setGravity(Gravity.START);
        } else {
            holder.textView.setGravity(Gravity.CENTER);
        }
        if (ClientConfig.get().isDebugMode()) {
            // In debug mode a text shadow is added.
            holder.textView.setShadowLayer(1, 5,5,-1);
        }
    }
    //endregion

    public static class ViewHolder extends AbstractViewHolder {
        public TextView textView;

        protected ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.about_item_id);
            // Clears the background of both the row and its first child; the cast expects the row
            // view to be a ViewGroup with at least one child.
            itemView.setBackgroundColor(0);
            ((ViewGroup)itemView).getChildAt(0).setBackgroundColor(0);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }
}
