/*
 * Room type converters that turn chat room columns into strings and back: passwords go through
 * SettingsStringEncoder, participants through ParticipantsSet, enums by name, and Jids by their
 * full form.
 */
package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.TypeConverter

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder
import com.lanvino.common.util.im.ParticipantsSet

class ChatRoomTypeConverters {
    
    @TypeConverter
    fun toEncryptedPassword(plain: ChatRoomPassword): String {
        // An empty password is stored as an empty string without calling the encoder, and a null
        // from encrypt also stores an empty string.
        return if (plain.plainPassword.isEmpty()) {
            ""
        } else {
            SettingsStringEncoder.encrypt(plain.plainPassword ?: "") ?: ""
        }
    }
    
    @TypeConverter
    fun toPlainPassword(encrypted: String): ChatRoomPassword {
        // An empty column reads back as an empty password, and a null from decrypt also gives an
        // empty password, so a failed decryption raises no error here.
        return if (encrypted.isEmpty()) {
            ChatRoomPassword("")
        } else {
            ChatRoomPassword(SettingsStringEncoder.decrypt(encrypted) ?: "")
        }
    }
    
    @TypeConverter
    fun toParticipantsSet(participants: String): ParticipantsSet {
        return ParticipantsSet(participants)
    }
    
    @TypeConverter
    fun toParticipantsString(participantsSet: ParticipantsSet): String {
        return participantsSet.getSerializedParticipantKeys()
    }
    
    @TypeConverter
    fun toChatRoomState(string: String) = enumValueOf<ChatRoomState>(string)
    
    @TypeConverter
    fun toStateString(state: ChatRoomState) = state.name
    
    @TypeConverter
    fun toChatRoomNotificationsLevel(string: String) =
            enumValueOf<ChatRoomNotificationLevel>(string)
    
    @TypeConverter
    fun toChatRoomNotificationLevelString(level: ChatRoomNotificationLevel) = level.name
    
    @TypeConverter
    fun toJid(string: String): Jid {
        return Jid.fromString(string)
    }
    
    @TypeConverter
    fun toString(jid: Jid): String {
        return jid.fullJid
    }
    
    @TypeConverter
    fun toChatRoomAnonymousMode(string: String) = enumValueOf<ChatRoomAnonymousMode>(string)
    
    @TypeConverter
    fun toChatRoomAnonymousModeString(mode: ChatRoomAnonymousMode) = mode.name
}
