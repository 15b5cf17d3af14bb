package com.lanvino.common.customelements.internal.views.indexer

/**
 * The alphabetic sections of a sorted list of names: the distinct first letters, in order, and the
 * mapping between sections and list positions that a SectionIndexer gives.
 */
class Sections(names: List<String>) {

    private val letters: List<String> = names.map { it.take(1).uppercase() }

    val sections: Array<String> = letters.distinct().toTypedArray()

    private val firstPositions: IntArray = sections.map { letters.indexOf(it) }.toIntArray()

    fun getPositionForSection(sectionIndex: Int): Int =
        if (sections.isEmpty()) 0 else firstPositions[sectionIndex.coerceIn(0, sections.size - 1)]

    fun getSectionForPosition(position: Int): Int {
        if (letters.isEmpty()) return 0
        val letter = letters[position.coerceIn(0, letters.size - 1)]
        return sections.indexOf(letter).coerceAtLeast(0)
    }
}
