/*
 * The four kinds of catalogue entry, which Converters stores by name.
 */
package com.garnoza.shervintv.data

enum class ContentType { MOVIE, SERIES, SHOW, LIVE }
