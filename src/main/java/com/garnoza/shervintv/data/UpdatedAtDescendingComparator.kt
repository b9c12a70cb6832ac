/*
 * Sorts content items by updatedAt, newest first, by swapping the arguments.
 */
package com.garnoza.shervintv.data

internal class UpdatedAtDescendingComparator : Comparator<ContentItem> {
    override fun compare(left: ContentItem, right: ContentItem): Int = compareValues(right.updatedAt, left.updatedAt)
}
