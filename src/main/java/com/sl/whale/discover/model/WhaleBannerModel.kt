package com.sl.whale.discover.model

import com.sl.whale.discover.repository.resp.BannerResp
import com.selvanix.music.uikit.LegoBean
import com.sl.whale.discover.viewholder.WhaleBannerViewHolder

/**
 * The banner row at the top of the discover page.
 */
@LegoBean(vhClass = WhaleBannerViewHolder::class)
class WhaleBannerModel(val bannerList: List<BannerResp>)
