/*
 * Parses XMLTV guide data into per-channel programme lists and builds a now/next summary from one
 * such list. parse skips any programme that has no channel or title, or whose times do not parse.
 * It then groups the rest by channel, sorted by start time, and that sorted output is what nowNext
 * expects.
 */
package com.garnoza.shervintv.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

object TvGuideParser {
    /** Groups XMLTV programmes by channel, keeping those within the next 24 hours, at most 12 per channel. */
    fun parse(xml: String, now: Long): Map<String, List<TvProgramme>> {
        // Non-lenient parsing makes malformed timestamps throw, and runCatching turns that into a
        // skipped programme.
        val formatter = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { isLenient = false }
        val programmes = Jsoup.parse(xml, "", Parser.xmlParser()).select("programme")
        return programmes.mapNotNull { element ->
            runCatching {
                val channelId = element.attr("channel").takeIf(String::isNotBlank) ?: return@runCatching null
                val title = element.selectFirst("title")?.text()?.takeIf(String::isNotBlank) ?: return@runCatching null
                val start = formatter.parse(element.attr("start"))!!.time
                val stop = formatter.parse(element.attr("stop"))!!.time
                // With now = 0, a programme from 0 to 3_600_000 is kept. One starting at
                // 86_400_001 is dropped, as is one already ended or one whose stop is not after
                // its start.
                if (stop > now && start <= now + 86_400_000L && stop > start) channelId to TvProgramme(title, start, stop) else null
            }.getOrNull()
        }
            .groupBy(Pair<String, TvProgramme>::first, Pair<String, TvProgramme>::second)
            .mapValues { (_, values) -> values.sortedBy(TvProgramme::start).take(12) }
    }

    fun nowNext(items: List<TvProgramme>, now: Long): String? {
        // Relies on items being sorted by start, so firstOrNull finds the earliest matching
        // programme.
        val current = items.firstOrNull { it.start <= now && it.stop > now }
        val next = items.firstOrNull { it.start > now }
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Gives null rather than an empty string when there is neither a current nor an upcoming
        // programme.
        return listOfNotNull(
            current?.let { "Now: ${it.title}" },
            next?.let { "Next ${timeFormatter.format(Date(it.start))}: ${it.title}" },
        ).takeIf(List<String>::isNotEmpty)?.joinToString("\n")
    }
}
