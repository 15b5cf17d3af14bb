/*
 * Binds person list items into contact rows of a RecyclerView and serves as a fast-scroll section
 * indexer. onUpdateNeeded is the main path: it sets selection state and avatar, orders and bolds
 * names from the display-order and sort-order settings, highlights the search query, then shows
 * either the matched query field or presence fetched off the main thread, and finally sets the
 * community icon and push-to-talk button. The highlight helpers share the inherited
 * mSpannableStringBuilderBuffer and mForegroundColorSpan, so each clears the buffer before use.
 * Presence lookups run only after setPresenceMatcher has supplied a non-null matcher.
 */
package com.lanvino.common.uireusable.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.presence.IPresenceMatcherAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ICommunityIcon
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.t9.ContactDataItem
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GenericPersonAdapter(val recyclerView: RecyclerView) : AbstractContactAdapter<IPersonListItem>(recyclerView, null), SectionIndexer, IPresenceMatcherAdapter {
    private val TAG = "GenericPersonAdapter"
    /**
     * Stays null until setPresenceMatcher is called; while null, rows get no presence icon or
     * note.
     */
    private var iPresenceMatcher: IPresenceMatcher? = null

    /**
     * Holders are recycled, so every branch here resets or overwrites state left by the previous
     * contact; dataProvider must be non-null or the !! throws.
     */
    override fun onUpdateNeeded(viewHolder: ContactViewHolder, position: Int) {
        // Stays null without an advancedDataProvider, which skips both name highlighting and query
        // info below.
        var searchQuery : String? = null
        advancedDataProvider?.let {
            searchQuery = it.searchQuery
        }
        val contact: IPersonListItem = dataProvider!!.getItemAt(position)

        // fill item data into the view
        val firstName = contact.firstName
        val lastName = contact.lastName
        val displayName = contact.displayName
        // In Single mode a selected row gets the brand background and keeps its avatar; in other
        // modes the photo is replaced by the check mark.
        if (isSelected(position)) {
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(brandColor)
                setAvatarToItemPhoto(contact, viewHolder)
            } else {
                viewHolder.itemPhoto.setImageDrawable(mCheckMark)
            }
        } else {
            // The white background undoes brandColor left by an earlier selected binding.
            if (selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) {
                viewHolder.content.setBackgroundColor(Color.WHITE)
            }
            setAvatarToItemPhoto(contact, viewHolder)
        }
        // Hidden up front; only the query-info path or the presence callback makes the note
        // visible again.
        viewHolder.itemAdditionalNote.visibility = View.GONE
        
		// In last-then-first order a missing last name shows the first name alone in normal
		// weight; otherwise name1 is the last name, name2 the first, and the field matching the
		// sort key is bolded.
		if (ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactDisplayOrder)) === ContactNamesArrangement.LastNameThenFirstName) {
            if (TextUtils.isEmpty(lastName))
            {
                viewHolder.itemName1.text = firstName
                viewHolder.itemName2.text = ""
                viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
            } 
			else 
			{
                viewHolder.itemName1.text = lastName
                viewHolder.itemName2.text = firstName
                
				if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder))  === ContactsSortBy.FirstName) 
                {
					viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
                } else {
					viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                }
            }
        }
		else 
		{
            // Fallback chain: no names uses displayName; one name shows it trimmed alone in name1;
            // both give first then last, e.g. "Ann"/"Lee".
            if (TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
                viewHolder.itemName1.text = displayName
                viewHolder.itemName2.text = ""
            } 
			else if (TextUtils.isEmpty(firstName)) {
                viewHolder.itemName1.text = lastName.trim()
                viewHolder.itemName2.text = ""
            } 
			else if (TextUtils.isEmpty(lastName)) {
                viewHolder.itemName1.text = firstName.trim()
                viewHolder.itemName2.text = ""
            } 
			else {
                viewHolder.itemName1.text = firstName.trim()
                viewHolder.itemName2.text = lastName?.trim()?:""
            }
            // Sorting by first name bolds name1, but reverts it to normal when there is no last
            // name; otherwise name2 is bolded.
            if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) === ContactsSortBy.FirstName) 
            {
                viewHolder.itemName1.setTypeface(viewHolder.itemName1.typeface, Typeface.BOLD)
                if(TextUtils.isEmpty(lastName))
                {
                    viewHolder.itemName1.typeface = Typeface.create(viewHolder.itemName1.typeface, Typeface.NORMAL)
                }
            } 
            else 
            {
                viewHolder.itemName2.setTypeface(viewHolder.itemName2.typeface, Typeface.BOLD)
            }
        }
        
        // search query --->
        if (!TextUtils.isEmpty(searchQuery)) {
            colorContactNameForQuery(searchQuery!!, viewHolder.itemName1, viewHolder.itemName2)
        }

        // search query additional info --->
        if (contact is IQueryPersonItem && !TextUtils.isEmpty(searchQuery)) {
            if (viewHolder.presenceIconDisposable != null) {
                viewHolder.presenceIconDisposable!!.dispose()
            }
            fillAdditionalQueryInfo(searchQuery!!, viewHolder, contact)
        } else {
            // Restores centered names and hides note and icon that a previous query or presence
            // binding may have shown.
            viewHolder.itemName1.gravity = Gravity.CENTER
            viewHolder.itemName2.gravity = Gravity.CENTER
            viewHolder.itemAdditionalNote.visibility = View.GONE
            viewHolder.itemAdditionalIcon.visibility = View.GONE

            // Disposing the earlier subscription stops a result for the holder's previous contact
            // from landing in this row.
            if (viewHolder.presenceIconDisposable != null) {
                viewHolder.presenceIconDisposable!!.dispose()
            }
            // The lookup runs on the computation scheduler and its result is applied on the main
            // thread, keeping view access off the worker.
            if (iPresenceMatcher != null) {          //TODO: different background process? performance?
                // create a pool intensive task
                viewHolder.presenceIconDisposable = Single.fromCallable {
                    // In this lambda, perform all pool intensive task or blocking call here.
                    // IMPORTANT! DO NOT interact with the view!
                    iPresenceMatcher!!.getPresenceResources(contact.uniqueIdentifier)
                }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( 
					{ 
						// first is the presence image source loaded into the icon; second is the
						// note text.
						val presenceAndNote = it
						val presence = presenceAndNote.first
						val note = presenceAndNote.second

						// In this lambda, perform all view interactions here!
						try {
							if (presence != null) {
								viewHolder.itemAdditionalIcon.visibility = View.VISIBLE
								GlideApp.with(recyclerView.context)
									.load(presence)
									.into(viewHolder.itemAdditionalIcon)
							} else {
								viewHolder.itemAdditionalIcon.visibility = View.GONE
							}
						} catch (e: IllegalArgumentException) {
							e.printStackTrace()
						}

						// A non-empty note is shown and both names drop to bottom gravity to leave
						// room for it.
						if (!TextUtils.isEmpty(note)) {
							viewHolder.itemAdditionalNote.text = note
							viewHolder.itemName1.gravity = Gravity.BOTTOM
							viewHolder.itemName2.gravity = Gravity.BOTTOM
							viewHolder.itemAdditionalNote.visibility = View.VISIBLE
						}
					}, 
					{ 
						// Lookup failures go to CrashInDebug.with under this adapter's tag.
						CrashInDebug.with(TAG, it)     // error handler
					})
			}
        }

        // The cast requires every ICommunityIcon item to be a Buddy; INVISIBLE rather than GONE
        // keeps the icon's space so rows stay aligned.
        if((contact!=null) && (contact is ICommunityIcon)) {
            if((contact as Buddy).hasCommunityIcon()) {
                viewHolder.itemCommunityIcon.visibility = View.VISIBLE
            }
            else {
                viewHolder.itemCommunityIcon.visibility = View.INVISIBLE
            }
        }

        // Hidden by default; shown only for XmppBuddy contacts when one-to-one push-to-talk is
        // enabled.
        viewHolder.ptt.visibility = View.GONE

        if(BriaGraph.pushToTalk.isOneToOneEnabled && contact is XmppBuddy) {
            viewHolder.ptt.visibility = View.VISIBLE
            // The tag carries the identity the click listener from onNewViewHolderReady reads at
            // click time.
            viewHolder.ptt.tag = PttIdentity(
                    PttIdentity.Type.Xmpp,
                    contact.key.jid.rawValue,
                    contact.displayName)
        }
    }

    override fun onNewViewHolderReady(viewHolder: ContactViewHolder, viewType: Int) {
        super.onNewViewHolderReady(viewHolder, viewType)

        // Set once per holder; reading the tag on click means a recycled holder always targets its
        // current contact.
        viewHolder.ptt.setOnClickListener{ view ->
            val remoteIdentity = view.tag as PttIdentity
            onPttClicked(remoteIdentity)
        }
    }

    /**
     * Requires a ContactDataItem. Empty queryData gives index 0; otherwise a case-insensitive
     * search, where -1 shows nothing, as does an empty data-type label.
     */
    private fun fillAdditionalQueryInfo(searchQuery: String, holder: ContactViewHolder, contact: IPersonListItem) {
        // check where search query items are found
        val startIndex = if (((contact as ContactDataItem).queryData.isEmpty())) 0 else contact.getQueryData().toLowerCase().indexOf(searchQuery.toLowerCase())
        if (startIndex >= 0) {
            val pref = contact.getQueryDataType()
            if (!pref.isEmpty()) {
                // colourize
                colorAdditionalInfo(searchQuery, holder, contact, startIndex, pref)
            }
        }
    }

    private fun colorAdditionalInfo(searchQuery: String, holder: ContactViewHolder, contact: IPersonListItem, startIndex: Int,
                                           pref: String) {
        // Builds "label: data", so the match offset shifts by the prefix length. Example: label
        // "Phone", data "555 1234", query "12" gives startIndex 4, prefix length 7, span 11..13
        // over "12".
        val resultNote = pref + ": "
        mSpannableStringBuilderBuffer.clear()
        mSpannableStringBuilderBuffer.append(resultNote)
        mSpannableStringBuilderBuffer.append((contact as ContactDataItem).queryData)
        val colorStartIndex = startIndex + resultNote.length
        // Bounds check; with empty queryData, startIndex is 0 and the span is skipped whenever the
        // query is longer than the prefix allows.
        if (colorStartIndex >= 0 && mSpannableStringBuilderBuffer.length >= colorStartIndex + searchQuery.length) {
            mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, colorStartIndex, colorStartIndex + searchQuery.length, 0)
        }
        holder.itemAdditionalNote.text = mSpannableStringBuilderBuffer
        holder.itemAdditionalNote.visibility = View.VISIBLE
    }

    // search query
    private fun colorContactNameForQuery(searchQuery: String, firstNameView: TextView, secondNameView: TextView?) {
        // separate search query to first and last  parts
        val spaceIndex = searchQuery.indexOf(" ")
        val firstPartQuery = if ((spaceIndex > 0)) searchQuery.substring(0, spaceIndex) else searchQuery
        val secondPartQuery = if ((spaceIndex > 0)) searchQuery.substring(firstPartQuery.length + 1) else searchQuery

        // the second name is matched against the whole query unless the first part already matched the first name
        var secondNameQuery = searchQuery

        // color first matching name sequence
        if (!firstPartQuery.isEmpty()) {
            val firstNamePartIndex = firstNameView.text.toString().toLowerCase().indexOf(firstPartQuery.toLowerCase())
            // The first part is highlighted only as a prefix of name1; only then is name2 matched
            // against the second part instead of the whole query.
            if (firstNamePartIndex == 0) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(firstNameView.text.toString())
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, firstNamePartIndex, firstNamePartIndex + firstPartQuery.length, 0)
                firstNameView.text = mSpannableStringBuilderBuffer
                secondNameQuery = secondPartQuery
            }
        } else {
            secondNameQuery = secondPartQuery
        }

        // color second matching name sequence
        if (!secondNameQuery.isEmpty()) {
            // Requires a non-null second view, as the !! throws otherwise.
            val secondPartIndex = secondNameView!!.text.toString().toLowerCase().indexOf(secondNameQuery.toLowerCase())
            // Highlights a match at the start of name2 or at the start of a word within it.
            // Example: "van Dyke" with "dy" finds index 4, preceded by a space, so it is colored.
            if (secondPartIndex == 0 || secondPartIndex > 0 && (secondNameView.text[secondPartIndex - 1] == ' ')) {
                mSpannableStringBuilderBuffer.clear()
                mSpannableStringBuilderBuffer.append(secondNameView.text.toString())
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, secondPartIndex, secondPartIndex + secondNameQuery.length, 0)
                secondNameView.text = mSpannableStringBuilderBuffer
            }
        }
    }


    /**
     * With an avatarUri, both memory and disk caching are off, so Glide reloads it each bind;
     * otherwise the preloaded bitmap is used. Either way default_avatar shows until loading
     * completes, and IllegalArgumentException is only printed.
     */
    private fun setAvatarToItemPhoto(iPersonListItem: IPersonListItem, holder: ContactViewHolder) 
	{
        try 
		{
            if (iPersonListItem.avatarUri != null) {
                GlideApp.with(recyclerView.context)
                        .load(iPersonListItem.avatarUri)
                        .placeholder(R.drawable.default_avatar)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(holder.itemPhoto)
            }
			else 
			{
                GlideApp.with(recyclerView.context)
                        .load(iPersonListItem.getPreloadedBitmap(recyclerView.context))
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.itemPhoto)
            }
        }
		catch (e: IllegalArgumentException) 
		{
            e.printStackTrace()
        }

    }

    /**
     * Passing null stops new presence lookups, but subscriptions already running are not disposed.
     */
    override fun setPresenceMatcher(iPresenceMatcher: IPresenceMatcher?) {
        this.iPresenceMatcher = iPresenceMatcher
    }

    /**
     * Returns null without a provider or alphabetStrings; otherwise reads alphabetStrings on the
     * io scheduler and blocks the caller until the value arrives. The provider must implement
     * IContactActionDataProvider.
     */
    @SuppressLint("RxLeakedSubscription")
    override fun getSections(): Array<String>? {
        if (dataProvider == null || (dataProvider as IContactActionDataProvider<*>).alphabetStrings == null) return null
        return   Observable.fromCallable {
            // In this lambda, perform all pool intensive task or blocking call here.
            // IMPORTANT! DO NOT interact with the view!
            (dataProvider as IContactActionDataProvider<*>).alphabetStrings
        }
        .subscribeOn(Schedulers.io())
        .blockingSingle()
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // Returns 0 without positions; otherwise the entry at sectionIndex, with no range check on
        // the index.
        return if (dataProvider == null || (dataProvider as IContactActionDataProvider<*>).alphabetPositions == null) 0 else (dataProvider as IContactActionDataProvider<*>).alphabetPositions[sectionIndex] as Int
    }

    override fun getSectionForPosition(position: Int): Int {
        // Every position maps to section 0.
        return 0
    }

    private fun onPttClicked(remoteIdentity: PttIdentity) {
        // Opens the one-to-one push-to-talk dialog for the identity taken from the row's tag.
        BriaGraph.pttConversations.openDialogForOneToOne(remoteIdentity)
    }

}
