/*
 * Holds ready-made request texts grouped by feature, with one nested object per area. Most objects
 * pair a request that sends settings or an action to its own path with a GET /status request whose
 * type element names the item, such as callOptions or voiceMail. Every Content-Length literal
 * matches the character count of the text after the blank line, and since all bodies are ASCII
 * that is also their UTF-8 byte count; bringToFront alone declares 0 and carries no body. The
 * functions share no state and none calls another, so they can be used in any order.
 */
package com.lanvino.common.briaapi

/**
 * Every function here returns one fixed request text: a request line, header lines, a blank line, then an XML
 * body. None takes arguments, so each call returns the same string. Ids, addresses, counts and
 * settings in the bodies can change only by editing the literals. Content-Length is a literal too
 * and is never worked out from the body, so editing a body leaves that header as it was.
 */
object XmlGenerator {
    /**
     * Pairs the request carrying four call option flags with the status request whose type is
     * callOptions, the same word as the setter's path.
     */
    object Call{

        /**
         * Each flag is the word enabled or disabled. Content-Length 213 is 40 for the declaration
         * line, 14 for <callOptions>, 31, 45, 33 and 36 for the four flag lines, and 14 for the
         * closing tag. This Transaction-ID literal is repeated in
         * AudioProperties.getAudioProperites and PhoneAndAccount.getStatusAccount.
         */
        fun setCallOptions():String{
            return "GET /callOptions\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: GF8002137\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 213\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<callOptions>\n" +
                    "<anonymous>enabled</anonymous>\n" +
                    "<lettersToNumbers>enabled</lettersToNumbers>\n" +
                    "<autoAnswer>enabled</autoAnswer>\n" +
                    "<callWaiting>disabled</callWaiting>\n" +
                    "</callOptions>"
        }

        fun getCallOptions():String{
            // This declaration line writes UTF-8 in capitals and has no space before ?>, so it
            // counts 39 rather than 40. The total is 39 + 9 for <status> + 25 for the type line +
            // 9 for </status>, giving 82.
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: 86f57847379643b7a64a887d51f47103\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 82\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<status>\n" +
                    "<type>callOptions</type>\n" +
                    "</status>"
        }
    }
    object AudioDevice{

        /**
         * The path is /selectAudioDevices. The body lists one device name and id twice, once as
         * output and once as input, both with role headset. So 277 is 40 + 10 + 109 + 108 + 10,
         * with the input block one character shorter.
         */
        fun setAudioProperties():String{
            return "GET /selectAudioDevices\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 277\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<devices>\n" +
                    "<device>\n" +
                    "<name>Plantronics C710</name>\n" +
                    "<id>283841905</id>\n" +
                    "<type>output</type>\n" +
                    "<role>headset</role>\n" +
                    "</device>\n" +
                    "<device>\n" +
                    "<name>Plantronics C710</name>\n" +
                    "<id>283841905</id>\n" +
                    "<type>input</type>\n" +
                    "<role>headset</role>\n" +
                    "</device>\n" +
                    "</devices>"
        }

