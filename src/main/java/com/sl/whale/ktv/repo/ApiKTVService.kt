package com.sl.whale.ktv.repo

import com.sl.whale.api.BaseResp
import com.sl.whale.ktv.data.resp.WaveGenFinishUploadResp
import com.sl.whale.ktv.data.resp.WhaleCanRepairResp
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiKTVService {

    @FormUrlEncoded
    @POST("/v2/Song/GetSongDetail")
    fun getSongDetail(@Field("song_id") songId: Long, @Field("bkg_id") bkgId: Long): Observable<BaseResp<KTVSongDetailResp>>

    @FormUrlEncoded
    @POST("/v2/Song/CanRepair")
    fun getCanRepair(@Field("song_id") songId: String): Observable<BaseResp<WhaleCanRepairResp>>

    /**
     * Registers an uploaded pure vocal (the upload's file id) of a song.
     */
    @FormUrlEncoded
    @POST("/v2/PureVoice/Upload")
    fun uploadPureVoice(@Field("file_id") fileId: String, @Field("song_id") songId: String,
                        @Field("earphone") earphone: Int, @Field("pure_voice_time") pureVoiceTime: Long,
                        @Field("begin_time") beginTime: Long, @Field("end_time") endTime: Long,
                        @Field("channel") channel: Int, @Field("platform") platform: Int,
                        @Field("version") version: Int): Observable<BaseResp<WaveGenFinishUploadResp>>

    @FormUrlEncoded
    @POST("/v2/PureVoice/Repair")
    fun requestRepair(@Field("song_id") songId: String, @Field("wav_id") wavId: String): Observable<BaseResp<Any>>

    @FormUrlEncoded
    @POST("/v2/PureVoice/Push")
    fun pushPureVoice(@Field("tags") tags: String, @Field("duration") duration: String,
                      @Field("must_join") mustJoin: Int, @Field("venue_id") venueId: Long,
                      @Field("song_id") songId: Long, @Field("feature_audio_id") featureAudioId: Long,
                      @Field("selected_audio_id") selectedAudioId: Long, @Field("channel") channel: Int,
                      @Field("platform") platform: Int, @Field("version") version: Int): Observable<BaseResp<Any>>
}
