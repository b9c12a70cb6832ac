package com.garnoza.shervintv.data

class Converters {
    /**
     * valueOf throws IllegalArgumentException for any string that is not an exact constant name.
     */
    fun type(value: String) = ContentType.valueOf(value)
    fun type(value: ContentType) = value.name
}
