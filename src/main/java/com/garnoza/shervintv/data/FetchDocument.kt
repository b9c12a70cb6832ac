/*
 * Performs a blocking GET on the IO dispatcher and parses the HTML reply into a Jsoup document.
 */
package com.garnoza.shervintv.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

internal suspend fun FarsiPlexProvider.fetchDocument(url: String): Document = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.1")
        .header("Accept-Language", "fa,en;q=0.8")
        .build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("FarsiPlex HTTP ${response.code}")
        // The final URL after redirects is the base URI, so relative links resolve; a missing body
        // parses as an empty document.
        Jsoup.parse(response.body?.string().orEmpty(), response.request.url.toString())
    }
}
