/*
 * Names the two live sources. It maps an item or a stored id back to one of them, and any
 * unrecognized id falls back to PARSA.
 */
package com.garnoza.shervintv.data

enum class LiveProvider(val id: String, val label: String) {
    PARSA("parsa", "Live Server (P)"),
    IPTV_ORG("iptvorg", "Live Server (I)");

    companion object {
        fun of(item: ContentItem): LiveProvider =
            if (item.providerId == IPTV_ORG.id) IPTV_ORG else PARSA

        fun fromId(id: String?): LiveProvider = entries.firstOrNull { it.id == id } ?: PARSA
    }
}
