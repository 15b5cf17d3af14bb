/*
 * Defines the integer codes stored in a message's status column. Plain messages use small codes:
 * outgoing 1–6, incoming 10–12 and local 20. File and image transfers add a flag to a prefix:
 * 0x100 for outgoing files, 0x200 for outgoing images, 0x300 for incoming files and 0x400 for
 * incoming images. For incoming transfers, the read variant is the unread code plus
 * INCOMING_FLAG_READ. InstantMessageData tests and lists these codes, and isInOutIm gives the
 * plain message codes as strings.
 */
package com.lanvino.common.controller.im.storiodb.entities;

public class ImStatusData {

    // direction
    public static final int LOCAL = 20;
    /**
     * The outgoing codes are not in delivery order (pending 1, sent 2, failed 3, delivered 4, not
     * delivered 5, seen 6), so they must be compared by equality, not by range.
     */
    public static final int OUTGOING_PENDING = 1;
    public static final int OUTGOING_SENDING_FAILED = 3;
    public static final int OUTGOING_SENT = 2;
    public static final int OUTGOING_SEEN = 6;
    public static final int OUTGOING_DELIVERED = 4;
    public static final int OUTGOING_NOT_DELIVERED = 5;

    // outgoing flags
    public static final int OUTGOING_FLAG_PENDING = 0;
    /**
     * Outgoing flags run from 0 to 11 and take effect here only once a transfer prefix is added.
     * They all stay below 0x100, so prefix plus flag never reaches the next prefix.
     */
    public static final int OUTGOING_FLAG_SENDING = 1;
    public static final int OUTGOING_FLAG_FAIL_TO_SEND_RETRIED = 2;
    public static final int OUTGOING_FLAG_FAIL_TO_SEND_TWICE = 3;
    public static final int OUTGOING_FLAG_FAIL_TO_SEND = 6;
    public static final int OUTGOING_FLAG_SENT = 7;
    public static final int OUTGOING_FLAG_LOCAL_CANCEL = 8;
    public static final int OUTGOING_FLAG_REMOTE_CANCEL = 9;
    public static final int OUTGOING_FLAG_NOT_EXISTS = 10;
    public static final int OUTGOING_FLAG_UNKNOWN_ERROR = 11;

    // incoming flags
    public static final int INCOMING_FLAG_WAITING_FOR_USER_PROMPT = 0;
    /**
     * Apart from INCOMING_FLAG_READ, every incoming flag is even (0 to 18). Adding READ (1)
     * therefore gives an odd code that cannot equal any unread code; for example, received 6
     * becomes 7.
     */
    public static final int INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO = 18;
    public static final int INCOMING_FLAG_READ = 1;
    public static final int INCOMING_FLAG_RECEIVING = 2;
    public static final int INCOMING_FLAG_FAILED_TO_RECEIVE = 4;
    public static final int INCOMING_FLAG_REJECTED = 8;
    public static final int INCOMING_FLAG_RECEIVED = 6; // received but not checked yet
    public static final int INCOMING_FLAG_RECEIVED_CHECKED = 16; //received and checked
    public static final int INCOMING_FLAG_LOCAL_CANCEL = 10;
    public static final int INCOMING_FLAG_REMOTE_CANCEL = 12;
    public static final int INCOMING_FLAG_UNKNOWN_ERROR = 14;
    public static final int INCOMING_UNREAD = 10; //the same as INCOMING_FLAG_LOCAL_CANCEL, but as MessageStatus
    public static final int INCOMING_READ = 11;
    public static final int INCOMING_FLAG_UNREAD = INCOMING_FLAG_WAITING_FOR_USER_PROMPT;

    //collab incoming
    public static final int INCOMING_COLLAB_UNREAD = 12; //the same as INCOMING_FLAG_REMOTE_CANCEL, but as MessageStatus

    // File transfers - outgoing
    public static final int OUTGOING_FT_PREFIX = 0x100;
    /**
     * Outgoing file codes are 0x100 plus an outgoing flag, for example OUTGOING_FT_SENT = 256 + 7
     * = 263. They have no read variant.
     */
    public static final int OUTGOING_FT_PENDING = OUTGOING_FT_PREFIX + OUTGOING_FLAG_PENDING;
    public static final int OUTGOING_FT_SENDING = OUTGOING_FT_PREFIX + OUTGOING_FLAG_SENDING;
    public static final int OUTGOING_FT_FAIL_TO_SEND_ONCE = OUTGOING_FT_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND_RETRIED;
    public static final int OUTGOING_FT_FAIL_TO_SEND_TWICE = OUTGOING_FT_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND_TWICE;
    public static final int OUTGOING_FT_FAIL_TO_SEND = OUTGOING_FT_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND;
    public static final int OUTGOING_FT_SENT = OUTGOING_FT_PREFIX + OUTGOING_FLAG_SENT;
    public static final int OUTGOING_FT_LOCAL_CANCEL = OUTGOING_FT_PREFIX + OUTGOING_FLAG_LOCAL_CANCEL;
    public static final int OUTGOING_FT_REMOTE_CANCEL = OUTGOING_FT_PREFIX + OUTGOING_FLAG_REMOTE_CANCEL;
    public static final int OUTGOING_FT_NOT_EXISTS = OUTGOING_FT_PREFIX + OUTGOING_FLAG_NOT_EXISTS;
    public static final int OUTGOING_FT_UNKNOWN_ERROR = OUTGOING_FT_PREFIX + OUTGOING_FLAG_UNKNOWN_ERROR;

