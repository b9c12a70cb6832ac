/*
 * Room converters store ContentType by name; an unknown stored name makes valueOf throw.
 */
package com.garnoza.shervintv.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun type(value: String) = ContentType.valueOf(value)
    @TypeConverter
    fun type(value: ContentType) = value.name
}
