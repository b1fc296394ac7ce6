package com.sl.whale.discover.model

import com.sl.whale.discover.repository.resp.BannerResp

/**
 * The banner row at the top of the discover page.
 */
class WhaleBannerModel(val bannerList: List<BannerResp>)
