/*
 * Keeps an in-memory, thread-safe map of server rooms keyed by Jid and publishes snapshots of it
 * through an Rx subject. add, update, remove and replace change the map and then emit the current
 * values, so roomsObservable subscribers see the latest rooms; a new subscriber first gets the
 * last snapshot, which is an empty list until something is emitted.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.ConcurrentHashMap

class ServerRoomsRepoImpl {

    private val serverRoomsMap = ConcurrentHashMap<Jid, LocalRoomInfo>()

    /**
     * Serialized so that onNext calls from several threads are delivered one at a time, and
     * BehaviorSubject replays the latest value to each new subscriber.
     */
    private val roomsSubject: Subject<Collection<LocalRoomInfo>> = BehaviorSubject.createDefault<Collection<LocalRoomInfo>>(emptyList()).toSerialized()

    fun getAllRooms(): Collection<LocalRoomInfo> {
        // toList copies the values, so an emitted snapshot does not change when the map changes
        // later.
        return serverRoomsMap.values.toList()
    }

    operator fun get(jid: Jid): LocalRoomInfo? {
        return serverRoomsMap[jid]
    }

    fun has(jid: Jid): Boolean {
        return serverRoomsMap.containsKey(jid)
    }

    fun remove(jid: Jid) {
        serverRoomsMap.remove(jid)
        roomsSubject.onNext(getAllRooms())
    }

    fun update(info: LocalRoomInfo) {
        serverRoomsMap.remove(info.jid)
        add(info)
    }

    fun replace(list: List<LocalRoomInfo>) {
        // Merges the list in, then drops stored rooms whose jid is absent from it; e.g. stored A
        // (with info) and B, and list A (no info) and C, leave A as stored, add C, remove B, and
        // emit once.
        list.forEach { info ->
            // Don't overwrite a room that already has info with one that doesn't
            if (!info.hasInfo) {
                serverRoomsMap[info.jid]?.let {
                    if (it.hasInfo) return@forEach
                }
            }
            serverRoomsMap[info.jid] = info
        }

        val missing = serverRoomsMap.filterKeys { jid ->
            list.none { jid == it.jid }
        }

        missing.forEach { (jid, _) ->
            serverRoomsMap.remove(jid)
        }

        roomsSubject.onNext(getAllRooms())
    }

    val roomsObservable: Observable<Collection<LocalRoomInfo>> get() = roomsSubject

    fun add(info: LocalRoomInfo) {
        serverRoomsMap[info.jid] = info
        roomsSubject.onNext(getAllRooms())
    }

    fun clear() {
        serverRoomsMap.clear()
    }

}
