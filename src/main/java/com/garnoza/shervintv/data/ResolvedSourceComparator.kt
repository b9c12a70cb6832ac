package com.garnoza.shervintv.data

// Orders sources by the number in their label, highest first.
internal class ResolvedSourceComparator : Comparator<Pair<*, String?>> {
    override fun compare(left: Pair<*, String?>, right: Pair<*, String?>): Int =
        compareValues(numberIn(right.second), numberIn(left.second))
}

/**
 * All digits in the label are joined, so "1080p" gives 1080. No digits, or a number too large for
 * Int, gives 0.
 */
private fun numberIn(value: String?): Int =
    value?.filter { it.isDigit() }?.toIntOrNull() ?: 0
