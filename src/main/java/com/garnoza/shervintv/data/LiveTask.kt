package com.garnoza.shervintv.data

/** The live half of a refresh pair. */
internal suspend fun liveTask(repository: CatalogueRepository, live: LiveProvider): Int =
    repository.refreshLive(live)
