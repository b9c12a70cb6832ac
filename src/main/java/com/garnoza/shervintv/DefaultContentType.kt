package com.garnoza.shervintv

// Default content type of a lazy list item: always null.
object DefaultContentType : (Any?) -> (Void?) {
    /**
     * Void has no instances, so null is the only possible result.
     */
    override fun invoke(value: Any?): Void? = null
}
