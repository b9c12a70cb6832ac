/*
 * Result of parsing a live playlist: its merged channels plus an optional programme guide URL.
 */
package com.garnoza.shervintv.data

data class IptvPlaylist(
    val channels: List<IptvChannel>,
    val guideUrl: String?
)
