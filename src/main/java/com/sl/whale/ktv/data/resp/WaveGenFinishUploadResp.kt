package com.sl.whale.ktv.data.resp

import java.io.Serializable

/**
 * The id the backend gives an uploaded pure vocal.
 */
class WaveGenFinishUploadResp : Serializable {
    var wav_id: String = ""
}
