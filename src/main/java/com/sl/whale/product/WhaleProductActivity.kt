package com.sl.whale.product

/**
 * 作品详情页 (expectopatronum://videoDetailPage): here only the keys of its params that a topic's
 * works and the search tabs pass when they open it.
 */
class WhaleProductActivity {

    object Extras {
        @JvmStatic fun keyWorkId() = "article_id"
        @JvmStatic fun keyType() = "type"
        @JvmStatic fun keyTopicId() = "topic_id"
        @JvmStatic fun idKey() = "article_id"
        @JvmStatic fun keySource() = "type"
        @JvmStatic fun sourceKey() = "type"
        @JvmStatic fun positionKey() = "position"
        @JvmStatic fun keyStatus() = "status"

        @JvmStatic fun typeTopic() = "topic"
        @JvmStatic fun sourceSearch() = "search"
        @JvmStatic fun searchSource() = "search"
        @JvmStatic fun searchAllSource() = "search_all"
    }
}
