/*
 * Plain value for one episode, tied to its item by contentId.
 */
package com.garnoza.shervintv.data

data class Episode(
    val id: String, val contentId: String, val season: Int, val number: Int,
    val title: String, val pageUrl: String, val artworkUrl: String? = null,
)
