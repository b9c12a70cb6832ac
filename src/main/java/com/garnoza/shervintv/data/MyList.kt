package com.garnoza.shervintv.data

/** The saved [ids] resolved against [items], ordered by their position
 *  in [ids]. */
internal fun myList(items: List<ContentItem>, ids: Set<String>): List<ContentItem> =
    items.filter { it.id in ids }.sortedBy { ids.indexOf(it.id) }
