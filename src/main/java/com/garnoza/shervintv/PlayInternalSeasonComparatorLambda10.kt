/*
 * Comparator that sorts seasons by their number, lowest first, through compareValues.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.Season

class PlayInternalSeasonComparatorLambda10 : Comparator<Season> {
    override fun compare(first: Season, second: Season): Int = compareValues(first.number, second.number)
}
