/*
 * Models one karaoke project, shown as a draft cell, that bundles the song, recording and material
 * details with the files they point to. checkDraftCanSave writes materialDetail to a draft file
 * for every mode except solo. clearResource deletes the recording's temporary, encoded, merged and
 * serialized files. isBroken checks that the song detail and the recorded files are still present
 * before a draft is reused.
 */
package com.sl.whale.ktv.data

import android.text.TextUtils

import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.common.manager.file.WhaleFileManager2
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.user.cell.viewholder.DraftCellViewHolder
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.StreamUtils

import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * ktv工程
 */
@LegoBean(vhClass = DraftCellViewHolder::class)
class KtvProject : CellModel(), Serializable {
    companion object {
        //未知拉歌类型
        const val SING_MODE_UNKNOWN = 0

        //自由拉歌
        const val SING_MODE_FULL = 1

        //经典拉歌
        const val SING_MODE_HOT = 2

        //自定拉歌
        const val SING_MODE_CUSTOM = 3

        //默认剪裁类型
        const val CUT_MODE_DEFAULT = 0

        //自定义剪裁类型
        const val CUT_MODE_CUSTOM = 1
    }

    var songDetail: KTVSongDetailResp? = null//歌曲资源

    var recordDetail: RecordDetail = RecordDetail()

    var materialDetail: MaterialDetail = MaterialDetail()

    /**
     * Empty when no material file has been written; serializeMaterialObject sets it and resets it
     * to empty on failure, and clearSerializeMaterialPath skips an empty path.
     */
    var materialSerializeObjPath: String = ""

    var recordMode: RecordMode = RecordMode.SOLO

    var mRefer: String = ""

    var mTraceId: String = ""

    var mBucket: String = ""

    /**
     * This is -1 by default, and fromDraft treats only values above zero as coming from a draft.
     */
    var mFromDraftId: Long = -1

    var duetAlignDiffMillis: Int = 0

    //是否需要进行调音
    var duetPitchLevel: Int = 0

    //是否从草稿箱过来的
    fun fromDraft(): Boolean {
        return mFromDraftId > 0
    }

    fun checkDraftCanSave():Boolean{
        // Solo projects save without a material file; other modes save only if materialDetail was
        // written to disk.
        return if (recordMode == RecordMode.SOLO) true else serializeMaterialObject()
    }

    private fun serializeMaterialObject(): Boolean {
        // The path is stored before writing so that, on failure, the catch block can delete any
        // partial file through clearSerializeMaterialPath.
        materialSerializeObjPath = WhaleFileManager2.instance.getFilePath("material", WhaleFileType.DRAFT_TYPE_SERIALIZE_MATERIAL)
        return try {
            ObjectOutputStream(FileOutputStream(File(materialSerializeObjPath))).use { objectOutputStream ->
                objectOutputStream.writeObject(materialDetail)
            }
            true
        } catch (e: Exception) {
            // The delete must come before the path is blanked, because clearSerializeMaterialPath
            // reads this field and does nothing when it is empty.
            clearSerializeMaterialPath()
            materialSerializeObjPath = ""
            false
        }
    }

    /**
     * Each helper deletes a file only if it exists, so a second call or a missing file leads to no
     * further deletions.
     */
    fun clearResource() {
        clearRecordTmpFile()
        clearVocalEncodeFile()
        clearUserWorkFile()
        clearSerializeMaterialPath()
    }

    private fun clearRecordTmpFile() {
        with(File(recordDetail.mPaths.vocalPcmPath)) {
            if (exists()) {
                delete()
            }
        }
        with(File(recordDetail.mPaths.accompanyPcmPath)) {
            if (exists()) {
                delete()
            }
        }
    }

    private fun clearVocalEncodeFile() {
        with(File(recordDetail.mPaths.vocalEncodePath)) {
            if (exists()) {
                delete()
            }
        }
    }

    private fun clearUserWorkFile() {
        with(File(recordDetail.mPaths.mergedFilePath)) {
            if (exists()) {
                delete()
            }
        }
    }

    private fun clearSerializeMaterialPath() {
        if (!TextUtils.isEmpty(materialSerializeObjPath)) {
            with(File(materialSerializeObjPath)) {
                if (exists()) {
                    delete()
                }
            }
        }
    }

    /**
     * 检查数据是否损坏
     */
    fun isBroken(): Boolean {
        // The checks run in order and the first match returns true; the !! below relies on the
        // null case already having been handled above it.
        return when {
            songDetail == null -> {
                println("xxxxxx songDetail == null")
                if (DebugUtil.isDebug()) {
                    ToastUtil.show("songDetail == null")
                }
                true
            }
            songDetail!!.id <= 0 -> {
                println("xxxxxx songDetail.id == null")
                if (DebugUtil.isDebug()) {
                    ToastUtil.show("songDetail.id == null")
                }
                true
            }
            recordDetail == null -> {
                println("xxxxxx recordDetail == null")
                if (DebugUtil.isDebug()) {
                    ToastUtil.show("recordDetail == null")
                }
                true
            }
            // Four recording files must exist: the lyric, both PCM tracks and the encoded vocal.
            // The merged file is not checked.
            isItemBroken(recordDetail.mPaths.lyricPath) -> true
            isItemBroken(recordDetail.mPaths.accompanyPcmPath) -> true
            isItemBroken(recordDetail.mPaths.vocalPcmPath) -> true
            isItemBroken(recordDetail.mPaths.vocalEncodePath) -> true
            else -> false
        }
    }

    /**
     * Inverts StreamUtils.exists so a missing path counts as broken, logging it and, when
     * DebugUtil.isDebug() is true, also showing it in a toast.
     */
    private fun isItemBroken(item: String): Boolean = StreamUtils.exists(item).let {
        if (!it) {
            "xxxxx $item not exist".apply {
                print(this)
                if (DebugUtil.isDebug()) {
                    ToastUtil.show("$item not exist")
                }
            }
        }
        !it
    }
}
