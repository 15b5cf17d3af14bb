@file:JvmName("IndexLettersAZKt")

package com.lanvino.common.customelements

internal const val TAG = "IndexLettersView"

fun <T> List<T>.calcClusters(selector: (T) -> String) = this.asSequence().calcClusters(selector)

/**
 * Indexes are taken before distinctBy, so each letter keeps its first item's position. For
 * example, Ann, Bob, Bea gives A at 0 and B at 1. An empty string throws from substring.
 */
fun <T> Sequence<T>.calcClusters(selector: (T) -> String) =
        this.map { selector(it).substring(0, 1) }    // First letter only
        .mapIndexed { i, s -> IndexLettersAZ.Cluster(s, i) }            // Convert to cluster
        .distinctBy { it.letter }                                 // Remove duplicates
        .toList()                                                 // List has index based lookup
