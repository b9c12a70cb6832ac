/*
 * Turns raw catalogue data into display-ready Persian text and lists. Genre strings are split by
 * genreParts, mapped through categoryKey to canonical keys and then to Persian labels through
 * categoryNames. filterCatalogue and genres depend on every path producing the same label, so
 * matching works on labels rather than raw genre text. Watch records are joined to items by id to
 * build the resume list.
 */
package com.garnoza.shervintv.ui

import com.garnoza.shervintv.data.ContentItem
import com.garnoza.shervintv.data.ContentType
import com.garnoza.shervintv.data.WatchRecord

/**
 * Swaps each ASCII digit (codes 48..57) for the Persian digit at the same index and keeps other
 * characters, so 12 becomes "۱۲".
 */
fun faNumber(value: Any): String = value.toString().map { char ->
    if (char.code in 48..57) "۰۱۲۳۴۵۶۷۸۹"[char.code - 48] else char
}.joinToString("")

/**
 * Unifies Arabic yeh and kaf variants with their Persian forms, turns zero-width non-joiners into
 * spaces, strips diacritics and collapses whitespace, so a genre written with a non-joiner yields
 * the spaced form that categoryKey matches.
 */
fun normalizeSearch(value: String): String {
    return value
        .lowercase()
        .replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک').replace('\u200C', ' ')
        .replace(Regex("[\\u064B-\\u065F\\u0670]"), "")
        .replace(Regex("\\s+"), " ").trim()
}

/**
 * Both functions would compile to a static normalizeSearch(String), so the extension needs its own
 * JVM name.
 */
@JvmName("normalizedSearch")
fun String.normalizeSearch(): String = normalizeSearch(this)

/**
 * Keys must be lowercase, normalized text, because lookups go through categoryKey; "sci-fi" keeps
 * its hyphen because normalization does not remove it.
 */
private val categoryNames = mapOf(
    "all" to "همه", "persian" to "فارسی", "foreign" to "خارجی", "turkish" to "ترکی", "cartoon" to "انیمیشن", "comedy" to "کمدی", "drama" to "درام", "action" to "اکشن", "thriller" to "هیجان‌انگیز", "horror" to "ترسناک", "romance" to "عاشقانه", "melodrama" to "ملودرام", "fantasy" to "فانتزی", "history" to "تاریخی", "music" to "موسیقی", "musical" to "موزیکال", "sport" to "ورزش", "news" to "خبر", "social" to "اجتماعی", "documentary" to "مستند", "interview" to "گفت‌وگو", "reality" to "رئالیتی‌شو", "animation" to "انیمیشن", "sci-fi" to "علمی‌تخیلی", "war" to "جنگی", "family" to "خانوادگی", "crime" to "جنایی", "biography" to "زندگی‌نامه", "theater" to "تئاتر", "arabic" to "عربی", "international" to "بین‌المللی", "spanish" to "اسپانیایی", "hindi" to "هندی", "deutsch" to "آلمانی", "irib" to "شبکه‌های ایران", "radio" to "رادیو", "documentry" to "مستند", "irib ostani" to "شبکه‌های استانی", "short" to "کوتاه", "other" to "سایر", "talk shows" to "گفت‌وگو", "health & beauty" to "سلامت و زیبایی", "game shows" to "مسابقه", "talent show" to "استعدادیابی", "cooking" to "آشپزی", "tv & cinema" to "سینما و تلویزیون", "western" to "وسترن", "mystery" to "معمایی", "adventure" to "ماجراجویی", "fashion" to "مد",
    "festival" to "جشنواره", "film va zendegi" to "فیلم و زندگی", "movie" to "فیلم", "movies" to "فیلم", "sports" to "ورزش", "afghan" to "افغانستان", "kurdish" to "کردی", "armenian" to "ارمنی", "israel" to "اسرائیل", "ukraine" to "اوکراینی"
)

