/*
 * Sorts seasons by their number in ascending order.
 */
package com.garnoza.shervintv.data

internal class SeasonNumberComparator : Comparator<Season> {
    override fun compare(left: Season, right: Season): Int = compareValues(left.number, right.number)
}
