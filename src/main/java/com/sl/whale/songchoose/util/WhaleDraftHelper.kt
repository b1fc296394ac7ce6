/*
 * Converts between KtvProject recordings and persisted WhaleDraft rows and wraps the draft DAO
 * calls in RxJava Observables. saveDraft first copies the recording's working files into
 * draft-owned paths through copyDraftFiles. It then inserts or updates the row, so stored paths
 * point at the copies. fromProject and toProject map fields in both directions, and the draft id
 * carried in mFromDraftId lets a reopened draft be saved back over its own row.
 */
package com.sl.whale.songchoose.util

import android.annotation.SuppressLint
import android.text.TextUtils
import com.sl.whale.common.manager.file.WhaleDraftFileManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.data.MaterialDetail
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.songchoose.db.persistence.WhaleDatabase
import com.sl.whale.songchoose.db.persistence.WhaleDraft
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.StreamUtils
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream

class WhaleDraftHelper private constructor(){

    companion object {
        /**
         * Lazy singleton guarded by a lock, and the private constructor forces every caller
         * through this instance.
         */
        val instance: WhaleDraftHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { WhaleDraftHelper() }

        // returned instead of a row id when the draft files could not be copied
        var invalidDraftId = -2L
            /**
             * Only this class can change the sentinel. Callers compare saveDraft's emitted value
             * against it.
             */
            private set
    }

    @SuppressLint("CheckResult")
    fun saveDraft(draft: WhaleDraft): Observable<Long> {
        // The body runs on each subscription, on the subscriber's scheduler. It emits exactly one
        // value and never completes, and exceptions thrown inside reach onError through
        // Observable.create.
        return Observable.create { it ->
            val newId = if(copyDraftFiles(draft)) {
                val availableDraft = WhaleDatabase.getInstance(
                    AppContextHolder.getContext()
                ).whaleDraftDao().getDraftById(draft.id)
                // An existing row with the same id is updated, for example a draft reopened
                // through toProject. In that case the emitted value is update's result converted
                // to Long, not a row id.
                if(availableDraft != null){
                    // update draft
                    WhaleDatabase.getInstance(
                        AppContextHolder.getContext()
                    ).whaleDraftDao().update(draft).toLong()
                }else {
                    // A new draft id gets a fresh row, and the emitted value is insert's result.
                    WhaleDatabase.getInstance(
                        AppContextHolder.getContext()
                    ).whaleDraftDao().insert(draft)
                }
            } else {
                invalidDraftId
            }
            it.onNext(newId)
        }
    }

