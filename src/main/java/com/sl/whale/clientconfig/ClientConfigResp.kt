package com.sl.whale.clientconfig

import java.io.Serializable

/**
 * The server's settings for this client.
 */
class ClientConfigResp : Serializable {
    var androidAdaptInfo: AndroidAdaptInfo? = null

    /** Device adaptations: the audio capture mode (a RecordingImplType value) for this model. */
    class AndroidAdaptInfo : Serializable {
        var audioCaptureMode: Int? = null
    }
}
