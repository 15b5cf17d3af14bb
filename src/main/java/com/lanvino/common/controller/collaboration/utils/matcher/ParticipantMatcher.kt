package com.lanvino.common.controller.collaboration.utils.matcher

import android.content.Context
import android.util.LruCache
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.BitmapUtils
import com.lanvino.common.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Finds the name and photo of conversation participants: a local contact with the SIP number,
 * else a buddy with the XMPP address. Lookups run in the background; each result is cached (up to
 * cacheSize participants) and handed to the listener on the main thread.
 */
class ParticipantMatcher(cacheSize: Int, private val context: Context) {

    private val cache = LruCache<MatcherKey, ParticipantMatch>(cacheSize)
    private val pending = HashSet<MatcherKey>()
    private val disposables = CompositeDisposable()
    private var listener: OnParticipantMatchedListener? = null

    fun setListener(listener: OnParticipantMatchedListener?) {
        this.listener = listener
    }

    /** The cached match, or null when the participant was not looked up yet. */
    fun getMatchedInfo(key: MatcherKey): ParticipantMatch? = cache.get(key)

    /** Looks the participant up unless a lookup for it is already running. */
    fun loadParticipantInfo(key: MatcherKey, jid: String) {
        val lookupKey = key.copy()
        synchronized(pending) {
            if (!pending.add(lookupKey)) return
        }
        disposables.add(Single.fromCallable { match(lookupKey, jid) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { synchronized(pending) { pending.remove(lookupKey) } }
            .subscribe({
                cache.put(lookupKey, it)
                listener?.onParticipantMatched(it)
            }, { Log.e(TAG, "Matching $jid failed", it) }))
    }

    fun dispose() {
        disposables.clear()
    }

    private fun match(key: MatcherKey, jid: String): ParticipantMatch {
        key.sipNumber?.takeIf { it.isNotEmpty() }?.let { number ->
            BriaGraph.startContactsSearch().byNumber(number).synchronous()?.let { contact ->
                val photo = contact.getPhotoAsMaybe(context).blockingGet()
                return ParticipantMatch(key, contact.displayName, photo?.let { BitmapUtils.cropToCircle(it) })
            }
        }
        val address = key.xmppJid ?: jid
        BriaGraph.xmppBuddies.allBuddies.firstOrNull { it.key.jid.rawValue.equals(address, ignoreCase = true) }?.let {
            return ParticipantMatch(key, it.displayName, it.circleImage)
        }
        return ParticipantMatch(key, jid, null)
    }

    companion object {
        private const val TAG = "ParticipantMatcher"
    }
}