    /**
     * Copies each working file to a draft-owned destination. Audio and material files are keyed by
     * draft.id, the background movie by bgId and the lyric by songId, so drafts of the same song
     * share one lyric destination. On success the draft's path fields are rewritten to the copies.
     * On the first failure the remaining copies are skipped, the paths are left as they were and
     * false is returned.
     */
    private fun copyDraftFiles(draft: WhaleDraft) : Boolean {
        val accompanyPcmFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.id.toString(), WhaleFileType.DRAFT_TYPE_ACCOMPANY_PCM
        ))
        val vocalPcmFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.id.toString(), WhaleFileType.DRAFT_TYPE_VOCAL_PCM
        ))
        val vocalEncodeFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.id.toString(), WhaleFileType.DRAFT_TYPE_VOCAL_ENCODED_AAC
        ))

        val bgMovieFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.bgId.toString(), WhaleFileType.DRAFT_TYPE_BKG_MOVIE
        ))

        val lyricFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.songId.toString(), WhaleFileType.DRAFT_TYPE_LYRIC
        ))

        val serializeMaterialFile = File(WhaleDraftFileManager.getInstance().getFilePath(
            draft.id.toString(), WhaleFileType.DRAFT_TYPE_SERIALIZE_MATERIAL
        ))

        var causeType = ""
        try {
            StreamUtils.copyFile(File(draft.mAccompanyPcmPath), accompanyPcmFile)
            causeType = ""
            StreamUtils.copyFile(File(draft.mVocalPcmPath), vocalPcmFile)
            causeType = ""
            StreamUtils.copyFile(File(draft.mVocalEncodePath), vocalEncodeFile)
            causeType = ""
            StreamUtils.copyFile(File(draft.bgMoviePath), bgMovieFile)

            //lyric
            StreamUtils.copyFile(File(draft.mLyricPath), lyricFile)

            // The material object is optional: it is copied only when a path exists, and the
            // temporary source is deleted after a successful copy.
            if (!TextUtils.isEmpty(draft.materialObjPath)) {
                causeType = ""
                StreamUtils.copyFile(File(draft.materialObjPath), serializeMaterialFile)
                //remove old tmp material obj
                StreamUtils.deleteFile(draft.materialObjPath)
            }
        }
        catch (e: Exception) {
            // Any failed copy or delete is reported through UserTrack with the exception message,
            // the user, and the song name and id. The false result makes saveDraft emit
            // invalidDraftId and skip the database.
            val statDataMap = HashMap<String, String?>()
            statDataMap.put("module", "作品保存草稿失败")
            statDataMap.put("reason", e.message ?: "")
            statDataMap.put("copy_type", causeType)
            statDataMap.put("user_id", UserManager.getUser().getUserId())
            statDataMap.put("song_name", draft.songName)
            statDataMap.put("song_id", draft.songId.toString())
            UserTrack.track("19999", "", "", statDataMap, "")
            return false
        }

        // These assignments run only after every copy succeeded, and they mutate the caller's
        // draft object before saveDraft writes it.
        draft.mAccompanyPcmPath = accompanyPcmFile.path;
        draft.mVocalPcmPath = vocalPcmFile.path;
        draft.mVocalEncodePath = vocalEncodeFile.path;
        draft.bgMoviePath = bgMovieFile.path
        // This path is set even when the material step was skipped. loadMaterialDetail later falls
        // back to a new MaterialDetail when that file cannot be read.
        draft.materialObjPath = serializeMaterialFile.path
        draft.mLyricPath = lyricFile.path

        return true
    }

    fun getAllDrafts(): Observable<List<WhaleDraft>> {

        // Emits the DAO's list once per subscription, in whatever order getAll returns, and never
        // completes.
        return Observable.create<List<WhaleDraft>> {
            val result = WhaleDatabase.getInstance(
                AppContextHolder.getContext()
            ).whaleDraftDao().getAll()
            it.onNext(result)
        }

    }

    /**
     * Runs on the calling thread right away, unlike the Observable methods, which do nothing until
     * subscribed.
     */
    fun deleteDraft(draft: WhaleDraft) : Unit {
        WhaleDatabase.getInstance(
            AppContextHolder.getContext()
        ).whaleDraftDao().delete(draft)
    }

    /**
     * Deferred variant that emits delete's result once when subscribed.
     */
    fun deleteDraftWithResult(draft: WhaleDraft) : Observable<Int> {
        return Observable.create<Int> {
            val result = WhaleDatabase.getInstance(
                AppContextHolder.getContext()
            ).whaleDraftDao().delete(draft)
            it.onNext(result)
        }
    }

    /**
     * Never returns null. An empty path, an object of another class, or any read or
     * deserialization exception all yield a default MaterialDetail.
     */
    private fun loadMaterialDetail(materialObjPath: String) : MaterialDetail {
        var detail: MaterialDetail? = null
        if (TextUtils.isEmpty(materialObjPath)) {
            detail = MaterialDetail()
        } else {
            try {
                val ois = ObjectInputStream(FileInputStream(File(materialObjPath)))
                val obj = ois.readObject()
                if (obj is MaterialDetail) {
                    detail = obj
                }
            } catch (e: java.lang.Exception) {
                detail = null
            }

            if (detail == null) {
                detail = MaterialDetail()
            }

        }
        return detail
    }

    fun fromProject(project: KtvProject) : WhaleDraft {
        val draft : WhaleDraft
        // Reusing mFromDraftId makes a re-save update the same row: a project opened from draft 42
        // is saved again as id 42. Otherwise the current millisecond time becomes the new id.
        val draftId = if (project.fromDraft()) project.mFromDraftId else System.currentTimeMillis()

        // The leading arguments are positional and must follow WhaleDraft's constructor order. The
        // songDetail!! accesses throw if the project has no song detail.
        draft = WhaleDraft(
            draftId,
            project.songDetail!!.id,
            project.songDetail!!.cover,
            project.songDetail!!.title,
            project.recordDetail.mHeadSet,
            project.recordDetail.mSingMode,
            project.recordDetail.mPureVoiceTime,
            project.recordDetail.mPureVoiceBeginTime,
            project.recordDetail.mPureVoiceEndTime,
            project.recordDetail.mPaths.mergedFilePath,
            project.recordDetail.mPaths.accompanyPath,
            project.recordDetail.mPaths.originPath,
            project.recordDetail.mPaths.lyricPath,
            project.recordDetail.mPaths.accompanyPcmPath,
            project.recordDetail.mPaths.vocalPcmPath,
            project.recordDetail.mPaths.vocalEncodePath,
            project.recordDetail.mRecorderSampleRate,
            project.recordDetail.mAudioEffect.effectType,
            project.recordDetail.mAudioEffect.accompanyVolume,
            project.recordDetail.mAudioEffect.vocalVolume,
            project.recordDetail.mAudioEffect.vocalOffset,
            project.mTraceId,
            project.mBucket,
            project.mRefer,
            bgId = project.songDetail!!.bkgID,
            vocalGain = project.recordDetail.mAudioEffect.vocalGain,
            bgMoviePath = project.recordDetail.mPaths.bkgMoviePath,
            recordMode = project.recordMode.name,
            duetPitchLevel = project.duetPitchLevel,
            materialObjPath = project.materialSerializeObjPath
        )

        return draft
    }

    /**
     * Rebuilds a KtvProject from a draft, the reverse of fromProject. Setting mFromDraftId to
     * draft.id lets a later fromProject and saveDraft reuse this row.
     */
    fun toProject(draft: WhaleDraft) : KtvProject {
        val ktvProject = KtvProject()
        ktvProject.songDetail = KTVSongDetailResp();
        ktvProject.songDetail!!.id = draft.songId
        ktvProject.songDetail!!.title = draft.songName
        ktvProject.songDetail!!.cover = draft.songCover
        ktvProject.songDetail!!.bkgID = draft.bgId
        ktvProject.recordDetail.mPaths.accompanyPath = draft.mAccompanyPath
        ktvProject.recordDetail.mPaths.originPath = draft.mOriginPath
        ktvProject.recordDetail.mPaths.lyricPath = draft.mLyricPath
        ktvProject.recordDetail.mPaths.accompanyPcmPath = draft.mAccompanyPcmPath
        ktvProject.recordDetail.mPaths.vocalPcmPath = draft.mVocalPcmPath
        ktvProject.recordDetail.mPaths.vocalEncodePath = draft.mVocalEncodePath
        ktvProject.recordDetail.mRecorderSampleRate = draft.mRecorderSampleRate
        ktvProject.recordDetail.mPaths.bkgMoviePath = draft.bgMoviePath
        ktvProject.recordDetail.mHeadSet = draft.mHeadSet
        ktvProject.recordDetail.mPureVoiceTime = draft.mPureVoiceTime
        ktvProject.recordDetail.mPureVoiceBeginTime = draft.mPureVoiceBeginTime
        ktvProject.recordDetail.mPureVoiceEndTime = draft.mPureVoiceEndTime
        ktvProject.recordDetail.mPaths.mergedFilePath = draft.mMergedFilePath
        ktvProject.recordDetail.mSingMode = draft.mSingMode
        // A fresh AudioEffectModel replaces the project's existing one before the saved effect
        // values are applied.
        ktvProject.recordDetail.mAudioEffect = AudioEffectModel()
        ktvProject.recordDetail.mAudioEffect.effectType = draft.effectType;
        ktvProject.recordDetail.mAudioEffect.accompanyVolume = draft.accompanyVolume
        ktvProject.recordDetail.mAudioEffect.vocalVolume = draft.vocalVolume
        ktvProject.recordDetail.mAudioEffect.vocalOffset = draft.vocalOffset
        ktvProject.recordDetail.mAudioEffect.vocalGain = draft.vocalGain
        ktvProject.mFromDraftId = draft.id
        ktvProject.mRefer = draft.refer
        ktvProject.mTraceId = draft.traceID
        ktvProject.mBucket = draft.bucket

        // An empty recordMode defaults to SOLO. Any other value goes through valueOf, which throws
        // IllegalArgumentException for a name that is not a RecordMode constant. Names written by
        // fromProject come from recordMode.name, so they match.
        ktvProject.recordMode = if(TextUtils.isEmpty(draft.recordMode)) RecordMode.SOLO else RecordMode.valueOf(draft.recordMode)
        ktvProject.duetPitchLevel = draft.duetPitchLevel
        ktvProject.materialSerializeObjPath = draft.materialObjPath
        // The material is read from the draft's stored path, which saveDraft pointed at the copied
        // file.
        ktvProject.materialDetail = loadMaterialDetail(draft.materialObjPath)

        return ktvProject
    }
}
