/*
 * Binds person list items into contact rows of a RecyclerView. onUpdateNeeded drives each bind: it
 * sets the selection look and avatar, picks name order and bold emphasis from stored settings,
 * highlights the search query in the name views and in an extra note line, then attaches
 * listeners. Those listeners publish ClickDescriptor values to clickObservable and
 * longClickObservable. Every holder ever created is kept in itemViewHolder so a tap or touch can
 * recolour all rows at once. The highlight helpers share mSpannableStringBuilderBuffer and
 * mForegroundColorSpan, clearing the buffer before each use.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.subjects.PublishSubject

import java.io.Serializable

class RemoteTabAdapter(val recyclerView: RecyclerView) : AbstractContactAdapter<IPersonListItem>(recyclerView, null) {

    private val TAG: String = "RemoteTabAdapter"

    /**
     * Item last tapped on a tablet. While non-null, each bind paints the matching row (same
     * uniqueIdentifier) with brandColor and every other row transparent. While null, the bind
     * leaves the row root background untouched.
     */
    private var selectedIPersonListItem: IPersonListItem? = null
    /**
     * toSerialized makes onNext calls from more than one thread arrive one at a time; both
     * subjects are hot, so subscribers only see clicks made after they subscribe.
     */
    val clickObservable = PublishSubject.create<ClickDescriptor>().toSerialized()
    val longClickObservable = PublishSubject.create<ClickDescriptor>().toSerialized()

    /**
     * Holders are only ever appended, in onNewViewHolderReady, and never removed here. The click
     * and touch loops therefore recolour every holder created so far, including ones that are off
     * screen or recycled.
     */
    var itemViewHolder = ArrayList<ContactViewHolder>()

    override fun onNewViewHolderReady(viewHolder: ContactViewHolder, viewType: Int) {
        super.onNewViewHolderReady(viewHolder, viewType)
        itemViewHolder.add(viewHolder)
    }

    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {

        // Null when there is no advancedDataProvider; a null or empty query skips all highlighting
        // and the extra note line.
        val query = advancedDataProvider?.searchQuery
        // dataProvider must be set before any bind, or the !! throws.
        val iPersonListItem = this.dataProvider!!.getItemAt(position)

        val firstName = iPersonListItem.firstName
        val lastName = iPersonListItem.lastName
        val displayName = iPersonListItem.displayName

        // In Single mode a selected row gets a brandColor background and keeps its avatar; in
        // other modes the photo is swapped for mCheckMark. Unselected rows always reload the
        // avatar, which replaces any checkmark left on a recycled holder.
        if (isSelected(position)) { //view is selected
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(brandColor)
                setAvatarToItemPhoto(iPersonListItem, viewHolder)
            } else {
                viewHolder.itemPhoto.setImageDrawable(mCheckMark)
            }
        } else { //view is not selected
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(Color.WHITE)
            }
            setAvatarToItemPhoto(iPersonListItem, viewHolder)

        }

        val itemAdditionalNote = viewHolder.itemAdditionalNote
        // Hidden first; only colorAdditionalInfo makes the note visible again.
        itemAdditionalNote.visibility = View.GONE


        // Last-name-first order: an empty last name shows the first name alone in normal weight.
        // Otherwise the last name goes in itemName1 and the first name in itemName2, and
        // ContactSortOrder picks which one is bold. For example, Ann Lee sorted by FirstName shows
        // "Lee" plain and "Ann" bold.
        if (ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)) ===
                ContactNamesArrangement.LastNameThenFirstName) {//display as [Last Name] [First Name]
            if (TextUtils.isEmpty(lastName)) { //lastName null or empty, use first name
                viewHolder.itemName1.text = firstName
                viewHolder.itemName2.text = ""
                viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
            } else {
                viewHolder.itemName1.text = lastName
                viewHolder.itemName2.text = firstName
                if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) ===
                        ContactsSortBy.FirstName)
                //check which part of the name is a priority
                {
                    viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
                } else {
                    viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                }
            }
        } else { //other display name arrangements  should be that  [First Name] [last Name]
            // Null names become "" so that trim and the emptiness checks below can run.
            val newLastName = if (lastName == null) "" else lastName
            val newFirstName = if (firstName == null) "" else firstName

            // Both names empty falls back to displayName; a single present name goes alone into
            // itemName1. trim { it <= ' ' } strips spaces and control characters from both ends.
            if (TextUtils.isEmpty(newLastName) && TextUtils.isEmpty(newFirstName)) {
                viewHolder.itemName1.text = displayName  //use display name instead
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(newFirstName)) {
                viewHolder.itemName1.text = newLastName.trim { it <= ' ' }
                viewHolder.itemName2.text = ""
            } else if (TextUtils.isEmpty(newLastName)) {
                viewHolder.itemName1.text = newFirstName.trim { it <= ' ' }
                viewHolder.itemName2.text = ""
            } else {
                viewHolder.itemName1.text = newFirstName.trim { it <= ' ' }
                viewHolder.itemName2.text = newLastName.trim { it <= ' ' }
            }
            // Sorting by FirstName bolds itemName1, but when the last name is empty, itemName1
            // holds the only name (or displayName) and is set back to normal weight.
            if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) ===
                    ContactsSortBy.FirstName) {
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                if (TextUtils.isEmpty(newLastName)) {
                    viewHolder.itemName1.typeface =
                            Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
                }
            } else {
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
            }
        }

        // Must run after the names are set, because the highlighter reads the text back from the
        // views.
        if (!TextUtils.isEmpty(query)) {
            colorContactNameForQuery(query!!, viewHolder.itemName1, viewHolder.itemName2)
        }


        // Only query-matched items get the note line. Any other row has its names re-centred, the
        // note and icon hidden, and its presence icon subscription disposed.
        if (iPersonListItem is IQueryPersonItem && !TextUtils.isEmpty(query)) {
            fillAdditionalQueryInfo(query!!, viewHolder, iPersonListItem)
        } else {
            viewHolder.itemName1.gravity = Gravity.CENTER
            viewHolder.itemName2.gravity = Gravity.CENTER
            viewHolder.itemAdditionalNote.setVisibility(View.GONE)
            viewHolder.itemAdditionalIcon.setVisibility(View.GONE)
            if (viewHolder.presenceIconDisposable != null) {
                viewHolder.presenceIconDisposable?.dispose()
            }
        }


        selectedIPersonListItem?.let { item ->
            if (iPersonListItem.uniqueIdentifier == item.uniqueIdentifier) {
                viewHolder.personListContentRoot.setBackgroundColor(brandColor)
            } else {
                viewHolder.personListContentRoot.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // The listener captures this bind's item and holder and is replaced on every bind, so a
        // recycled holder reports its current item. On tablets the tap also becomes the stored
        // selection and repaints all known rows at once. The click is emitted in every case.
        viewHolder.personListContentRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (AndroidUtils.Screen.isTablet(view.context)) {
                    selectedIPersonListItem = iPersonListItem
                    for (vh in itemViewHolder) {
                        if (vh.equals(viewHolder)) {
                            vh.personListContentRoot.setBackgroundColor(brandColor)
                        } else {
                            vh.personListContentRoot.setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                }

                clickObservable.onNext(ClickDescriptor(viewHolder.personListContentRoot, iPersonListItem))
            }
        })

        viewHolder.personListContentRoot.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {

                // Returning true consumes the long press, so no ordinary click follows it.
                longClickObservable.onNext(ClickDescriptor(viewHolder.personListContentRoot, iPersonListItem))

                return true
            }
        })


        // Phones get a touch highlight instead of a stored selection. ACTION_DOWN paints this row
        // brandColor and all other known rows transparent; ACTION_UP or ACTION_CANCEL clears this
        // row again.
        val isTablet = AndroidUtils.Screen.isTablet(viewHolder.personListContentRoot.context)
        if (!isTablet) {
            viewHolder.personListContentRoot.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        for (vh in itemViewHolder) {
                            if (vh.equals(viewHolder)) {
                                vh.personListContentRoot.setBackgroundColor(brandColor)
                            } else {
                                vh.personListContentRoot.setBackgroundColor(Color.TRANSPARENT)
                            }
                        }

                    }
                    if (event.action == MotionEvent.ACTION_UP ||
                            event.action == MotionEvent.ACTION_CANCEL) {
                        v!!.setBackgroundColor(Color.TRANSPARENT)
                    }
                    return false  // <--  if TRUE, then the recyclerView never receives the onClick (and never inits an ripple animation)
                }
            })
        }


    }

    /**
     * The cast throws if an IQueryPersonItem is not a ContactDataItem. The match is a
     * case-insensitive indexOf of the query in queryData. For example, queryData "555-1234" with
     * query "123" gives 4. Empty queryData counts as a match at 0, and -1 (no match) or an empty
     * queryDataType leaves the note hidden.
     */
    private fun fillAdditionalQueryInfo(
            searchQuery: String, viewHolder: ContactViewHolder,
            contact: IPersonListItem?
    ) {

        val contactDataItem = contact as ContactDataItem
        val entries = contactDataItem.queryData

        val firstCharOfMatch = if (entries.isEmpty()) 0 else entries.toLowerCase().indexOf(searchQuery.toLowerCase())
        if (firstCharOfMatch >= 0 && contactDataItem.queryDataType != null && contactDataItem.queryDataType.isNotEmpty()) {
            colorAdditionalInfo(searchQuery, viewHolder, contact, firstCharOfMatch, contactDataItem.queryDataType)
        }
    }

    /**
     * Builds "type: data" in the shared buffer and shifts the match by the prefix length. For
     * example, type "Phone" gives the 7-char prefix "Phone: ", so a match at 4 is coloured over
     * 11..14. The length check keeps the span inside the buffer.
     */
    private fun colorAdditionalInfo(searchQuery: String, viewHolder: ContactViewHolder, contact: IPersonListItem?, firstCharOfMatch: Int, queryDataType: String?) {

        val queryType = queryDataType + ": "
        //Write the full query info

        mSpannableStringBuilderBuffer.clear()
        mSpannableStringBuilderBuffer.append(queryType)
        mSpannableStringBuilderBuffer.append((contact as ContactDataItem).queryData)
        // Color the matched query part
        val startOfMatch = firstCharOfMatch + queryType.length
        if (startOfMatch >= 0 && mSpannableStringBuilderBuffer.length >= startOfMatch + searchQuery.length)
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, startOfMatch, startOfMatch + searchQuery.length, 0)

        viewHolder.itemAdditionalNote.setText(mSpannableStringBuilderBuffer)
        viewHolder.itemAdditionalNote.setVisibility(View.VISIBLE)
    }

    /**
     * Splits the query at its first space: "jo sm" gives "jo" and "sm". itemName1 is coloured only
     * on a prefix match. If it matched, itemName2 is searched for the part after the space;
     * otherwise it is searched for the whole query. Names "John" and "Smith" thus get "Jo" and
     * "Sm" coloured.
     */
    private fun colorContactNameForQuery(searchQuery: String, firstNameView: TextView, secondNameView: TextView) {

        var firstName = searchQuery
        var lastName = searchQuery
        val delimiterSymbolIndex = searchQuery.indexOf(" ")

        // Requires the space at index > 0, so a query with a leading space is kept whole for both
        // names.
        if (delimiterSymbolIndex > 0) {
            firstName = searchQuery.substring(0, delimiterSymbolIndex)
            // Keeps everything after the first space, so "a b c" leaves "b c" for the second name.
            lastName = searchQuery.substring(firstName.length + 1)
        }

        // the second name is matched against the last part only if the first part matched
        var secondNameQuery = searchQuery
        if (!firstName.isEmpty()) {
            val nameInView = firstNameView.text.toString()
            val firstCharOfNameMatch = nameInView.toLowerCase().indexOf(firstName.toLowerCase())
            if (firstCharOfNameMatch == 0) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(nameInView)
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, firstCharOfNameMatch, firstCharOfNameMatch + firstName.length, 0)
                firstNameView.text = mSpannableStringBuilderBuffer
                secondNameQuery = lastName
            }
        } else {
            secondNameQuery = lastName
        }

        if (!secondNameQuery.isEmpty()) {
            val nameInView = secondNameView.text.toString()
            val firstCharOfNameMatch = nameInView.toLowerCase().indexOf(secondNameQuery.toLowerCase())
            // Accepts a match only at the start of the second name or right after a space inside
            // it, so "sm" colours "Smith" and "Van Smith" but not "Osmond".
            if (firstCharOfNameMatch == 0 ||
                    firstCharOfNameMatch > 0 && nameInView[firstCharOfNameMatch - 1] == ' ') {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(nameInView)
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, firstCharOfNameMatch, firstCharOfNameMatch + secondNameQuery.length, 0)
                secondNameView.text = mSpannableStringBuilderBuffer
            }
        }
    }

    /**
     * Items with an avatarUri are loaded with both the memory and disk caches skipped, so every
     * bind fetches the image again. Other items load their preloaded bitmap with default caching.
     * Both show default_avatar until the image arrives.
     */
    private fun setAvatarToItemPhoto(iPersonListItem: IPersonListItem, viewHolder: ContactViewHolder) {
        try {
            if (iPersonListItem.avatarUri != null) {

                GlideApp.with(recyclerView.context)
                        .load(iPersonListItem.avatarUri)
                        .placeholder(R.drawable.default_avatar)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(viewHolder.itemPhoto)
            } else {
                GlideApp.with(recyclerView.context)
                        .load(iPersonListItem.getPreloadedBitmap(recyclerView.context))
                        .placeholder(R.drawable.default_avatar)
                        .into(viewHolder.itemPhoto)
            }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the load is printed and swallowed, so the bind
            // still finishes without an avatar.
            e.printStackTrace()
        }
    }


    /**
     * Carries the tapped row's root view and its item to subscribers of the click subjects.
     */
    class ClickDescriptor(val view: View?, val item: IPersonListItem?) : Serializable
}
