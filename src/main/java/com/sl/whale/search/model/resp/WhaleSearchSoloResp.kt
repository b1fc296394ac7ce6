package com.sl.whale.search.model.resp

import com.sl.whale.work.model.resp.UserWorkResp

/**
 * A work found by a search.
 */
class WhaleSearchSoloResp : UserWorkResp()
