/*
 * Turns push notification bundles carrying chat messages into stored conversations and messages.
 * The constructor subscribes to the bundle stream on the IO scheduler and passes matching events
 * to parseMessage, which checks the content type, matches an account and serving cluster, then
 * finds or creates the conversation before adding the decoded message unless it duplicates the
 * last one.
 */
package com.lanvino.common.controller.im.push

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import java.util.regex.Pattern

class PushChatApi(pushDispatcherObservable: Observable<Bundle>, private val imData: ImData, val executor: Executor) {
	private val TAG = "PushChatApi"
	/**
	 * Holds the push subscription, and destroy disposes it, after which no more bundles are
	 * handled.
	 */
	val disposables = CompositeDisposable()

	init {
		Log.d(TAG, "PushChatApi created")
		pushDispatcherObservable
				.observeOn(Schedulers.io())
				.subscribe(object : Observer<Bundle> {
					override fun onSubscribe(d: Disposable) {
						Log.d(TAG, "Subscribed")
						disposables.add(d)
					}

					override fun onError(e: Throwable) {
						CrashInDebug.with(TAG, e)
					}

					override fun onNext(bundle: Bundle) {
						// Only bundles whose event is tunnelMessage or an empty string are parsed,
						// and bundles without an event key are ignored.
						if (bundle.containsKey("event") && (bundle.getString("event") == "tunnelMessage" || bundle.getString("event") == "")) {
							parseMessage(bundle)
						}
					}

					override fun onComplete() {
					}
				})
	}

	@SuppressLint("MissingPermission")
	private fun getAccountUUID(account: Account): String {
		// Uses the stored push UUID when set, or else derives a name-based UUID from the device
		// id, user name and domain, so unchanged inputs give the same value.
		var uuid = account.getStr(EAccountSetting.PushAccountUUID)
		if (TextUtils.isEmpty(uuid)) {
			val sn = Utils.System.getDeviceId(BriaGraph.application)
			Log.d(TAG, "" + account.identifier + " creating UUID, sn: " + sn)
			uuid = sn + account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
			uuid = UUID.nameUUIDFromBytes(uuid.toByteArray()).toString()
		}
		return uuid
	}

	fun parseMessage(bundle: Bundle) {
		Log.d(TAG, bundle.keySet().joinToString("\n", transform = { key -> "$key: ${bundle.get(key)}" }))
		val contentType = bundle.getString("contentType")
		val isText = "text/plain" == contentType
		val isHtml = "text/html" == contentType
		// Any other content type, including a missing one, drops the message before any account
		// lookup.
		if (!isText && !isHtml) {
			Log.e(TAG, "Invalid content-type: $contentType")
			return
		}
		val uuid = bundle.getString("accountUUID")
		val caller = bundle.getString("caller")
		val callee = bundle.getString("callee")
		val displayName = getDisplayNameFromMessage(caller)
		val remoteURI = getUriFromMessage(caller)
		var remoteAddress = SipAddressUtils.unSipify(remoteURI)
		// When the URI yields no address, the raw caller string is used as the remote address.
		if (remoteAddress.isEmpty()) {
			remoteAddress = caller
		}
		Log.d(TAG, "Remote Address: $remoteAddress");
		val accounts = BriaGraph.accounts.getAccounts(AccountsFilter.SIP)
		// Picks the first SIP account with IM/presence or SMS enabled whose UUID equals the
		// bundle's accountUUID.
		val account = accounts.firstOrNull { a -> (a.getBool(EAccountSetting.IsIMPresence) || a.getBool(EAccountSetting.IsSMS)) && uuid.equals(getAccountUUID(a)) }

		if (account == null) {
			Log.d(TAG, "No Accounts!")
			return
		}
		if (!(account.getBool(EAccountSetting.IsIMPresence) || account.getBool(EAccountSetting.IsSMS))) {
			Log.e(TAG, "IMPS and SMS not enabled for ${account.identifier}")
			return
		}

		val msgNgpServerUrl = bundle.getString("servingClusterURL")
		val accountNgpServerUrl = account.getStr(EAccountSetting.ServingClusterUrl)
		// Rejected only when both serving cluster URLs are present and differ, so if either is
		// empty the push is accepted.
		if (!msgNgpServerUrl.isNullOrEmpty() &&
				!accountNgpServerUrl.isNullOrEmpty() &&
				msgNgpServerUrl != accountNgpServerUrl) {
			Log.d(TAG, "Push im from non-serving server url, current serving serverurl = $accountNgpServerUrl, msg from $msgNgpServerUrl")
			return
		}

		val accountName = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
		var buddyKey = BuddyKeyUtils.getNewBuddyKey(account.getType(), accountName, remoteAddress)
		Log.d(TAG, "buddykey = $buddyKey")
		// SMS is used only when it is enabled both globally and for the account, and lookups are
		// made per chat type.
		val appType = when {
			BriaGraph.settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS) ->
				ChatType.SMS
			else ->
				ChatType.SIP
		}

		val message = bundle.getString("contents")
		val decoded = ImHelper.processIncomingMessage(message, contentType)
		Log.d(TAG, "Got im from $remoteAddress msg : $decoded")
		val externalId: String? = bundle.getString("sessionId", "")

		val date = Date()

		//Find and use existing conversation if present - will be null if there is none
		var conversation = imData.getConversationByRemoteKeyAndType(buddyKey, appType.typeId)

		if (conversation == null) {
			conversation = ImConversationData.ImConversationDataBuilder()
					.setAccountId(accountName)
					.setDisplayName(displayName)
					.setModTime(Date().time)
					.setType(appType.typeId)
					.setParticipants(buddyKey)
					.setRemoteKey(buddyKey)
					.createImConversationData()
			Log.d(TAG, "Adding conversation")
			imData.addConversation(conversation!!)
		}
		// Re-reads after a possible insert so the message uses the conversation as stored.
		conversation = imData.getConversationByRemoteKeyAndType(buddyKey, appType.typeId)
		val msgData = InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(if (conversation != null) conversation.id else -1L)
				.setRemoteAddress(remoteAddress)
				.setStatus(10)
				.setMessage(decoded)
				.setExternalId(externalId)
				.setTime(date.time)
				.setModTime(date.time)
				.createInstantMessageData()

		// Compares only with the last message added through imData, so a repeat is skipped only if
		// nothing came between.
		if (ImHelper.isDuplicate(msgData, imData.lastAddedMessage)) {
			Log.d(TAG, "Skipping duplicate message ")
			return
		}
		if (conversation == null) {
			imData.addMessage(msgData, buddyKey)
		} else {
			imData.addMessage(msgData)
		}
	}

	private fun getDisplayNameFromMessage(from: String): String {
		// Takes the optionally quoted text before the first '<', so "Desk" <sip:100> gives Desk,
		// and a caller without '<' gives an empty name.
		val matcher = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<").matcher(from)
		if (matcher.find()) {
			return matcher.group(1)
		}
		return ""
	}

	fun getUriFromMessage(from: String): String {
		// Keeps the content of the last <...> pair, so "A" <sip:1> yields sip:1, and no brackets
		// yields an empty string.
		val matcher = Pattern.compile("<([^>]*)>").matcher(from)
		var address = ""
		while (matcher.find()) {
			address = matcher.group(1)
		}
		return address
	}

	/**
	 * Stops the push subscription, and bundles arriving afterwards are not parsed.
	 */
	fun destroy() {
		disposables.dispose()
	}
}
