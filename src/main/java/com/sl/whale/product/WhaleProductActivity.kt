package com.sl.whale.product

/**
 * 作品详情页 (expectopatronum://videoDetailPage): here only the keys of its params that a topic's
 * works pass when they open it.
 */
class WhaleProductActivity {

    object Extras {
        @JvmStatic fun keyWorkId() = "article_id"
        @JvmStatic fun keyType() = "type"
        @JvmStatic fun keyTopicId() = "topic_id"

        @JvmStatic fun typeTopic() = "topic"
    }
}
