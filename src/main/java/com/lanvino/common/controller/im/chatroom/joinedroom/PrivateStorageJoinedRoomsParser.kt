/*
 * Converts a joined-room list between XmppStorageData entries holding XML text and JoinedRoomData
 * objects, in both directions. Reading parses each entry's value as an XML document and turns
 * every room element into a JoinedRoomData through parseRoom. Rooms from the joinedTemporaryRooms
 * entry are marked as group chats. Writing splits rooms by isGroupChat into at most two entries,
 * each serialized by formatToXml, and re-emits any unrecognized elements that were kept during
 * parsing. It also maps notification levels to and from their stored strings, and the object holds
 * no mutable state.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import android.util.Xml
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.XmlUtils
import com.rendator.sdk.pb.Xmpp.XmppStorageData
import java.io.StringWriter
import org.w3c.dom.Element
import org.xmlpull.v1.XmlSerializer

object PrivateStorageJoinedRoomsParser {

    private val TAG: String = PrivateStorageJoinedRoomsParser::class.java.simpleName
    /**
     * Tag name of each room element, used both when reading and when writing.
     */
    private val ROOM_KEY = "room"

    /**
     * Storage entry name for rooms whose isGroupChat is false.
     */
    private const val KEY_JOINED_ROOMS = "joinedRooms"
    /**
     * Storage entry whose rooms get isGroupChat set to true when read.
     */
    private const val KEY_TEMPORARY_JOINED_ROOMS = "joinedTemporaryRooms"

    /**
     * An exception in any entry discards rooms already collected from earlier entries and yields
     * an empty list. Entries with any other name are still parsed, and their rooms stay
     * non-group-chat. Example: a joinedRooms entry with 2 rooms and a joinedTemporaryRooms entry
     * with 1 room give 3 results, and only the last has isGroupChat true.
     */
    fun parseFromStorageData(data: List<XmppStorageData>): List<JoinedRoomData> {
        Log.d(TAG,"Parsing XmppStorageData response")
        if(data.isEmpty() ) {
            Log.w(TAG, "XML is blank.")
            return ArrayList()
        }

        try {
            val joinedRooms = ArrayList<JoinedRoomData>()
            data.forEach {
                XmlUtils.createXmlDocument(it.value)
                        .getElementsByTagName(ROOM_KEY)
                        .asIterable()
                        .forEach { room ->
                            if(room is Element) {
                                val parsedRoom = parseRoom(room)
                                // Here it is the outer storage entry, not the room, so the entry's
                                // name decides the group-chat flag.
                                if(it.name == KEY_TEMPORARY_JOINED_ROOMS){
                                    parsedRoom.isGroupChat = true
                                }
                                joinedRooms.add(parsedRoom)
                            }
                        }
            }

            return joinedRooms
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return ArrayList()
        }
    }

    /**
     * Empty input gives an empty list. A group with no rooms produces no entry, so the output has
     * zero, one or two entries, with joinedRooms first. Each group keeps the input order of its
     * rooms.
     */
    fun formatToStorageData(rooms: List<JoinedRoomData>): List<XmppStorageData> {
        val nauJoinedRooms = mutableListOf<JoinedRoomData>()
        val groupChats = mutableListOf<JoinedRoomData>()
        for(room in rooms) {
            if(room.isGroupChat) {
                groupChats.add(room)
            } else {
                nauJoinedRooms.add(room)
            }
        }
        val dataList = ArrayList<XmppStorageData>()
        if(nauJoinedRooms.isNotEmpty()) {
            val data = XmppStorageData()
            data.name = KEY_JOINED_ROOMS
            data.value = formatToXml(nauJoinedRooms, KEY_JOINED_ROOMS)
            dataList.add(data)
        }
        if(groupChats.isNotEmpty()) {
            val data = XmppStorageData()
            data.name = KEY_TEMPORARY_JOINED_ROOMS
            data.value = formatToXml(groupChats, KEY_TEMPORARY_JOINED_ROOMS)
            dataList.add(data)
        }
        return dataList
    }

    /**
     * Output starts with a UTF-8 standalone XML declaration, then rootTag wrapping one room
     * element per room. Known fields are written in a fixed order, followed by undefinedElements
     * under their own tag names. This lets tags that parseRoom did not recognize survive a save.
     */
    private fun formatToXml(rooms: List<JoinedRoomData>, rootTag: String): String {
            val xmlSerializer = Xml.newSerializer()
            val writer = StringWriter()
            xmlSerializer.setOutput(writer)
            xmlSerializer.startDocument("UTF-8", true)

            xmlSerializer.startTag(null, rootTag)

            rooms.forEach {
                xmlSerializer.startTag(null, ROOM_KEY)
                addXmlElement(xmlSerializer, JoinRoomStorageField.ROOM_ID.xmlTag, it.roomJid.userAtDomain)
                addXmlElement(xmlSerializer, JoinRoomStorageField.ROOM_CREATOR.xmlTag, it.roomCreator)
                addXmlElement(xmlSerializer, JoinRoomStorageField.JOIN_TIME.xmlTag, it.joinTime.toString())
                addXmlElement(xmlSerializer, JoinRoomStorageField.ROOM_NAME.xmlTag, it.roomName)
                addXmlElement(xmlSerializer, JoinRoomStorageField.LAST_VIEWED.xmlTag, it.lastViewed.toString())
                addXmlElement(xmlSerializer, JoinRoomStorageField.LAST_VIEWED_ID.xmlTag, it.lastViewedMsgId)
                addXmlElement(xmlSerializer, JoinRoomStorageField.NOTIFICATION.xmlTag, it.notification)
                it.undefinedElements.forEach { entry ->
                    addXmlElement(xmlSerializer, entry.key, entry.value)
                }
                xmlSerializer.endTag(null, ROOM_KEY)
            }

            xmlSerializer.endTag(null, rootTag)
            xmlSerializer.endDocument()
            // Flushing pushes the serializer's buffered output into the writer before its contents
            // are read.
            xmlSerializer.flush()

            return writer.toString()
    }

    /**
     * Writes value as the text of an element named key with no namespace, and the serializer
     * escapes markup characters in the text.
     */
    private fun addXmlElement(xmlSerializer: XmlSerializer, key: String, value: String){
        xmlSerializer.startTag(null, key)
        xmlSerializer.text(value)
        xmlSerializer.endTag(null, key)
    }

    /**
     * Only direct element children are read, so text nodes such as whitespace between tags are
     * dropped. Tag names are compared in lower case, so a tag differing only in letter case from a
     * known field's xmlTag still sets that field. A repeated tag overwrites the earlier value, and
     * fields absent from the XML keep JoinedRoomData's defaults.
     */
    private fun parseRoom(roomElement: Element): JoinedRoomData {
        val children = roomElement.childNodes
                .let { nodes ->
                    nodes.asIterable()
                            .mapNotNull { node ->
                                if (node is Element) {
                                    node
                                } else {
                                    null
                                }
                            }
                }

        val joinedRoom: JoinedRoomData = JoinedRoomData()

        children.forEach { value ->
            val content = value.textContent
            when(value.tagName.toLowerCase()){
                JoinRoomStorageField.ROOM_ID.xmlTag.toLowerCase() -> {
                    joinedRoom.roomJid = Jid.fromString(content)
                }
                JoinRoomStorageField.ROOM_CREATOR.xmlTag.toLowerCase() -> {
                    joinedRoom.roomCreator = content
                }
                JoinRoomStorageField.JOIN_TIME.xmlTag.toLowerCase() -> {
                    try {
                        // A non-numeric or empty value such as "abc" throws, which is logged and
                        // replaced by 0 instead of failing the whole room.
                        joinedRoom.joinTime = content.toLong()
                    } catch (e: Exception){
                        Log.e(TAG, "Trouble parsing join time value: $content", e)
                        joinedRoom.joinTime = 0
                    }
                }
                JoinRoomStorageField.LAST_VIEWED.xmlTag.toLowerCase() -> {
                    try {
                        joinedRoom.lastViewed = content.toLong()
                    } catch (e: Exception){
                        Log.e(TAG, "Trouble parsing last viewed value: $content", e)
                        joinedRoom.lastViewed = 0
                    }
                }
                JoinRoomStorageField.ROOM_NAME.xmlTag.toLowerCase() -> {
                    joinedRoom.roomName = content
                }
                JoinRoomStorageField.NOTIFICATION.xmlTag.toLowerCase() -> {
                    joinedRoom.notification = content
                }
                JoinRoomStorageField.LAST_VIEWED_ID.xmlTag.toLowerCase() -> {
                    joinedRoom.lastViewedMsgId = content
                }
                else -> {
                    // Unknown tags are stored under their original spelling, so formatToXml writes
                    // them back unchanged.
                    joinedRoom.undefinedElements[value.tagName] = content
                }
            }
        }
        return joinedRoom
    }

    /**
     * Covers all three levels, and MUTE is stored as "none", matching parseNotificationLevel.
     */
    fun notificationLevelToString(chatRoomNotificationLevel : ChatRoomNotificationLevel): String {
        return when(chatRoomNotificationLevel) {
            ChatRoomNotificationLevel.ALL -> "all"
            ChatRoomNotificationLevel.MENTIONS -> "mentions"
            ChatRoomNotificationLevel.MUTE -> "none"
        }
    }

    /**
     * Matching is case-sensitive. An empty string means ALL, and any other unknown value is
     * reported through Log.fail and also falls back to ALL.
     */
    fun parseNotificationLevel(s: String): ChatRoomNotificationLevel {
        return when(s){
            "all", "" -> ChatRoomNotificationLevel.ALL
            "mentions" -> ChatRoomNotificationLevel.MENTIONS
            "none" -> ChatRoomNotificationLevel.MUTE
            else -> {
                Log.fail(TAG, "Unknown value: $s")
                ChatRoomNotificationLevel.ALL
            }
        }
    }
}
