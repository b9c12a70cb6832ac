/*
 * Lists the on-demand servers, each with a stable string id, a display label and the content types
 * it serves. fromId maps a stored id back to an entry.
 */
package com.garnoza.shervintv.data

enum class OnDemandProvider(
    val id: String,
    val label: String,
    val supportedTypes: Set<ContentType>,
) {
    NAMAKADE(
        id = "namakade",
        label = "Server (N)",
        supportedTypes = setOf(ContentType.MOVIE, ContentType.SERIES, ContentType.SHOW),
    ),

    /**
     * Unlike NAMAKADE, this server does not list SHOW among its supported types.
     */
    FARSIPLEX(
        id = "farsiplex",
        label = "Server (F)",
        supportedTypes = setOf(ContentType.MOVIE, ContentType.SERIES),
    );

    companion object {
        /** Unknown or missing ids fall back to [NAMAKADE]. */
        fun fromId(value: String?): OnDemandProvider {
            return entries.firstOrNull { provider -> provider.id == value } ?: NAMAKADE
        }
    }
}
