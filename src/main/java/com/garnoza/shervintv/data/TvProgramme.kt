/*
 * Holds a programme title with its start and stop times as Long values.
 */
package com.garnoza.shervintv.data

data class TvProgramme(
    val title: String,
    val start: Long,
    val stop: Long
)
