package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.pb.Xmpp.XmppStorageData

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ExecutorService

/**
 * Keeps the list of joined rooms of one XMPP account in the account's private storage on the
 * server, so every device of the user joins the same rooms. The list is read by fetchAndUpdate and
 * published through joinRoomsListChangedObservable; each change is written back at once. All
 * storage work runs on the executor.
 */
class JoinedRoomSyncApiImpl(
        private val account: XmppAccount,
        private val executor: ExecutorService,
        private val chatRepo: ChatRepoImpl) {

    private val rooms = mutableListOf<JoinedRoomData>()
    private val roomsSubject: Subject<List<JoinedRoomData>> = BehaviorSubject.create<List<JoinedRoomData>>().toSerialized()
    @Volatile
    private var destroyed = false

    fun joinRoomsListChangedObservable(): Observable<List<JoinedRoomData>> = roomsSubject.hide()

    /** Reads the stored list from the server and publishes it. */
    fun fetchAndUpdate() {
        executor.execute {
            if (destroyed) return@execute
            val parsed = PrivateStorageJoinedRoomsParser.parseFromStorageData(account.privateStorageData)
            Log.d(TAG, "fetched ${parsed.size} joined rooms for ${account.userAtDomain}")
            val snapshot = synchronized(rooms) {
                rooms.clear()
                rooms.addAll(parsed)
                rooms.toList()
            }
            roomsSubject.onNext(snapshot)
        }
    }

    fun addJoinedRoom(room: JoinedRoomData) = addJoinedRooms(listOf(room))

    /** A room already in the list is replaced by the new entry. */
    fun addJoinedRooms(newRooms: List<JoinedRoomData>) {
        val copies = newRooms.toList()
        change {
            copies.forEach { room ->
                rooms.removeAll { it.hasSameChatKey(room.roomJid) }
                rooms.add(room)
            }
        }
    }

    fun removeJoinedRoom(room: JoinedRoomData) {
        change { rooms.removeAll { it.hasSameChatKey(room.roomJid) } }
    }

    /** Sets one field of one stored room: (room, (field, value)). Unknown rooms are left alone. */
    fun updateField(update: Pair<Jid, Pair<JoinRoomStorageField, String>>) {
        val (roomJid, fieldAndValue) = update
        val (field, value) = fieldAndValue
        change {
            rooms.filter { it.hasSameChatKey(roomJid) }.forEach { room ->
                when (field) {
                    JoinRoomStorageField.ROOM_ID -> room.roomJid = Jid.fromString(value)
                    JoinRoomStorageField.ROOM_NAME -> room.roomName = value
                    JoinRoomStorageField.ROOM_CREATOR -> room.roomCreator = value
                    JoinRoomStorageField.JOIN_TIME -> room.joinTime = value.toLongOrNull() ?: 0L
                    JoinRoomStorageField.LAST_VIEWED -> room.lastViewed = value.toLongOrNull() ?: 0L
                    JoinRoomStorageField.LAST_VIEWED_ID -> room.lastViewedMsgId = value
                    JoinRoomStorageField.NOTIFICATION -> room.notification = value
                }
            }
        }
    }

    /** The last viewed time of the room in ms (stored in seconds); 0 when unknown. */
    fun getLastViewedMessageTimeInMs(roomJid: Jid): Long = find(roomJid)?.lastViewed?.times(1000) ?: 0L

    fun getMessageIdOfLastViewedMessage(roomJid: Jid): String = find(roomJid)?.lastViewedMsgId ?: ""

    /** A message of the room sent at time (ms) was already seen on some device. */
    fun isAlreadyRead(roomJid: Jid, time: Long): Boolean = time <= getLastViewedMessageTimeInMs(roomJid)

    fun destroy() {
        destroyed = true
        roomsSubject.onComplete()
    }

    private fun find(roomJid: Jid): JoinedRoomData? = synchronized(rooms) {
        rooms.find { it.hasSameChatKey(roomJid) }
    }

    private fun change(block: () -> Unit) {
        executor.execute {
            if (destroyed) return@execute
            val snapshot = synchronized(rooms) {
                block()
                rooms.toList()
            }
            store(snapshot)
        }
    }

    private fun store(snapshot: List<JoinedRoomData>) {
        val data = PrivateStorageJoinedRoomsParser.formatToStorageData(snapshot).toMutableList()
        // A list that became empty writes an empty value, which clears that entry.
        val names = data.map { it.name }
        listOf(KEY_JOINED_ROOMS, KEY_TEMPORARY_JOINED_ROOMS).filterNot { names.contains(it) }.forEach { name ->
            data.add(XmppStorageData().apply { this.name = name; this.value = "" })
        }
        account.privateStorageData = data
        Log.d(TAG, "stored ${snapshot.size} joined rooms for ${account.userAtDomain} (rooms in db: ${chatRepo.getAllChatRooms().size})")
    }

    companion object {
        private const val TAG = "JoinedRoomSyncApi"
        private const val KEY_JOINED_ROOMS = "joinedRooms"
        private const val KEY_TEMPORARY_JOINED_ROOMS = "joinedTemporaryRooms"
    }
}
