// Stand-in for the SDK: an XMPP chat room, kept in memory by this process.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Xmppmultiuserchat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatParticipantState;
import com.rendator.sdk.pb.nano.Xmpp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Rooms live in memory with their configuration (the XEP-0045 room configuration fields),
 * subject, affiliations, occupants and invitations. Joining a room that does not exist creates
 * it, owned by the joiner. Affiliation changes and invitations reach connected accounts of this
 * process as invitations. A temporary room goes away when its last occupant leaves.
 */
public class XmppMultiUserChat {

	public static class RoomInfo {
		public String jid = "";
		public String name = "";
	}

	private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();

	private static final String NAME = "muc#roomconfig_roomname";
	private static final String DESC = "muc#roomconfig_roomdesc";
	private static final String PUBLIC = "muc#roomconfig_publicroom";
	private static final String PERSISTENT = "muc#roomconfig_persistentroom";
	private static final String MEMBERS_ONLY = "muc#roomconfig_membersonly";
	private static final String MODERATED = "muc#roomconfig_moderatedroom";
	private static final String WHOIS = "muc#roomconfig_whois";

	private static final class Room {
		final String jid;
		final String creator;
		final Date creation = new Date();
		final Map<String, String[]> config = new LinkedHashMap<>();
		final Map<String, Integer> affiliations = new ConcurrentHashMap<>();
		final List<XmppMultiUserChat> occupants = new java.util.concurrent.CopyOnWriteArrayList<>();
		final List<String> invited = new java.util.concurrent.CopyOnWriteArrayList<>();
		String subject = "";

		Room(String jid, String creator) {
			this.jid = jid;
			this.creator = creator;
			config.put(NAME, new String[] {""});
			config.put(DESC, new String[] {""});
			config.put(PUBLIC, new String[] {"0"});
			config.put(PERSISTENT, new String[] {"0"});
			config.put(MEMBERS_ONLY, new String[] {"0"});
			config.put(MODERATED, new String[] {"0"});
			config.put(WHOIS, new String[] {"anyone"});
			affiliations.put(creator, 3);
		}

		String value(String field) {
			String[] v = config.get(field);
			return v == null || v.length == 0 || v[0] == null ? "" : v[0];
		}

		boolean flag(String field) {
			String v = value(field);
			return v.equals("1") || v.equalsIgnoreCase("true");
		}
	}

	private final int handle = Loopback.nextHandle();
	private final XmppApiMultiUserChat api;
	private String roomJid;
	private String nickname = "";

	XmppMultiUserChat(XmppApiMultiUserChat api, String roomJid) {
		this.api = api;
		this.roomJid = roomJid == null ? "" : Loopback.bare(roomJid);
	}

	static List<RoomInfo> publicRooms(String service) {
		List<RoomInfo> list = new ArrayList<>();
		for (Room room : ROOMS.values()) {
			if (room.flag(PUBLIC) && room.jid.endsWith("@" + service)) {
				RoomInfo info = new RoomInfo();
				info.jid = room.jid;
				info.name = room.value(NAME);
				list.add(info);
			}
		}
		return list;
	}

	public int handle() {
		return handle;
	}

	public XmppApiMultiUserChat getApi() {
		return api;
	}

	private String self() {
		return api.getAccount().bareJid();
	}

	private Room room() {
		return roomJid.isEmpty() ? null : ROOMS.get(roomJid);
	}

	private boolean joined(Room room) {
		return room != null && room.occupants.contains(this);
	}

	private void emit(BiConsumer<XmppMultiUserChatHandler, XmppMultiUserChat> call) {
		for (XmppMultiUserChatHandler h : api.getHandlers()) {
			call.accept(h, this);
		}
	}

	private void error(int type, String text) {
		XmppMultiUserChatEvents.MultiUserChatErrorEvent event = new XmppMultiUserChatEvents.MultiUserChatErrorEvent();
		event.type = type;
		event.error = text;
		emit((h, c) -> h.onMultiUserChatError(c, event));
	}

	private XmppMultiUserChatParticipantState stateOf(Room room, XmppMultiUserChat occupant) {
		XmppMultiUserChatParticipantState state = new XmppMultiUserChatParticipantState();
		state.jid = occupant.self();
		state.nickname = occupant.nickname;
		state.affiliation = room.affiliations.getOrDefault(occupant.self(), 0);
		state.role = state.affiliation == 3 ? 3 : 2;
		return state;
	}

