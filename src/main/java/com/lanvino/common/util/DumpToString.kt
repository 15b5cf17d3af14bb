package com.lanvino.common.util

import java.lang.reflect.Modifier

/**
 * A readable line with the object's class and the values of its fields, for logging data
 * objects that have no useful toString.
 */
fun Any?.dumpToString(): String {
    if (this == null) return "null"
    if (this is CharSequence || this is Number || this is Boolean || this is Enum<*>) return toString()
    if (this is Iterable<*>) return dumpToString(this)
    val fields = generateSequence<Class<*>>(javaClass) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .joinToString(", ") { field ->
                val value = try {
                    field.isAccessible = true
                    field.get(this)
                } catch (e: Exception) {
                    "?"
                }
                "${field.name}=$value"
            }
    return "${javaClass.simpleName}{$fields}"
}

/**
 * Each item dumped, in a bracketed list.
 */
fun dumpToString(items: Iterable<*>?): String =
        items?.joinToString(", ", "[", "]") { it.dumpToString() } ?: "null"
