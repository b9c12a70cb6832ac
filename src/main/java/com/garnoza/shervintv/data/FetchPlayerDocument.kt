/*
 * Fetches a player page with a Referer header on the IO dispatcher and parses it with Jsoup.
 */
package com.garnoza.shervintv.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

internal suspend fun FarsiPlexProvider.fetchPlayerDocument(url: String, referer: String): Document =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("Referer", referer.ifBlank { FarsiPlexProvider.BASE })
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.11")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("FarsiPlex player HTTP ${response.code}")
            Jsoup.parse(response.body?.string().orEmpty(), response.request.url.toString())
        }
    }
