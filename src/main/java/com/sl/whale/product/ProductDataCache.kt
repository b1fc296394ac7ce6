package com.sl.whale.product

/**
 * The list a caller shows before it opens the work detail (a topic's works, search results), kept
 * under a key (the topic id, "" for search) so that the detail pages through the same works.
 */
class ProductDataCache {
    companion object {
        private val cache = HashMap<String, List<Any>>()

        fun putDataList(id: String, list: List<Any>) {
            cache[id] = ArrayList(list)
        }

        fun setSeries(id: String, list: List<Any>) = putDataList(id, list)

        fun put(id: String, list: List<Any>) = putDataList(id, list)

        fun get(id: String): List<Any>? = cache[id]
    }
}
