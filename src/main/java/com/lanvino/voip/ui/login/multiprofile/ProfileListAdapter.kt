/*
 * Shows the stored profiles in a RecyclerView, one row per profile. Each row has a name, a
 * collapsible section with an arrow, a keep-password checkbox and a delete icon. The adapter never
 * changes the profiles itself: selection, keep-password changes and delete clicks go to the
 * caller's callbacks. Rows appear only after onStart subscribes to the list stream, and that
 * subscription lives in the caller's CompositeDisposable. Expanded rows are tracked by username in
 * the caller-owned mExpandedItems, so that state outlives recycled views.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class ProfileListAdapter(
        private val observableList: Observable<List<ProfileInfo>>,
        private val mExpandedItems: MutableSet<String>,
        private val onProfileSelected: (profileInfo: ProfileInfo) -> Unit,
        private val onKeepPasswordNewValue: (profileInfo: ProfileInfo, keepPassword: Boolean) -> Unit,
        private val onDeleteClicked: (profileInfo: ProfileInfo) -> Unit
) : RecyclerView.Adapter<ProfileListAdapter.ViewHolder>() {

    /**
     * The list starts empty, so the adapter shows nothing until the first emission. The onStart
     * subscriber is the only code that replaces it.
     */
    private var items: List<ProfileInfo> = emptyList()

    override fun getItemCount(): Int = items.size

    /**
     * Each call adds a new subscription, so the caller is expected to clear startStopDisposables
     * before calling this again.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        observableList
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    items = it
                    // The whole list is swapped with no diffing, so every visible row is rebound.
                    notifyDataSetChanged()
                }, {
                    // An Rx error ends the stream, so the rows stay as last received until onStart
                    // runs again.
                    Log.e("ProfileListAdapter", "Profile list observation failed", it)
                })
                .addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.profile_list_screen_list_item)
        val viewHolder = ViewHolder(view)
        // This listener is set once per holder. It reads profileInfo at click time, so it reports
        // whichever profile the holder was bound to last.
        view.setOnClickListener { onProfileSelected(viewHolder.profileInfo) }
        view.setBackgroundResource(R.drawable.ripple_on_touch) // custom ripple
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var profileInfo: ProfileInfo

        var name: TextView = itemView.findViewById(R.id.profile_screen_list_item_name)

        var deleteAccountImageView: ImageView = itemView.findViewById(R.id.profile_screen_list_item_delete)
        var keepPasswordCheckBox: CheckBox = itemView.findViewById(R.id.profile_screen_list_item_keep_password_checkbox)

        var moreContainer: ViewGroup = itemView.findViewById(R.id.profile_screen_list_item_more_container)
        var moreArrow: ImageView = itemView.findViewById(R.id.profile_screen_list_item_arrow_more)

        fun bind(item: ProfileInfo) {
            profileInfo = item

            name.text = item.username
            // Holders are reused, so the expanded state comes from the shared set and not from the
            // view's previous state.
            if (mExpandedItems.contains(item.username)) {
                moreContainer.visibility = View.VISIBLE
                moreArrow.rotation = 180f
            } else {
                moreContainer.visibility = View.GONE
                moreArrow.rotation = 0f
            }

            // The listener is replaced on each bind. It updates the set as well as the view, so a
            // rebind restores the state. Visibility changes at once, while the arrow animates.
            moreArrow.setOnClickListener {
                if (moreContainer.visibility == View.VISIBLE) {
                    mExpandedItems.remove(item.username)
                    moreContainer.visibility = View.GONE
                    moreArrow.animate().rotation(0f)
                } else {
                    mExpandedItems.add(item.username)
                    moreContainer.visibility = View.VISIBLE
                    moreArrow.animate().rotation(180f)
                }
            }

            deleteAccountImageView.setOnClickListener {
                onDeleteClicked(item)
            }

            // Clearing the listener first stops the next line's isChecked change from firing the
            // previous bind's listener.
            keepPasswordCheckBox.setOnCheckedChangeListener(null)

            keepPasswordCheckBox.isChecked = item.keepPassword

            keepPasswordCheckBox.setOnCheckedChangeListener { _, isChecked ->
                onKeepPasswordNewValue(profileInfo, isChecked)
            }
        }
    }
}
