package com.sl.whale.uploader

import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import java.io.File
import java.io.Serializable

typealias UploadHelper = WhaleUploader

/**
 * Uploads a local file to the backend's file store. The callback hears the progress as the body is
 * sent, then the stored file's id, all on the main thread; the request is dropped with the given
 * view model.
 */
class WhaleUploader {

    companion object {
        /** The id of the last file stored of each type, for the request that names it. */
        val lastUploaded = HashMap<String, String>()
    }

    interface ApiUploadService {
        @POST("/v2/Upload/File")
        fun upload(@Query("type") type: String, @Query("name") name: String, @Body body: RequestBody): Observable<BaseResp<UploadResp>>
    }

    class UploadResp(val id: String = "", val url: String = "")

    /** isPublic: whether the work may be listed; the store keeps every file alike. */
    fun upload(callback: KtxCallback?, type: String, filePath: String,
               uploadCallback: WhaleUploadManager.WhaleUploadCallback, isPublic: Boolean) {
        val file = File(filePath)
        if (!file.isFile) {
            uploadCallback.onFailed(WhaleUploadManager.UploadFailType("file not found: $filePath"))
            return
        }
        val body = ProgressBody(file, uploadCallback)
        val request = ApiClient.getInstance().create(ApiUploadService::class.java)
                .upload(type, file.name, body)
        RxApi.execute(callback, request, object : ApiSubscriber<BaseResp<UploadResp>>() {
            override fun success(resp: BaseResp<UploadResp>?) {
                val id = resp?.result?.id
                if (resp?.status == "0" && !id.isNullOrEmpty()) {
                    lastUploaded[type] = id!!
                    uploadCallback.onProgress(1f)
                    uploadCallback.onComplete(id as Serializable)
                } else {
                    uploadCallback.onFailed(WhaleUploadManager.UploadFailType(resp?.msg ?: "upload failed"))
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                uploadCallback.onFailed(WhaleUploadManager.UploadFailType(e.message ?: e.toString()))
            }
        })
    }

    /**
     * The file as the request body; each chunk written reports the part sent so far (below 1, which
     * only the answer reports).
     */
    private class ProgressBody(private val file: File, private val callback: WhaleUploadManager.WhaleUploadCallback) : RequestBody() {
        override fun contentType(): MediaType? = MediaType.parse("application/octet-stream")

        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            Okio.source(file).use { source ->
                val buffer = okio.Buffer()
                var sent = 0L
                while (true) {
                    val read = source.read(buffer, 8192)
                    if (read < 0) break
                    sink.write(buffer, read)
                    sent += read
                    val fraction = sent.toFloat() / contentLength() * 0.99f
                    com.selvanix.music.util.MainHandler.handler.post { callback.onProgress(fraction) }
                }
            }
        }
    }
}
