package com.sl.whale.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.product.ui.WhaleProductFragment
import com.selvanix.music.uibase.framework.UiModelActionBarHelper

/**
 * 作品详情页：WhaleProductFragment 带着启动参数（见 Extras）
 */
class WhaleProductActivity : WhaleUiActivity() {

    override fun initUiModel(): Int = UiModelActionBarHelper.UI_MODEL_NONE

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(this).apply { id = R.id.whale_product_container }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        addFragment(R.id.whale_product_container, WhaleProductFragment().apply { arguments = this@WhaleProductActivity.params.bundle })
    }

    /**
     * The keys and values of the screen's params. Callers open the screen through
     * expectopatronum://videoDetailPage, whose command keeps the work (article_id), the comment,
     * the type and the topic id: so each key a caller names is one of those, and each kind of
     * caller (topic, search, message) is a type.
     */
    object Extras {
        @JvmStatic fun productKey() = "article_id"
        @JvmStatic fun keyWorkId() = "article_id"
        @JvmStatic fun idKey() = "article_id"
        @JvmStatic fun commentIdKey() = "comment_id"
        @JvmStatic fun jumpCommentIdKey() = "comment_id"
        @JvmStatic fun typeKey() = "type"
        @JvmStatic fun keyType() = "type"
        @JvmStatic fun sourceKey() = "type"
        @JvmStatic fun keySource() = "type"
        @JvmStatic fun keyFrom() = "type"
        @JvmStatic fun articleTypeKey() = "type"
        @JvmStatic fun dynamicTypeKey() = "topic_id"
        @JvmStatic fun keyTopicId() = "topic_id"
        @JvmStatic fun positionKey() = "position"
        @JvmStatic fun keyStatus() = "status"
        @JvmStatic fun whaleIdKey() = "whale_id"

        @JvmStatic fun pvType() = "pv"
        @JvmStatic fun pictureType() = "picture"
        @JvmStatic fun videoType() = "video"
        @JvmStatic fun articleType() = "article"
        @JvmStatic fun typeTopic() = "topic"
        @JvmStatic fun discoverTopicType() = "topic"
        @JvmStatic fun topicPageType() = "topic_page"
        @JvmStatic fun sourceSearch() = "search"
        @JvmStatic fun searchSource() = "search"
        @JvmStatic fun searchResultType() = "search"
        @JvmStatic fun searchAllSource() = "search_all"
        @JvmStatic fun worksResultType() = "search_all"
        @JvmStatic fun fromMessage() = "message"
        @JvmStatic fun messageType() = "message"
        @JvmStatic fun messageType2() = "message2"
        @JvmStatic fun noticePageType() = "notice"
        // a comment message keeps its comment id through the command only with a plain article type
        @JvmStatic fun fromComment() = articleType()
        @JvmStatic fun commentPageType() = articleType()
        @JvmStatic fun worksPageType() = "works"
        @JvmStatic fun likePageType() = "like"
    }
}
