package com.sl.whale.uploader

import java.io.Serializable

/**
 * What an upload tells its caller: progress as a fraction, the uploaded file's id, or why it failed.
 */
object WhaleUploadManager {

    interface WhaleUploadCallback {
        fun onComplete(resp: Serializable?)

        fun onProgress(progress: Float)

        fun onFailed(failType: UploadFailType?)
    }

    class UploadFailType(val reason: String)
}
