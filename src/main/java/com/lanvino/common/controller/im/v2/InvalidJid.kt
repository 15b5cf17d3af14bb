package com.lanvino.common.controller.im.v2

/**
 * Stands for a room or participant whose address is not known yet.
 */
class InvalidJid : Jid("")