// Maps misspelled or localized category names to their canonical keys.
private fun categoryKey(value: String): String {
    // Normalizing first lets the cases below ignore letter case and spacing.
    val normalized = normalizeSearch(value)
    return when (normalized) {
        "foregn", "cforeign" -> "foreign"
        "historic" -> "history"
        "film وزندگی" -> "film va zendegi"
        "زندگی نامه", "بیوگرافی" -> "biography"
        "تئاتر", "تیاتر" -> "theater"
        "تخیلی" -> "fantasy"
        "short film" -> "short"
        "ورزشی" -> "sport"
        "rality", "رئالیتی شو" -> "reality"
        "مهیج", "هیجان انگیز" -> "thriller"
        "فیلم وزندگی" -> "film va zendegi"
        else -> normalized
    }
}

/**
 * "Sci-Fi" is hidden as "SciFi" while splitting on hyphens and other separators, then restored, so
 * "Drama, Sci-Fi" gives ["Drama", "Sci-Fi"].
 */
private fun genreParts(value: String): List<String> = value
    .replace("Sci-Fi", "SciFi", ignoreCase = true)
    .split(Regex("[•,،|/\\-]+"))
    .map { it.trim().replace("SciFi", "Sci-Fi") }
    .filter { it.isNotBlank() }

/**
 * Each part becomes its Persian name, or its trimmed text if unknown, and parts are joined with "
 * · ".
 */
fun categoryLabel(value: String): String = genreParts(value)
    .joinToString(" · ") { part -> categoryNames[categoryKey(part)] ?: part.trim() }

/**
 * distinct removes labels shared by several keys, such as "cartoon" and "animation".
 */
fun genres(item: ContentItem): List<String> = genreParts(item.genre.orEmpty())
    .map(::categoryLabel).distinct()

fun continueWatching(items: List<ContentItem>, records: List<WatchRecord>): List<Pair<ContentItem, WatchRecord>> {
    val byId = items.filterNot { it.type == ContentType.LIVE }.associateBy { it.id }
    // The newest record per content id is kept before filtering, so a title whose latest record is
    // completed drops out even if older records are unfinished. Live items and records without a
    // matching item are dropped.
    return records.sortedByDescending { it.updatedAt }.distinctBy { it.contentId }
        .filter { !it.completed && it.positionMs > 0 }
        .mapNotNull { record -> byId[record.contentId]?.let { it to record } }
}

/**
 * Uses the first number in the rating, so "7.8/10" gives 7.8; a missing rating gives -1.0 and
 * sorts last.
 */
private fun ratingValue(item: ContentItem): Double =
    Regex("[0-9]+(?:\\.[0-9]+)?").find(item.rating.orEmpty())?.value?.toDoubleOrNull() ?: -1.0

fun filterCatalogue(
    items: List<ContentItem>,
    category: String,
    order: CatalogueOrder
): List<ContentItem> {
    // Only the exact string "All" skips filtering.
    val filtered = if (category == "All") {
        items
    } else {
        // The category goes through the same labelling as item genres, so "comedy" and "Comedy"
        // match the same items.
        val expected = categoryLabel(category)
        items.filter { expected in genres(it) }
    }
    return when (order) {
        CatalogueOrder.RECENT -> filtered.sortedByDescending { it.updatedAt }
        CatalogueOrder.TITLE -> filtered.sortedBy { normalizeSearch(it.originalTitle ?: it.title) }
        CatalogueOrder.RATING -> filtered.sortedByDescending(::ratingValue)
    }
}

/**
 * Only exact server names are relabelled; others pass through unchanged.
 */
fun serverLabel(value: String): String = when (value) {
    "Live Server (P)" -> "پارسا (P)"
    "Live Server (I)" -> "شبکه‌های جهانی (I)"
    "Server (N)" -> "نمکده (N)"
    "Server (F)" -> "فارسی‌پلکس (F)"
    else -> value
}
