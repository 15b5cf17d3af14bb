/*
 * Binds search-result rows of ContactDataItem. onUpdateNeeded takes the item at the position and
 * the provider's current query, then marks where the query matches in the names and in the matched
 * data. alwaysShowQueryData is the hook a subclass overrides to show the data line even with no
 * query. Avatars load through Glide; whenever the view gets a fixed image instead, the pending
 * Glide request is cleared first, so a late load cannot overwrite it.
 */
package com.lanvino.common.uireusable.adapters;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanvino.common.R;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;

/**
 * Lists contacts found by a search: the names, the avatar (a check mark while selected) and, while
 * a query is set, the data that matched it with its type ("Phone: 555 1234"). The parts that match
 * the query are coloured.
 */
public class ContactSearchListAdapter extends AbstractContactAdapter<ContactDataItem> {

    public ContactSearchListAdapter(@NonNull RecyclerView recycler,
                                    @Nullable ISimpleDataProvider<ContactDataItem> provider) {
        super(recycler, provider);
    }

    /**
     * Whether the matched data is shown without a query too.
     */
    protected boolean alwaysShowQueryData() {
        // False here, so the data line appears only while a query is set.
        return false;
    }

    @Override
    protected void onUpdateNeeded(AbstractContactAdapter<ContactDataItem>.ContactViewHolder holder, int position) {
        ContactDataItem item = mDataProvider == null ? null : mDataProvider.getItemAt(position);
        if (item == null) {
            return;
        }
        String query = getSearchQuery();

        String first = item.getFirstName();
        String last = item.getLastName();
        // When both names are empty, the matched data stands in as the first name; a contact known
        // only by "555 1234" shows that number on the name line.
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {
            first = item.getQueryData();
        }
        holder.itemName1.setText(highlight(first, query));
        holder.itemName2.setText(highlight(last, query));

        String data = item.getQueryData();
        // The data line shows only when there is data and either the subclass asks for it always
        // or a query is set.
        if (!TextUtils.isEmpty(data) && (alwaysShowQueryData() || !TextUtils.isEmpty(query))) {
            String type = item.getQueryDataType();
            // Example: type "Phone" with data "555 1234" gives "Phone: 555 1234"; an empty type
            // leaves the data alone.
            String prefix = TextUtils.isEmpty(type) ? "" : type + ": ";
            holder.itemAdditionalNote.setText(TextUtils.concat(prefix, highlight(data, query)));
            holder.itemAdditionalNote.setVisibility(View.VISIBLE);
        } else {
            holder.itemAdditionalNote.setVisibility(View.GONE);
        }

        // These views are hidden on every bind, so recycled rows never show them.
        holder.itemAdditionalIcon.setVisibility(View.GONE);
        holder.itemCommunityIcon.setVisibility(View.GONE);
        holder.ptt.setVisibility(View.GONE);

        if (isSelectable() && isSelected(position)) {
            // Clearing cancels any Glide load still pending for this view, so it cannot replace
            // the check mark when it finishes.
            Glide.with(holder.itemPhoto.getContext()).clear(holder.itemPhoto);
            holder.itemPhoto.setImageDrawable(mCheckMark);
        } else if (item.getAvatarUri() != null) {
            try {
                Glide.with(holder.itemPhoto.getContext())
                        .load(item.getAvatarUri())
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.itemPhoto);
            } catch (IllegalArgumentException e) {
                // the activity is gone
                holder.itemPhoto.setImageResource(R.drawable.default_avatar);
            }
        } else {
            Glide.with(holder.itemPhoto.getContext()).clear(holder.itemPhoto);
            holder.itemPhoto.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * The query of the data provider when it filters, else "".
     */
    @NonNull
    protected String getSearchQuery() {
        // A provider that does not filter yields "", which turns off both highlighting and the
        // data line.
        return mDataProvider instanceof IFilterableDataProvider
                ? ((IFilterableDataProvider<?>) mDataProvider).getSearchQuery() : "";
    }

    /**
     * Colours the first part of the text that starts with the query, at the start of the text or
     * of a word.
     */
    protected CharSequence highlight(@Nullable String text, @Nullable String query) {
        // Null text comes back as "" and empty text unchanged; with no query, the text comes back
        // unstyled.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            return text == null ? "" : text;
        }
        String lowerText = text.toLowerCase();
        // The query is trimmed and lowercased, and a query of only whitespace leaves the text
        // unstyled.
        String lowerQuery = query.trim().toLowerCase();
        if (lowerQuery.isEmpty()) {
            return text;
        }
        int index = lowerText.indexOf(lowerQuery);
        // Skips matches in the middle of a word, so a match counts only at index 0 or after a
        // character that is not a letter or digit. Example: text "Anna Nas", query "na": the match
        // at 2 follows 'n' and is skipped; the next, at 5, follows a space, so 5 to 7 ("Na") is
        // coloured.
        while (index > 0 && Character.isLetterOrDigit(lowerText.charAt(index - 1))) {
            index = lowerText.indexOf(lowerQuery, index + 1);
        }
        if (index < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // Offsets found in the lowercased text are applied to the original text, and the span is
        // as long as the trimmed query.
        spannable.setSpan(new ForegroundColorSpan(mHighlightColor), index, index + lowerQuery.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
