package com.sl.whale.uploader

/**
 * The kinds of file the backend stores; the kind travels with each upload.
 */
object WhaleUploadType {
    @JvmStatic
    fun vocalType() = "vocal"
}
