/*
 * Serves as the process-wide application object: it owns the catalogue repository and
 * recommendations helper, each built lazily and then shared, and gives Coil one image loader for
 * artwork.
 */
package com.garnoza.shervintv

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.garnoza.shervintv.data.CatalogueRepository
import com.garnoza.shervintv.data.defaultHttpClient
import com.garnoza.shervintv.recommendations.FireTvRecommendations

class GarnozaApplication : Application(), ImageLoaderFactory {
    /**
     * Lazy delegation defers construction to the first read; the default lazy mode is
     * synchronized, so concurrent callers share one instance.
     */
    val repository: CatalogueRepository by lazy { CatalogueRepository(this) }
    val recommendations: FireTvRecommendations by lazy { FireTvRecommendations(this) }

    override fun onCreate() {
        super.onCreate()
        // Cancel a previously scheduled background job, if any.
        getSystemService(JobScheduler::class.java)!!.cancel(42004)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { defaultHttpClient() }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.08)
                    .build()
            }
            .diskCache {
                // Disk cache lives in cacheDir/artwork, capped at 80 × 1024 × 1024 = 83,886,080
                // bytes; the system may clear cacheDir under storage pressure.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("artwork"))
                    .maxSizeBytes(80L * 1024L * 1024L)
                    .build()
            }
            .crossfade(180)
            .build()
}
