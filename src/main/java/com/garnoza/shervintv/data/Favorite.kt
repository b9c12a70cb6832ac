package com.garnoza.shervintv.data

/**
 * addedAt is epoch milliseconds taken at construction. copy() keeps it, and it takes part in
 * equals.
 */
data class Favorite(
    val contentId: String,
    val addedAt: Long = System.currentTimeMillis()
)
