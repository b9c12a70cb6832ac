/*
 * Sorts episodes by their number in ascending order.
 */
package com.garnoza.shervintv.data

internal class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(left: Episode, right: Episode): Int = compareValues(left.number, right.number)
}
