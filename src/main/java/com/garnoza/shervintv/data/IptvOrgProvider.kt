/*
 * Serves live TV channels from an M3U playlist that is fetched over HTTP and mirrored to a cache
 * file, and adds now/next guide text to channel details. load() keeps one parsed playlist in
 * memory under a mutex and rebuilds a pageUrl-to-channel map from it. catalogue always tries the
 * network first, while details and playback reuse the memory or cache copy. guideText downloads
 * the guide at most every 30 minutes under a second mutex, and readLimited caps the size of each
 * download.
 */
package com.garnoza.shervintv.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Live TV channels from the iptv-org M3U playlist, with an optional programme guide. */
class IptvOrgProvider(
    private val client: OkHttpClient,
    private val cacheDir: File,
    private val playlistUrl: String = PLAYLIST,
) : ContentProvider {
    private val cache = File(cacheDir, "catalogue.m3u")
    private val mutex = Mutex()
    private var playlist: IptvPlaylist? = null
    /**
     * Keyed by item.pageUrl and replaced on every load, so details and playback call load() before
     * reading it.
     */
    private var channels: Map<String, IptvChannel> = emptyMap()
    private val guideMutex = Mutex()
    /**
     * Starts at 0, so the first guide request always downloads.
     */
    private var guideCheckedAt = 0L
    private var programmes: Map<String, List<TvProgramme>> = emptyMap()

    override suspend fun catalogue(type: ContentType): List<ContentItem> {
        // force = true skips the memory and cache copies, so each catalogue call fetches unless
        // the fetch fails.
        if (type != ContentType.LIVE) return emptyList()
        return load(force = true).channels.map { it.item }
    }

    override suspend fun details(item: ContentItem): Pair<ContentItem, List<Season>> {
        val selected = load()
        // An item not in the playlist keeps its own fields as the base.
        val channel = channels[item.pageUrl]
        val base = channel?.item ?: item
        // Any guide failure gives a null description, which replaces the existing one in the copy.
        val guideNow = runCatching { guideText(selected.guideUrl, item.sourceContentId) }.getOrNull()
        val refreshed = base.copy(description = guideNow)
        return refreshed to emptyList()
    }

    override suspend fun playback(pageUrl: String): List<PlaybackSource> =
        load().let { channels[pageUrl]?.sources ?: emptyList() }

    private suspend fun guideText(url: String?, channelId: String): String? = withContext(Dispatchers.IO) {
        if (url == null) return@withContext null
        guideMutex.withLock {
            val now = System.currentTimeMillis()
            // Re-download the guide at most every 30 minutes
            if (now - guideCheckedAt > 30 * 60 * 1000) {
                guideCheckedAt = now
                runCatching {
                    val response = client.newBuilder()
                        .callTimeout(8, TimeUnit.SECONDS)
                        .build()
                        .newCall(Request.Builder().url(url).build())
                        .execute()
                    response.use {
                        if (!it.isSuccessful) throw IOException("Guide unavailable")
                        val body = it.body?.byteStream() ?: throw IOException("Guide empty")
                        // The query is cut off first, so "guide.xml.gz?x=1" is gunzipped.
                        val source = if (url.substringBefore('?').endsWith(".gz")) {
                            GZIPInputStream(body)
                        } else {
                            body
                        }
                        // 16L shl 20 = 16 MiB, counted after decompression.
                        val text = source.use { stream -> readLimited(stream, 16L shl 20) }
                        // Only a successful parse replaces the map, so a failure keeps the
                        // previous programmes.
                        programmes = TvGuideParser.parse(text, now)
                    }
                }
            }
            // Runs on every call against the current map, even when nothing was downloaded.
            TvGuideParser.nowNext(programmes[channelId].orEmpty(), now)
        }
    }

    private suspend fun load(force: Boolean = false): IptvPlaylist = withContext(Dispatchers.IO) {
        mutex.withLock {
            playlist?.takeIf { !force }?.let { return@withContext it }
            val cached = if (!force && cache.isFile) {
                // A cache file that can't be parsed is ignored, which leads to a fetch.
                runCatching { IptvPlaylistParser.parse(cache.readText()) }.getOrNull()
            } else null
            val selected = cached ?: try {
                fetch()
            } catch (error: Throwable) {
                // On fetch failure the memory copy is preferred, then the cache file. If neither
                // exists, the original error is rethrown.
                playlist ?: if (cache.isFile) IptvPlaylistParser.parse(cache.readText()) else throw error
            }
            playlist = selected
            channels = selected.channels.associateBy { it.item.pageUrl }
            selected
        }
    }

    private fun fetch(): IptvPlaylist {
        val response = client.newCall(Request.Builder().url(playlistUrl).build()).execute()
        response.use {
            if (!it.isSuccessful) throw IOException("Live server HTTP ${it.code}")
            val body = it.body?.byteStream() ?: throw IOException("Empty playlist")
            // 12L shl 20 = 12 MiB.
            val text = readLimited(body, 12L shl 20)
            return IptvPlaylistParser.parse(text).also { parsed ->
                if (parsed.channels.isEmpty()) throw IOException("No channels in live playlist")
                cacheDir.mkdirs()
                // The playlist is written to a temp file and then renamed. If the rename fails,
                // the file is copied over the cache instead.
                val next = File(cacheDir, "catalogue.tmp")
                next.writeText(text)
                if (!next.renameTo(cache)) {
                    next.copyTo(cache, overwrite = true)
                    next.delete()
                }
            }
        }
    }

    private fun readLimited(stream: InputStream, max: Long): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            total += read
            // The check comes before the write, so exactly max bytes pass and max + 1 fail.
            if (total > max) throw IOException("Live data exceeds supported size")
            output.write(buffer, 0, read)
        }
        return output.toString("UTF-8")
    }

    companion object {
        const val PLAYLIST = "https://iptv-org.github.io/iptv/index.category.m3u"
    }
}
