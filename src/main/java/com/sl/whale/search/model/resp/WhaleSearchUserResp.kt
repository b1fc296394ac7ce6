package com.sl.whale.search.model.resp

import com.sl.whale.user.model.UserHomePO

/**
 * A user found by a search.
 */
class WhaleSearchUserResp : UserHomePO()
