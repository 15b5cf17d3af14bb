package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

class CallBlockingHelper(private val settings: Settings) {

    companion object {
        /**
         * User can fill this list only partially.
         */
        var MAX_SIZE = 20
        var MAX_PROVIS_SIZE = 10
        var MAX_USER_ENTRIES_SIZE = 10
    }

    private val TAG = "CallBlockingHelper"

    /**
     * @return the blocked list stored in settings.
     */
    fun getBlockedListClean() : List<CallBlockingItem> {
        return settings.getList(ESetting.CallBlockingList, CallBlockingItem::class.java)
    }

    fun getBlockedListWithDomain(domain: String): List<CallBlockingItem> {
        return getBlockedListClean().map { callBlockingItem ->
            if(callBlockingItem.number.contains("@")) {
                callBlockingItem
            } else {
                callBlockingItem.number += "@" + domain
                callBlockingItem
            }
        }
    }


    /**
     * @return cleaned list, where it returns those with provisionable=true, for blocking list.
     */
    fun getProvisionableBlockedList() : List<CallBlockingItem> {
        return (getBlockedListClean().filter { it.provisionable })

    }

    /**
     * @return cleaned list, where all of them are with provisionable=false
     */
    fun getBlockedListEntriesByUser() : List<CallBlockingItem> {
        return getBlockedListClean().filter { !it.provisionable }
    }


    /**
     * @param   callBlockingItem item to add
     * @return   true if we successfully added, false if not successfully added.
     */
    fun addCallBlockingItem(callBlockingItem: CallBlockingItem) : Boolean {
        (getBlockedListClean() as ArrayList<CallBlockingItem>).apply {
            // An add is refused once any of the three limits is reached, whatever the
            // provisionable flag of the new item is.
            if(size >= MAX_SIZE){
                Log.i(TAG, "Cannot add anymore, CallBlockingList is full")
                return false
            }
            if((filter { it.provisionable }).size >= MAX_PROVIS_SIZE){
                Log.i(TAG, "Cannot add anymore CallBlockingItem with provisinable attribute")
                return false
            }
            if((filter { !it.provisionable }).size >= MAX_USER_ENTRIES_SIZE){
                Log.i(TAG, "Cannot add anymore CallBlockingItem with provisinable attribute")
                return false
            }
            add(callBlockingItem)
            // The whole list is written back, so the new item is persisted together with the
            // existing entries.
            settings.set(ESetting.CallBlockingList, this)
            return true
        }
    }

    /**
     * Removes only CallBlockingItem with given number and provisionable=false
     * Calls with removeAt(index) so that it is just one removed
     * @param number number to remove
     */
    fun removeCallBlockingItem(number: String) {
        (getBlockedListClean() as ArrayList<CallBlockingItem>).apply {
            // Only the first matching user entry is removed. The break matters because removeAt
            // shifts the later items and shrinks the list, so going on would skip an item or index
            // past the end.
            for (i in 0..size - 1) {
                if (!get(i).provisionable && get(i).number == number) {
                    removeAt(i)
                    settings.set(ESetting.CallBlockingList, this)
                    break
                }
            }
        }
    }


    /**
     *
     * @return true if there is no CallBlockingItem with given number and provisionable=false, so that it does not make double entry
     */
    fun shouldAddCallBlockingItem(number: String) : Boolean {
        // Only an entry with the same number and provisionable=false counts, so a provisionable
        // entry with that number does not prevent a user entry.
        return !getBlockedListClean().containsCallBlockingItem(CallBlockingItem(number, false))
    }

    fun isAnonymousBlockCallEnabled(): Boolean {
        return settings.getBool(ESetting.CallBlockingUnknownEnabled)
    }

    /**
     * Checks the stored blocked list for an entry with the same number and provisionable flag
     */
    fun List<CallBlockingItem>.containsCallBlockingItem(callBlockingItem: CallBlockingItem) : Boolean {
        getBlockedListClean().forEach {
            val number = it.number
            val provisionable = it.provisionable
            if(number == callBlockingItem.number && provisionable == callBlockingItem.provisionable){
                return true
            }
        }
        return false
    }

}