	private Xmppmultiuserchat.XmppMultiUserChatRoomState roomState(Room room) {
		Xmppmultiuserchat.XmppMultiUserChatRoomState state = new Xmppmultiuserchat.XmppMultiUserChatRoomState();
		if (room == null) {
			return state;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		state.name = room.value(NAME);
		state.description = room.value(DESC);
		state.subject = room.subject;
		state.creation = format.format(room.creation);
		state.isReady = true;
		state.isCreatedBySelf = room.creator.equals(self());
		state.isPersistent = room.flag(PERSISTENT);
		state.isPublic = room.flag(PUBLIC);
		state.isOpen = !room.flag(MEMBERS_ONLY);
		state.isModerated = room.flag(MODERATED);
		state.anonymousMode = room.value(WHOIS).equals("moderators") ? 1 : 0;
		return state;
	}

	private void sendRoomState(Room room) {
		XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event = new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent();
		event.state = roomState(room);
		emit((h, c) -> h.onMultiUserChatRoomStateChanged(c, event));
	}

	/**
	 * Enters the room (creating it when it does not exist) under the nickname. The two flags and
	 * the history arguments are accepted as given; no history is replayed.
	 */
	public void join(boolean instantRoom, boolean requestHistory, String nickname, String password, String historySince,
			List<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> history) {
		String nick = nickname == null || nickname.isEmpty() ? api.getAccount().getSettings().username : nickname;
		boolean newRoom;
		synchronized (ROOMS) {
			if (roomJid.isEmpty()) {
				roomJid = "room-" + UUID.randomUUID().toString().substring(0, 8) + "@" + api.service();
			}
			newRoom = !ROOMS.containsKey(roomJid);
			if (newRoom) {
				ROOMS.put(roomJid, new Room(roomJid, self()));
			}
		}
		Loopback.post(() -> enter(nick, newRoom));
	}

	public void accept(String nickname, String historySince, List<Xmppmultiuserchat.XmppMultiUserChatHistoryItem> history) {
		join(false, true, nickname, "", historySince, history);
	}

	private void enter(String nick, boolean newRoom) {
		Room room = room();
		if (room == null) {
			error(Xmppmultiuserchat.ErrorType_RoomNotFound, "Room not found: " + roomJid);
			return;
		}
		if (joined(room)) {
			return;
		}
		if (!api.getAccount().isConnected()) {
			error(Xmppmultiuserchat.ErrorType_OtherError, "Not connected");
			return;
		}
		if (room.flag(MEMBERS_ONLY) && room.affiliations.getOrDefault(self(), 0) < 2) {
			error(Xmppmultiuserchat.ErrorType_NotAMember, "Members only: " + roomJid);
			return;
		}
		for (XmppMultiUserChat other : room.occupants) {
			if (other.nickname.equals(nick)) {
				error(Xmppmultiuserchat.ErrorType_NicknameConflict, "Nickname in use: " + nick);
				return;
			}
		}
		nickname = nick;
		room.invited.remove(self());
		room.occupants.add(this);
		XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent selfEvent = new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent();
		selfEvent.state = stateOf(room, this);
		emit((h, c) -> h.onParticipantSelfUpdated(c, selfEvent));
		XmppMultiUserChatEvents.MultiUserChatReadyEvent ready = new XmppMultiUserChatEvents.MultiUserChatReadyEvent();
		ready.roomJid = roomJid;
		ready.isNewRoom = newRoom;
		emit((h, c) -> h.onMultiUserChatReady(c, ready));
		sendRoomState(room);
		for (XmppMultiUserChat other : room.occupants) {
			if (other == this) {
				continue;
			}
			XmppMultiUserChatEvents.ParticipantAddedEvent present = new XmppMultiUserChatEvents.ParticipantAddedEvent();
			present.nickname = other.nickname;
			present.state = stateOf(room, other);
			emit((h, c) -> h.onParticipantAdded(c, present));
			XmppMultiUserChatEvents.ParticipantAddedEvent added = new XmppMultiUserChatEvents.ParticipantAddedEvent();
			added.nickname = nickname;
			added.state = stateOf(room, this);
			other.emit((h, c) -> h.onParticipantAdded(c, added));
		}
	}

	public void decline(String reason) {
		Loopback.post(() -> {
			Room room = room();
			if (room != null) {
				room.invited.remove(self());
			}
			api.chats.remove(this);
		});
	}

	public void leave(String reason) {
		Loopback.post(() -> {
			Room room = room();
			if (!joined(room)) {
				return;
			}
			room.occupants.remove(this);
			XmppMultiUserChatEvents.LocalUserLeftEvent left = new XmppMultiUserChatEvents.LocalUserLeftEvent();
			left.reason = reason == null ? "" : reason;
			emit((h, c) -> h.onLocalUserLeft(c, left));
			for (XmppMultiUserChat other : room.occupants) {
				XmppMultiUserChatEvents.ParticipantRemovedEvent removed = new XmppMultiUserChatEvents.ParticipantRemovedEvent();
				removed.nickname = nickname;
				removed.reason = left.reason;
				other.emit((h, c) -> h.onParticipantRemoved(c, removed));
			}
			if (room.occupants.isEmpty() && !room.flag(PERSISTENT)) {
				ROOMS.remove(room.jid);
			}
			api.chats.remove(this);
		});
	}

	public void destroy(String reason, String alternateJid, String password) {
		Loopback.post(() -> {
			Room room = room();
			if (room == null) {
				return;
			}
			if (room.affiliations.getOrDefault(self(), 0) < 3) {
				error(Xmppmultiuserchat.ErrorType_OtherError, "Only an owner may destroy the room");
				return;
			}
			ROOMS.remove(room.jid);
			for (XmppMultiUserChat occupant : room.occupants) {
				XmppMultiUserChatEvents.LocalUserLeftEvent left = new XmppMultiUserChatEvents.LocalUserLeftEvent();
				left.reason = reason == null ? "" : reason;
				occupant.emit((h, c) -> h.onLocalUserLeft(c, left));
				occupant.sendRoomState(null);
			}
			room.occupants.clear();
			api.chats.remove(this);
		});
	}

	/** Owners get the room's configuration form. */
	public void requestConfigurations() {
		Loopback.post(() -> {
			Room room = room();
			if (room == null || room.affiliations.getOrDefault(self(), 0) < 3) {
				error(Xmppmultiuserchat.ErrorType_OtherError, "Configuration is for owners only");
				return;
			}
			XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event =
					new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent();
			List<Xmpp.XmppDataFormField> fields = new ArrayList<>();
			for (Map.Entry<String, String[]> e : room.config.entrySet()) {
				Xmpp.XmppDataFormField field = new Xmpp.XmppDataFormField();
				field.name = e.getKey();
				field.label = e.getKey();
				field.values = e.getValue().clone();
				fields.add(field);
			}
			event.xmppDataForm.fields = fields.toArray(new Xmpp.XmppDataFormField[0]);
			emit((h, c) -> h.onMultiUserChatConfigurationRequested(c, event));
		});
	}

	public void setConfigurations(Xmpp.XmppDataForm form) {
		Xmpp.XmppDataFormField[] fields = form.fields.clone();
		Loopback.post(() -> {
			Room room = room();
			if (room == null || room.affiliations.getOrDefault(self(), 0) < 3) {
				error(Xmppmultiuserchat.ErrorType_OtherError, "Configuration is for owners only");
				return;
			}
			for (Xmpp.XmppDataFormField field : fields) {
				if (field != null && field.name != null) {
					room.config.put(field.name, field.values == null ? new String[0] : field.values.clone());
				}
			}
			for (XmppMultiUserChat occupant : room.occupants) {
				occupant.sendRoomState(room);
			}
		});
	}

	public void changeSubject(String subject) {
		Loopback.post(() -> {
			Room room = room();
			if (!joined(room)) {
				error(Xmppmultiuserchat.ErrorType_OtherError, "Not in the room");
				return;
			}
			room.subject = subject == null ? "" : subject;
			XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event = new XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent();
			event.nickname = nickname;
			event.subject = room.subject;
			for (XmppMultiUserChat occupant : room.occupants) {
				occupant.emit((h, c) -> h.onMultiUserChatSubjectChanged(c, event));
			}
		});
	}

	/**
	 * Affiliation 0 takes the jid's affiliation away (and its place in a members-only room);
	 * member or owner invites a connected account that is not inside. The room's last owner can't
	 * give up ownership (XEP-0045: the room would be left without owners).
	 */
	public void changeJidAffiliation(String jid, int affiliation, String reason) {
		String target = Loopback.bare(jid);
		Loopback.post(() -> {
			Room room = room();
			if (room == null) {
				error(Xmppmultiuserchat.ErrorType_RoomNotFound, "Room not found: " + roomJid);
				return;
			}
			if (affiliation < 3 && room.affiliations.getOrDefault(target, 0) == 3
					&& java.util.Collections.frequency(room.affiliations.values(), 3) == 1) {
				error(Xmppmultiuserchat.ErrorType_OtherError, "Conflict: the room needs an owner");
				return;
			}
			if (affiliation == 0) {
				room.affiliations.remove(target);
			} else {
				room.affiliations.put(target, affiliation);
			}
			XmppMultiUserChat present = null;
			for (XmppMultiUserChat occupant : room.occupants) {
				if (occupant.self().equals(target)) {
					present = occupant;
				}
			}
			if (present != null) {
				XmppMultiUserChat who = present;
				XmppMultiUserChatParticipantState state = stateOf(room, who);
				if (affiliation == 0 && room.flag(MEMBERS_ONLY)) {
					state.isRemoved = true;
					room.occupants.remove(who);
					XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent self = new XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent();
					self.state = state;
					who.emit((h, c) -> h.onParticipantSelfUpdated(c, self));
				}
				for (XmppMultiUserChat occupant : room.occupants) {
					XmppMultiUserChatEvents.ParticipantUpdatedEvent updated = new XmppMultiUserChatEvents.ParticipantUpdatedEvent();
					updated.nickname = who.nickname;
					updated.state = state;
					occupant.emit((h, c) -> h.onParticipantUpdated(c, updated));
				}
			} else if (affiliation >= 2) {
				deliverInvitation(room, target, reason);
			}
		});
	}

	public void invite(String jid, String reason) {
		String target = Loopback.bare(jid);
		Loopback.post(() -> {
			Room room = room();
			if (room == null) {
				error(Xmppmultiuserchat.ErrorType_RoomNotFound, "Room not found: " + roomJid);
				return;
			}
			deliverInvitation(room, target, reason);
		});
	}

	private void deliverInvitation(Room room, String target, String reason) {
		if (!room.invited.contains(target)) {
			room.invited.add(target);
		}
		XmppAccount invitee = XmppAccount.findConnected(target);
		if (invitee == null) {
			return;
		}
		XmppApiMultiUserChat inviteeApi = XmppApiMultiUserChat.get(invitee);
		XmppMultiUserChat chat = inviteeApi.createChat(room.jid);
		long now = System.currentTimeMillis();
		XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event = new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent();
		event.room = room.jid;
		event.jid = self();
		event.reason = reason == null ? "" : reason;
		event.timeStamp = now - now % 1000;
		event.millisecond = (int) (now % 1000);
		chat.emit((h, c) -> h.onMultiUserChatInvitationReceived(c, event));
	}

	/** List type 2 answers the members, 4 the owners. */
	public void requestList(int type) {
		Loopback.post(() -> {
			Room room = room();
			if (room == null) {
				error(Xmppmultiuserchat.ErrorType_RoomNotFound, "Room not found: " + roomJid);
				return;
			}
			int affiliation = type == 4 ? 3 : type;
			XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent();
			event.xmppMultiUserChatListType = type;
			for (Map.Entry<String, Integer> e : room.affiliations.entrySet()) {
				if (e.getValue() == affiliation) {
					Xmppmultiuserchat.XmppMultiUserChatConfigurationsListItem item = new Xmppmultiuserchat.XmppMultiUserChatConfigurationsListItem();
					item.jid = e.getKey();
					item.affiliation = e.getValue();
					event.configurationsListItemsList.add(item);
				}
			}
			emit((h, c) -> h.onMultiUserChatListRequested(c, event));
		});
	}

	public void getRoomInfo() {
		Loopback.post(() -> {
			Room room = room();
			if (room == null) {
				error(Xmppmultiuserchat.ErrorType_RoomNotFound, "Room not found: " + roomJid);
				return;
			}
			sendRoomState(room);
		});
	}

	/** Returns the message handle that the send events carry; occupants, the sender too, get the message. */
	public int sendMessage(String plain, String html) {
		int message = Loopback.nextHandle();
		String messageId = UUID.randomUUID().toString();
		Loopback.postDelayed(() -> {
			Room room = room();
			if (!joined(room)) {
				XmppMultiUserChatEvents.SendMessageFailureEvent failure = new XmppMultiUserChatEvents.SendMessageFailureEvent();
				failure.message = message;
				emit((h, c) -> h.onSendMessageFailure(c, failure));
				return;
			}
			XmppMultiUserChatEvents.SendMessageSuccessEvent success = new XmppMultiUserChatEvents.SendMessageSuccessEvent();
			success.message = message;
			success.messageId = messageId;
			emit((h, c) -> h.onSendMessageSuccess(c, success));
			long now = System.currentTimeMillis();
			XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent();
			event.messageId = messageId;
			event.nickname = nickname;
			event.jid = self();
			event.plain = plain == null ? "" : plain;
			event.html = html == null ? "" : html;
			event.timestamp = now / 1000;
			event.millisecond = (int) (now % 1000);
			for (XmppMultiUserChat occupant : room.occupants) {
				occupant.emit((h, c) -> h.onMultiUserChatNewMessage(c, event));
			}
		}, Loopback.ROUND_TRIP_MILLIS);
		return message;
	}

	@Override
	public String toString() {
		return "XmppMultiUserChat{" + handle + ", " + roomJid + "}";
	}
}
