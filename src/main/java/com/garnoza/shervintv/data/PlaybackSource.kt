/*
 * One playable stream: its URL, stream type, request headers and an optional label.
 */
package com.garnoza.shervintv.data

data class PlaybackSource(
    val url: String,
    val type: StreamType,
    val headers: Map<String, String> = emptyMap(),
    val label: String? = null,
)
