package com.lanvino.common.util

/**
 * A value that may be missing; lets a missing value travel through Rx, which refuses null.
 */
class Optional<out T> private constructor(private val mValue: T?) {

    val hasValue: Boolean
        get() = mValue != null

    /**
     * The value; throws when it is missing, so check [hasValue] first.
     */
    val value: T
        get() = mValue ?: throw NoSuchElementException("Optional has no value")

    /** The value, or null when it is missing. */
    fun asNullable(): T? = mValue

    override fun equals(other: Any?): Boolean = other is Optional<*> && other.mValue == mValue

    override fun hashCode(): Int = mValue?.hashCode() ?: 0

    override fun toString(): String = if (mValue == null) "Optional.missing" else "Optional[$mValue]"

    companion object {
        private val MISSING = Optional<Nothing>(null)

        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> = if (value == null) MISSING else Optional(value)

        @JvmStatic
        fun <T> missing(): Optional<T> = MISSING

        @JvmStatic
        fun <T> strict(value: T): Optional<T> {
            requireNotNull(value) { "Optional.strict needs a value" }
            return Optional(value)
        }
    }
}
