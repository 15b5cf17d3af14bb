/*
 * Holds one channel's error: the channel, a numeric code and an optional description. Two
 * instances are equal when all three match.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

class RegistrationChannelError(private val channel: ERegistrationChannel,
                               private val code: Int,
                               private val description: String?) : IRegistrationChannelError {

    override fun getChannel(): ERegistrationChannel = channel

    override fun getCode(): Int = code

    override fun getDescription(): String? = description

    override fun equals(other: Any?): Boolean =
            other is RegistrationChannelError && other.channel == channel && other.code == code && other.description == description

    /**
     * Combines channel, code and description with the usual 31 multiplier; a null description adds
     * 0, so two errors that differ only by both lacking a description hash alike, as equals
     * requires.
     */
    override fun hashCode(): Int = (channel.hashCode() * 31 + code) * 31 + (description?.hashCode() ?: 0)

    /**
     * Reads like "Sip error 408: Internal timeout, register is taking too long", or ends in "null"
     * when there is no description.
     */
    override fun toString(): String = "$channel error $code: $description"
}
