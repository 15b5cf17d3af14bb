/*
 * Parses the joined-room lists kept in server private storage into JoinedRoomData entries, formats
 * them back, and checks the round trip. Entries under joinedRooms come out with isGroupChat false,
 * and those under joinedTemporaryRooms with isGroupChat true. Formatting splits them back into the
 * two named lists.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel
import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.pb.Xmpp.XmppStorageData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The joined-rooms list kept in the server's private storage. */
@RunWith(RobolectricTestRunner::class)
class PrivateStorageJoinedRoomsParserTest {
    /**
     * The storage name chosen here decides which of the two lists, and so which kind of room, the
     * XML is read as.
     */
    private fun data(name: String, xml: String) = XmppStorageData().apply { this.name = name; value = xml }

    @Test
    fun roomsParseFieldsAndUnknownTagsAndSurviveARoundTripWithTheirKind() {
        // The upper-case ROOMID tag is still read as the room id. joinTime "x" is not a number and
        // comes out as 0, while lastViewed 42 is read as 42.
        val parsed = PrivateStorageJoinedRoomsParser.parseFromStorageData(listOf(
                data("joinedRooms", "<joinedRooms><room><ROOMID>dev@rooms.example.com</ROOMID><roomName>Dev</roomName>" +
                        "<joinTime>x</joinTime><lastViewed>42</lastViewed><notification>mentions</notification>" +
                        "<pinned>yes</pinned></room></joinedRooms>"),
                data("joinedTemporaryRooms", "<joinedTemporaryRooms><room><roomId>g1@rooms.example.com</roomId>" +
                        "</room></joinedTemporaryRooms>")))
        assertEquals(2, parsed.size)
        val dev = parsed[0]
        assertEquals("dev@rooms.example.com", dev.roomJid.userAtDomain)
        assertEquals(listOf("Dev", 0L, 42L, false), listOf(dev.roomName, dev.joinTime, dev.lastViewed, dev.isGroupChat))
        // Tags the parser does not know are kept by name and value, so they survive formatting.
        assertEquals(mapOf("pinned" to "yes"), dev.undefinedElements)
        assertEquals(true, parsed[1].isGroupChat)
        assertEquals(ChatRoomNotificationLevel.MENTIONS, PrivateStorageJoinedRoomsParser.parseNotificationLevel(dev.notification))

        val stored = PrivateStorageJoinedRoomsParser.formatToStorageData(parsed)
        assertEquals(listOf("joinedRooms", "joinedTemporaryRooms"), stored.map { it.name })
        // Parsing the formatted output gives equal entries, unknown elements included.
        assertEquals(parsed, PrivateStorageJoinedRoomsParser.parseFromStorageData(stored))
        // A JID with a resource, here /me, still matches the room whose user and domain agree.
        assertEquals(true, parsed[1].hasSameChatKey(Jid.fromString("g1@rooms.example.com/me")))

        // One broken entry drops every room.
        assertEquals(emptyList<JoinedRoomData>(), PrivateStorageJoinedRoomsParser.parseFromStorageData(
                listOf(stored[0], data("joinedRooms", "<joinedRooms><room>"))))
    }
}
