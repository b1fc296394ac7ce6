package com.sl.whale.ktv.data.resp

import java.io.Serializable

/**
 * Whether a song's vocal can be repaired: 1 when it can and when a model for it exists.
 */
class WhaleCanRepairResp : Serializable {
    var can_repair: Int = 0
    var has_model: Int = 0
}