    // File transfers - incoming
    public static final int INCOMING_FT_PREFIX = 0x300;
    /**
     * Written as the literal 0x300, which equals INCOMING_FT_PREFIX plus flag 0 and so fits the
     * prefix-plus-flag pattern. Changing the prefix would not move this value.
     */
    public static final int INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD = 0x300;
    public static final int INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO;
    /**
     * Example: show-info read = 768 + 18 + 1 = 787, the highest incoming file code. All incoming
     * file codes fall between 768 and 787.
     */
    public static final int INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ = INCOMING_FT_PREFIX + INCOMING_FLAG_WAITING_FOR_USER_PROMPT_SHOW_INFO + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_WAITING_FOR_USER_PROMPT_READ = INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_RECEIVING_READ = INCOMING_FT_PREFIX + INCOMING_FLAG_RECEIVING + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_RECEIVING_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_RECEIVING;
    public static final int INCOMING_FT_FAILED_TO_RECEIVE_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_FAILED_TO_RECEIVE;
    public static final int INCOMING_FT_FAILED_TO_RECEIVE_READ = INCOMING_FT_FAILED_TO_RECEIVE_UNREAD + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_RECEIVED_READ = INCOMING_FT_PREFIX + INCOMING_FLAG_RECEIVED + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_RECEIVED_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_RECEIVED;
    public static final int INCOMING_FT_REJECTED_READ = INCOMING_FT_PREFIX + INCOMING_FLAG_REJECTED + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_REJECTED_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_REJECTED;
    public static final int INCOMING_FT_LOCAL_CANCEL_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_LOCAL_CANCEL;
    public static final int INCOMING_FT_LOCAL_CANCEL_READ = INCOMING_FT_LOCAL_CANCEL_UNREAD + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_REMOTE_CANCEL_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_REMOTE_CANCEL;
    public static final int INCOMING_FT_REMOTE_CANCEL_READ = INCOMING_FT_REMOTE_CANCEL_UNREAD + INCOMING_FLAG_READ;
    public static final int INCOMING_FT_UNKNOWN_ERROR_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_UNKNOWN_ERROR;
    public static final int INCOMING_FT_UNKNOWN_ERROR_READ = INCOMING_FT_UNKNOWN_ERROR_UNREAD + INCOMING_FLAG_READ;
    /**
     * Received-checked (flag 16) gives 784 unread and 785 read, distinct from plain received at
     * 774 and 775.
     */
    public static final int INCOMING_FT_RECEIVED_CHECKED_UNREAD = INCOMING_FT_PREFIX + INCOMING_FLAG_RECEIVED_CHECKED;
    public static final int INCOMING_FT_RECEIVED_CHECKED_READ = INCOMING_FT_RECEIVED_CHECKED_UNREAD + INCOMING_FLAG_READ;

    // File transfers - incoming - image related
    public static final int INCOMING_IMAGE_TRANSFER_PREFIX = 0x400;
    /**
     * Incoming images use only the received-checked flag: 1024 + 16 = 1040 unread and 1041 read.
     */
    public static final int INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD = INCOMING_IMAGE_TRANSFER_PREFIX + INCOMING_FLAG_RECEIVED_CHECKED;
    public static final int INCOMING_IMAGE_TRANSFER_RECEIVED_READ = INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD + INCOMING_FLAG_READ;

    // File transfers - outgoing - image related
    public static final int OUTGOING_IMAGE_TRANSFER_PREFIX = 0x200;
    /**
     * Outgoing images mirror outgoing files under 0x200, covering 512–523; for example, sent = 512
     * + 7 = 519.
     */
    public static final int OUTGOING_IMAGE_TRANSFER_PENDING = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_PENDING;
    public static final int OUTGOING_IMAGE_TRANSFER_SENDING = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_SENDING;
    public static final int OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_ONCE = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND_RETRIED;
    public static final int OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_TWICE = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND_TWICE;
    public static final int OUTGOING_IMAGE_TRANSFER_FAIL_TO_SEND = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_FAIL_TO_SEND;
    public static final int OUTGOING_IMAGE_TRANSFER_SENT = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_SENT;
    public static final int OUTGOING_IMAGE_TRANSFER_LOCAL_CANCEL = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_LOCAL_CANCEL;
    public static final int OUTGOING_IMAGE_TRANSFER_REMOTE_CANCEL = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_REMOTE_CANCEL;
    public static final int OUTGOING_IMAGE_TRANSFER_NOT_EXISTS = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_NOT_EXISTS;
    public static final int OUTGOING_IMAGE_TRANSFER_UNKNOWN_ERROR = OUTGOING_IMAGE_TRANSFER_PREFIX + OUTGOING_FLAG_UNKNOWN_ERROR;

    /*
     * Statuses of outgoing and incoming instant messages, as strings for queries
     */
    public static String[] isInOutIm() {
        // Nine codes: all six plain outgoing codes plus the three incoming ones. LOCAL and every
        // transfer code are left out, so a status in this set is a plain sent or received message.
        return new String[]{String.valueOf(OUTGOING_DELIVERED), String.valueOf(OUTGOING_NOT_DELIVERED), String.valueOf(OUTGOING_PENDING),
                            String.valueOf(OUTGOING_SEEN), String.valueOf(OUTGOING_SENT), String.valueOf(OUTGOING_SENDING_FAILED),
                            String.valueOf(INCOMING_UNREAD), String.valueOf(INCOMING_READ),
                            String.valueOf(INCOMING_COLLAB_UNREAD)};
    }
}
