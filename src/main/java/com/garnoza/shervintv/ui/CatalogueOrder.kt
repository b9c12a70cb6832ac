/*
 * Defines the three catalogue sort orders, each with a display label.
 */
package com.garnoza.shervintv.ui

enum class CatalogueOrder(val label: String) {
    RECENT("تازه‌ترین‌ها"),
    TITLE("نام عنوان"),
    RATING("بالاترین امتیاز")
}