        /**
         * Status bodies with the spaced utf-8 declaration spend 72 characters on fixed parts, so
         * Content-Length is 72 plus the length of the type value: 72 + 12 for audioDevices gives
         * 84.
         */
        fun getAudioDevices():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 84\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>audioDevices</type>\n" +
                    "</status>"
        }

    }
    /**
     * Header lines in this object have no space after the colon, and both declarations omit the
     * space before ?>, so their text differs from the matching lines elsewhere in this file.
     */
    object AudioProperties{
        /**
         * Shares its name with AudioDevice.setAudioProperties, so callers must name the object.
         * The two volume elements differ only by their type attribute: speaker at 100 and
         * microphone at 2. The total of 232 counts 39 for the unspaced declaration and 36 and 37
         * for those two lines.
         */
        fun setAudioProperties():String{
            return "GET /audioProperties\n" +
                    "User-Agent:MyApplication\n" +
                    "Content-Type:application/xml\n" +
                    "Content-Length:232\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<audioProperties>\n" +
                    "<mute>enabled</mute>\n" +
                    "<speakerMute>disabled</speakerMute>\n" +
                    "<speaker>enabled</speaker>\n" +
                    "<volume type=\"speaker\">100</volume>\n" +
                    "<volume type=\"microphone\">2</volume>\n" +
                    "</audioProperties>"
        }

        /**
         * 86 is 39 + 9 + 29 for the audioProperties type line + 9. The unspaced declaration keeps
         * it one below the 72-plus rule that holds for the spaced form.
         */
        fun getAudioProperites():String{
            return "GET /status\n" +
                    "User-Agent:MyApplication\n" +
                    "Transaction-ID:GF8002137\n" +
                    "Content-Type:application/xml\n" +
                    "Content-Length:86\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<status>\n" +
                    "<type>audioProperties</type>\n" +
                    "</status>"
        }
    }
    object ScreenShare{
        /**
         * Each invitee wraps one address whose type attribute is set per entry, xmpp for the first
         * and simple for the second. 208 is 40 + 11 + the two invitee blocks of 72 and 74, which
         * differ by their attribute lengths, + 11 for </invitees>.
         */
        fun startScreenShare():String{
            return "GET /startScreenShare\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 208\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<invitees>\n" +
                    "<invitee>\n" +
                    "<address type=\"xmpp\">sam@company.example</address>\n" +
                    "</invitee>\n" +
                    "<invitee>\n" +
                    "<address type=\"simple\">pat@company.example</address>\n" +
                    "</invitee>\n" +
                    "</invitees>"
        }

        /**
         * 72 + 11 for screenShare gives 83.
         */
        fun getScreenShareInformation():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 83\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>screenShare</type>\n" +
                    "</status>"
        }
    }

    object VoiceMail{
        /**
         * The path is /checkVoiceMail with accountId 0. The root start line ends in a space before
         * its newline, and that space is counted: 146 = 40 + 18 + 25 + 46 + 17.
         */
        fun getVoiceMailItem():String{
            return "GET /checkVoiceMail\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: MI839837\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 146\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<checkVoiceMail> \n" +
                    "<accountId>0</accountId>\n" +
                    "<suppressMainWindow>true</suppressMainWindow>\n" +
                    "</checkVoiceMail>"
        }

        /**
         * Same shape as getScreenShareInformation: 72 + 9 for voiceMail gives 81.
         */
        fun getVoiceMail():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: PI834137\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 81\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>voiceMail</type>\n" +
                    "</status>"
        }
    }

    /**
     * Both requests carry the same callId and the same Transaction-ID literal, so their
     * Transaction-ID values cannot tell them apart. Each child line starts with one space, which
     * the lengths count.
     */
    object CallRecording{
        /**
         * 131 = 40 + 20 for the start tag + 51 for the indented callId line + 20 for the end tag.
         */
        fun stopCallRecording():String{
            return "GET /stopCallRecording\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: 1234567890\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 131\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<stopCallRecording>\n" +
                    " <callId>07efa3a1809e4ec08e46362e8916706d</callId>\n" +
                    "</stopCallRecording>"
        }

        /**
         * Each doubled backslash in the filename literal is a Kotlin escape, so the sent path
         * holds single backslashes and is 44 characters long, not the 49 written in the source.
         * With that, 237 = 40 + 21 + 51 + 67 + 37 + 21.
         */
        fun startCallRecording():String{
            return "GET /startCallRecording\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: 1234567890\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 237\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<startCallRecording>\n" +
                    " <callId>07efa3a1809e4ec08e46362e8916706d</callId>\n" +
                    " <filename>C:\\Users\\jdoe\\Documents\\MyRecordings\\thename</filename>\n" +
                    " <suppressPopup>true</suppressPopup>\n" +
                    "</startCallRecording>"
        }
    }
    /**
     * Both functions are status requests that differ only in the type value and Transaction-ID.
     * The lengths 86 and 89 follow the 72-plus rule for systemSettings and systemInformation.
     */
    object System{
        fun systemSettings():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: BS398809\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 86\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>systemSettings</type>\n" +
                    "</status>"
        }

        fun systemInformation():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: 1000\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 89\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>systemInformation</type>\n" +
                    "</status>"
        }
    }

    /**
     * getMissedCall and getHistoryItem carry the same Transaction-ID literal.
     */
    object CallHistory{
        /**
         * Adds count 10 and entryType all after the type element, so 128 = 72 + 11 for callHistory
         * + 18 + 27 for those two lines.
         */
        fun getHistoryCount():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: CW839937\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 128\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>callHistory</type>\n" +
                    "<count>10</count>\n" +
                    "<entryType>all</entryType>\n" +
                    "</status>"
        }

        /**
         * Uses the /showHistory path with a filter root holding type missed and an 11-character
         * text value. The type line has a space before its newline, so 104 = 40 + 9 + 21 + 25 + 9.
         */
        fun getHistory():String{
            return "GET /showHistory\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: FE881337\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 104\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<filter>\n" +
                    "<type>missed</type> \n" +
                    "<text>Alex Morgan</text>\n" +
                    "</filter>"
        }

        fun getMissedCall():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: CC8322937\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 82\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>missedCall</type>\n" +
                    "</status>"
        }

        /**
         * Child lines are indented with three spaces, which count toward 135 = 40 + 9 + 32 + 45 +
         * 9; the id is a fixed 32-character literal.
         */
        fun getHistoryItem():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: CC8322937\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 135\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "   <type>callHistoryItem</type>\n" +
                    "   <id>06edd3abe5504ac48eb896cb4b5f4f21</id>\n" +
                    "</status>"
        }
    }

    object ContactAndPresence{
        /**
         * 72 + 8 for presence gives 80, and getSupportedPresence gets 89 the same way.
         */
        fun getPresence():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 80\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>presence</type>\n" +
                    "</status>"
        }

        /**
         * presenceStatus carries away and presenceText carries lunch: 135 = 40 + 11 + 38 + 35 +
         * 11.
         */
        fun setPresence():String{
            return "GET /setPresence\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 135\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<presence>\n" +
                    "<presenceStatus>away</presenceStatus>\n" +
                    "<presenceText>lunch</presenceText>\n" +
                    "</presence>"
        }

        fun getSupportedPresence():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 89\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>supportedPresence</type>\n" +
                    "</status>"
        }

        /**
         * Adds an 18-character email element after the type, so 113 = 72 + 7 for contact + 34 for
         * the email line.
         */
        fun getContact():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: EO58B\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 113\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>contact</type>\n" +
                    "<email>qwerty@example.com</email>\n" +
                    "</status>"
        }
    }

    object Chat{
        /**
         * The xmpp type sits as an attribute on the im root rather than in a child element: 99 =
         * 40 + 17 + 37 + 5.
         */
        fun startChat():String{
            return "GET /im\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: 4VEZ322\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 99\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<im type=\"xmpp\">\n" +
                    "<address>alex@voip.example</address>\n" +
                    "</im>"
        }
    }

    object PhoneAndAccount{
        /**
         * Narrows the account query with accountType sip: 110 = 72 + 7 for account + 31.
         */
        fun getStatusAccount():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: GF8002137\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 110\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>account</type>\n" +
                    "<accountType>sip</accountType>\n" +
                    "</status>"
        }

        /**
         * The returned text ends after </status> with a newline and eight spaces, and
         * Content-Length counts them: 72 + 5 for phone gives 77, plus 9 makes 86.
         */
        fun getStatusPhone():String{
            return "GET /status\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: GF832137\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 86\n" +
                    "\n" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<status>\n" +
                    "<type>phone</type>\n" +
                    "</status>\n" +
                    "        "
        }

        /**
         * The header declares a zero-length body, and the text ends right after it with a newline
         * and eight spaces, with no blank separator line and no XML.
         */
        fun bringToFront():String{
            return "GET /bringToFront\n" +
                    "User-Agent: MyApplication\n" +
                    "Transaction-ID: AE26f998027\n" +
                    "Content-Type: application/xml\n" +
                    "Content-Length: 0\n" +
                    "        "
        }
    }
}
