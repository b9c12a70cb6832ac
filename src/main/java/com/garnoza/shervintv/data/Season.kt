/*
 * A season number paired with the list of its episodes.
 */
package com.garnoza.shervintv.data

data class Season(
    val number: Int,
    val episodes: List<Episode>,
)
