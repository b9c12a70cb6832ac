/*
 * Requests playback data by posting a source id as a form to the site's play endpoint, then parses
 * the HTML reply.
 */
package com.garnoza.shervintv.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

internal suspend fun FarsiPlexProvider.postPlaybackDocument(sourceId: String, sourceUrl: String): Document =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${FarsiPlexProvider.BASE}/play/")
            .post(FormBody.Builder().add("id", sourceId).build())
            .header("Referer", sourceUrl)
            .header("Origin", FarsiPlexProvider.BASE)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 11; AFTMA08C15) GarnozaTV/1.1")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("FarsiPlex playback HTTP ${response.code}")
            Jsoup.parse(response.body?.string().orEmpty(), response.request.url.toString())
        }
    }
