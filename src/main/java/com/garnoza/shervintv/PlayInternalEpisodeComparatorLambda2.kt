/*
 * Comparator that sorts episodes by their number, lowest first, through compareValues.
 */
package com.garnoza.shervintv

import com.garnoza.shervintv.data.Episode

class PlayInternalEpisodeComparatorLambda2 : Comparator<Episode> {
    override fun compare(first: Episode, second: Episode): Int = compareValues(first.number, second.number)
}
