/*
 * Media formats for a playback source; UNKNOWN covers URLs with no recognised extension.
 */
package com.garnoza.shervintv.data

enum class StreamType { HLS, DASH, MP4, UNKNOWN }
