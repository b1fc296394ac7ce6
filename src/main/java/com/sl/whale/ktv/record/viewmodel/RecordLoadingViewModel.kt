/*
 * Downloads the lyric, accompaniment and background movie, plus the original vocal or a duet
 * material depending on the record mode, and reports one combined loading percentage through
 * LiveData. The caller restores the mode from a Bundle, sets patch durations for a duet, then
 * calls loadSongResources, which first sets per-resource weights so that the finished shares add
 * up to 100. Each download listener writes its own progress field and calls updateProgress, which
 * sums the fields and posts the total. Duet material is converted from MP3 to WAV on background
 * threads, and a poller feeds the conversion progress into the same total.
 */
package com.sl.whale.ktv.record.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import com.sl.whale.audioengine.recording.duet.DuetOfflineProcessor
import com.sl.whale.common.manager.file.WhaleBkgMovieFileManager
import com.sl.whale.common.manager.file.WhaleDuetFileManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.common.manager.file.WhaleLrcFileManager
import com.sl.whale.common.manager.file.WhaleSingFileManager
import com.sl.whale.ktv.KtvTracer
import com.sl.whale.ktv.data.MaterialDetail
import com.sl.whale.ktv.publish.pickbg.BkgDownloadManager
import com.sl.whale.ktv.publish.pickbg.BkgMovieResp
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.util.WhaleDownloadManager
import com.selvanix.flow.async.AsyncExecutor
import com.selvanix.music.download.download.DownloadTask
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.StreamUtils
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker
import java.util.concurrent.atomic.AtomicBoolean

class RecordLoadingViewModel : KtxCallback() {

    private val tag: String = "RecordLoadingViewModel"

    /**
     * Each downloader writes into the directory of its own file manager.
     */
    private val bkgMovieDownloader = BkgDownloadManager(WhaleBkgMovieFileManager.instance.getDirectory())
    private val songDownloadManager = WhaleDownloadManager(WhaleSingFileManager.instance.getDirectory())
    private val lyricDownloadManager = WhaleDownloadManager(WhaleLrcFileManager.instance.getDirectory())
    private val materialDownloadManager = WhaleDownloadManager(WhaleDuetFileManager.instance.getDirectory())

    //进度
    val progress = MutableLiveData<Int>()
    /**
     * This class posts 20 here once, when the total first reaches 100, and posts 30 on each
     * download failure.
     */
    val status = MutableLiveData<Int>()
    //总进度参数
    private var bkgProgress = 0f
    /**
     * Each progress field holds its share of the total already scaled by its weight, so a finished
     * lyric at weight 0.1 holds 10.
     */
    private var wavProgress = 0f
    /**
     * These are defaults only; applyRecordModeWeights overwrites all six for SOLO and DUET, and
     * CHORUS keeps whatever values are already present.
     */
    private var lyricWeight = 0.1f
    private var accompanyWeight = 0.3f
    private var materialWeight = 0.3f
    private var originWeight = 0.3f
    private var bkgWeight = 0.3f
    private var wavWeight = 0.5f
    /**
     * Set when the total first reaches 100 and never cleared in this class, so status 20 is posted
     * at most once per instance.
     */
    private var progressComplete = false

    /**
     * loadSongResources reads this to choose weights and downloads; only restoreRecordMode changes
     * it from outside.
     */
    var recordMode: RecordMode = RecordMode.SOLO
        private set

    // 下载任务
    private var lyricTask: DownloadTask? = null
    /**
     * Each task is kept so that a repeat download or cancelDownloads can cancel it; all are null
     * before the first download and after cancellation.
     */
    private var accompanyTask: DownloadTask? = null
    private var originTask: DownloadTask? = null
    private var materialTask: DownloadTask? = null
    private var bkgTask: DownloadTask? = null

    //数据
    val lyricPath = MutableLiveData<String>()
    val bkgPath = MutableLiveData<String>()
    val originPath = MutableLiveData<String>()
    val accompanyPath = MutableLiveData<String>()
    val wavPath = MutableLiveData<String>()
    val readyFlag = MutableLiveData<Boolean>()
    private var lyricProgress = 0f
    private var accompanyProgress = 0f
    private var materialProgress = 0f
    private var originProgress = 0f
    val extraPath = MutableLiveData<String>()
    /**
     * The conversion task reads both durations when it runs, so setPatchDurations has to come
     * before a duet load reaches conversion; both default to 0.
     */
    private var patchEmptyDuration = 0f
    private var patchDuration = 0f

    /**
     * A missing key falls back to SOLO, and a string that names no RecordMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    fun restoreRecordMode(bundle: Bundle) {
        val modeStatus = bundle.getString("record_mode",
            RecordMode.SOLO.toString())
        recordMode = RecordMode.valueOf(modeStatus)
    }

    fun loadSongResources(songDetail: KTVSongDetailResp,
        bkgMovie: BkgMovieResp?,
        material: MaterialDetail?) {
        // Weights are set before any download starts, because every listener reads them when it
        // scales its progress.
        applyRecordModeWeights(recordMode)
        downloadLyric(songDetail.urlLyricTrc, songDetail.id)
        downloadAccompany(songDetail.url_raw_accompany, songDetail.id)
        downloadBkgMovie(bkgMovie)
        when (recordMode) {
            RecordMode.SOLO -> {
                // An empty origin URL still credits the full origin share and posts an empty path,
                // so the SOLO total can still reach 100.
                if (songDetail.urlOrigin.isEmpty()) {
                    handleOriginDownloaded("")
                } else {
                    downloadOrigin(songDetail.urlOrigin, songDetail.id)
                }
            }
            RecordMode.DUET -> {
                // With no material, nothing credits the material or wav shares, so the DUET total
                // stops at 10 + 20 + 20 = 50.
                if (material != null) downloadDuetMaterial(material)
            }
            // CHORUS downloads only the lyric, accompaniment and background.
            RecordMode.CHORUS -> {}
        }
    }

    fun setPatchDurations(patchEmptyDuration: Float, patchDuration: Float) {
        this.patchEmptyDuration = patchEmptyDuration
        this.patchDuration = patchDuration
    }

    //按录制模式分配各项下载在总进度中的权重
    private fun applyRecordModeWeights(mode: RecordMode) {
        // Each mode's weights add up to 1.0, for example SOLO 0.1 + 0.3 + 0.3 + 0.3, so a fully
        // loaded set sums to 100.
        when (mode) {
            RecordMode.SOLO -> {
                lyricWeight = 0.1f
                accompanyWeight = 0.3f
                materialWeight = 0f
                originWeight = 0.3f
                bkgWeight = 0.3f
                wavWeight = 0f
            }
            RecordMode.DUET -> {
                lyricWeight = 0.1f
                accompanyWeight = 0.2f
                materialWeight = 0.2f
                originWeight = 0f
                bkgWeight = 0.2f
                wavWeight = 0.3f
            }
            RecordMode.CHORUS -> {}
        }
    }

    /**
     * Shows the error toast first, then cancels each held task and clears its reference; the
     * progress fields and progressComplete keep their values.
     */
    fun cancelDownloads() {
        showLoadError()
        accompanyTask?.let {
            songDownloadManager.cancelDownload(it)
            accompanyTask = null
        }
        originTask?.let {
            songDownloadManager.cancelDownload(it)
            originTask = null
        }
        lyricTask?.let {
            songDownloadManager.cancelDownload(it)
            lyricTask = null
        }
        if (bkgTask != null) {
            bkgMovieDownloader.cancelDownload(bkgTask)
            bkgTask = null
        }
        materialTask?.let {
            materialDownloadManager.cancelDownload(it)
            materialTask = null
        }
    }

    /**
     * Synchronized because download listeners and the conversion poller can call this from
     * different threads, and progressComplete is checked and then set.
     */
    @Synchronized
    fun updateProgress() {
        // Every share is already weighted, so the sum is a percentage; toInt truncates it, so 99.9
        // posts 99 and does not trigger completion.
        val progressValue = (lyricProgress + accompanyProgress + originProgress
            + bkgProgress + materialProgress + wavProgress).toInt()
        progress.postValue(progressValue)
        if (progressValue >= 100 && !progressComplete) {
            progressComplete = true
            status.postValue(20)
        }
    }

    /**
     * Shows a fixed retry prompt as a toast.
     */
    private fun showLoadError() {
        ToastUtil.show("加载出错了哦，重试一下吧 (\u3002\u00b7\u0301\ufe3f\u00b7\u0300\u3002)\uff5e")
    }

    private fun downloadLyric(url: String, id: Long) {
        // Any earlier lyric task is cancelled so that a repeat call replaces it instead of running
        // alongside it.
        lyricTask?.let {
            songDownloadManager.cancelDownload(it)
            lyricTask = null
        }
        val lyricFilePath = WhaleLrcFileManager.instance.buildFileName(id.toString(), WhaleFileType.FILE_TYPE_LRC)
        lyricTask = lyricDownloadManager.download(url, lyricFilePath, false,
            object : WhaleDownloadManager.IDownloadListener {
                override fun onProgress(totalBytesWritten: Int, totalBytesExpectedToWrite: Int) {
                    // For example, 50 of 200 bytes at weight 0.1 gives 100 * 50 / 200 * 0.1 = 2.5.
                    lyricProgress = 100f * totalBytesWritten / totalBytesExpectedToWrite * lyricWeight
                    updateProgress()
                }

                override fun onDownloadSuccess(filePath: String) {
                    // setValue must run on the main thread, unlike the postValue calls used
                    // elsewhere; the share is then set to its exact full value rather than to the
                    // last onProgress result.
                    lyricPath.setValue(filePath)
                    lyricProgress = lyricWeight * 100
                    updateProgress()
                    LogTracker.i(tag, "onDownloadFinished lyric $filePath")
                }

                override fun onDownloadFail(errorCode: Int, errMsg: String) {
                    // On failure, lyricProgress keeps its last value and only status 30 is posted.
                    status.postValue(30)
                }
            })
    }

    private fun downloadAccompany(url: String, id: Long) {
        accompanyTask?.let {
            songDownloadManager.cancelDownload(it)
            accompanyTask = null
        }
        val accompanyFilePath = WhaleSingFileManager.instance.buildFileName(id.toString(),
            WhaleFileType.SONG_TYPE_ACCOMPANY)
        accompanyTask = songDownloadManager.download(url, accompanyFilePath, false,
            object : WhaleDownloadManager.IDownloadListener {
                override fun onProgress(totalBytesWritten: Int, totalBytesExpectedToWrite: Int) {
                    accompanyProgress = 100f * totalBytesWritten / totalBytesExpectedToWrite * accompanyWeight
                    updateProgress()
                }

                override fun onDownloadSuccess(filePath: String) {
                    LogTracker.i(tag, "onDownloadFinished accompany $filePath")
                    accompanyPath.setValue(filePath)
                    accompanyProgress = accompanyWeight * 100
                    updateProgress()
                }

                override fun onDownloadFail(errorCode: Int, errMsg: String) {
                    status.postValue(30)
                }
            })
    }

    private fun downloadOrigin(url: String, id: Long) {
        originTask?.let {
            songDownloadManager.cancelDownload(it)
            originTask = null
        }
        // This repeats the empty-URL check in loadSongResources, so a direct call with an empty
        // URL gets the same full-share result.
        if (url.isEmpty()) {
            handleOriginDownloaded("")
        } else {
            val originFilePath = WhaleSingFileManager.instance.buildFileName(id.toString(),
                WhaleFileType.SONG_TYPE_ORIGIN)
            originTask = songDownloadManager.download(url, originFilePath, false,
                object : WhaleDownloadManager.IDownloadListener {

                    override fun onProgress(totalBytesWritten: Int, totalBytesExpectedToWrite: Int) {
                        originProgress = 100f * totalBytesWritten / totalBytesExpectedToWrite * originWeight
                        updateProgress()
                    }

                    override fun onDownloadSuccess(filePath: String) {
                        // Success takes the same path as an empty URL, through
                        // handleOriginDownloaded.
                        handleOriginDownloaded(filePath)
                    }

                    override fun onDownloadFail(errorCode: Int, errMsg: String) {
                        status.postValue(30)
                    }
                })
        }
    }

    private fun handleOriginDownloaded(filePath: String) {
        // Credits the whole origin share whatever the file is, then publishes the path; an empty
        // path means there is no origin track.
        originProgress = originWeight * 100
        LogTracker.i(tag, "onDownloadFinished origin $filePath")
        updateProgress()
        originPath.setValue(filePath)
    }

    private fun downloadBkgMovie(bkgMovie: BkgMovieResp?) {
        if (bkgTask != null) {
            bkgMovieDownloader.cancelDownload(bkgTask)
            bkgTask = null
        }
        // A missing movie or an id of 0 or less counts as done: the full background share is
        // credited and an empty path is posted.
        if (bkgMovie != null && bkgMovie.id > 0) {
            LogTracker.i(tag, "download: id ${bkgMovie.id}, video_url: ${bkgMovie.video_url}")
            val filePath = bkgMovieDownloader.buildFileName(bkgMovie.id, bkgMovie.video_url)
            WhaleBkgMovieFileManager.instance.setCapacity(30)
            bkgTask = bkgMovieDownloader.download(bkgMovie.video_url, filePath, false,
                object : WhaleDownloadManager.IDownloadListener {
                    override fun onProgress(totalBytesWritten: Int, totalBytesExpectedToWrite: Int) {
                        bkgProgress = 100f * totalBytesWritten / totalBytesExpectedToWrite * bkgWeight
                        updateProgress()
                    }

                    override fun onDownloadSuccess(filePath: String) {
                        bkgPath.setValue(filePath)
                        bkgProgress = bkgWeight * 100
                        updateProgress()
                        LogTracker.i(tag, "onDownloadFinished bkgmovie $filePath")
                    }

                    override fun onDownloadFail(errorCode: Int, errMsg: String) {
                        status.postValue(30)
                    }
                })
        } else {
            bkgProgress = bkgWeight * 100
            updateProgress()
            bkgPath.setValue("")
        }
    }

    private fun downloadDuetMaterial(materialDetail: MaterialDetail) {
        val url = materialDetail.audioUrl
        materialTask?.let {
            songDownloadManager.cancelDownload(it)
            materialTask = null
        }
        // An empty URL only logs a warning; no task starts, and neither the material share nor the
        // wav share is credited.
        if (url.isEmpty()) {
            LogTracker.w(tag, "downloadDuetMaterial url is null!")
        } else {
            WhaleDuetFileManager.instance.setCapacity(30)
            val filePath =
                WhaleDuetFileManager.instance.getFilePath(materialDetail.id, WhaleFileType.FILE_TYPE_WAV)
            // If a WAV was already converted for this material id, both the download and the
            // conversion are skipped and that WAV's path is posted directly.
            if (StreamUtils.exists(filePath)) {
                materialProgress = accompanyWeight * 100
                wavProgress = wavWeight * 100
                updateProgress()
                wavPath.postValue(filePath)
            } else {
                val materialPath = WhaleDuetFileManager.instance.buildFileName(materialDetail.id,
                    WhaleFileType.FILE_TYPE_MP3)
                materialTask =
                    materialDownloadManager.download(url, materialPath, false,
                        object : WhaleDownloadManager.IDownloadListener {
                            override fun onProgress(totalBytesWritten: Int, totalBytesExpectedToWrite: Int) {
                                materialProgress =
                                    100f * totalBytesWritten / totalBytesExpectedToWrite * materialWeight
                                updateProgress()
                            }

                            override fun onDownloadSuccess(filePath: String) {
                                LogTracker.i(tag, "onDownloadSuccess material $filePath")
                                materialProgress = accompanyWeight * 100
                                updateProgress()
                                // Conversion starts only after the MP3 is fully on disk, and the
                                // material id names the WAV output.
                                convertMp3ToWav(materialDetail.id, filePath)
                            }

                            override fun onDownloadFail(errorCode: Int, errMsg: String) {
                                status.postValue(30)
                            }
                        })
            }
        }
    }

    /**
     * Produces the WAV for a material id from a downloaded MP3, or reuses a WAV that already
     * exists. One background task runs the conversion while a second polls the processor's
     * progress into wavProgress, so the total keeps moving during conversion.
     */
    fun convertMp3ToWav(materialDetailId: String, inputMp3Path: String) {
        val duetOfflineProcessor = DuetOfflineProcessor()
        val outputWavPath =
            WhaleDuetFileManager.instance.getFilePath(materialDetailId, WhaleFileType.FILE_TYPE_WAV)
        if (StreamUtils.exists(outputWavPath)) {
            wavProgress = wavWeight * 100
            updateProgress()
            wavPath.postValue(outputWavPath)
        } else {
            LogTracker.i(tag, "inputMp3Path: $inputMp3Path, outputWavPath: $outputWavPath, patchEmptyDuration: $patchEmptyDuration")
            // Set in a finally block so that the poller stops even when setInputs or process
            // throws.
            val processDone = AtomicBoolean(false)
            AsyncExecutor.execute(object : Runnable {
                override fun run() {
                    try {
                        duetOfflineProcessor.setInputs(inputMp3Path,
                            outputWavPath,
                            patchEmptyDuration.toFloat(),
                            patchDuration.toFloat())
                        duetOfflineProcessor.process()
                    } finally {
                        processDone.set(true)
                    }
                }
            })
            AsyncExecutor.execute(object : Runnable {
                override fun run() {
                    KtvTracer.begin()
                    //轮询转换进度直到完成
                    var progress: Int
                    // Polls until the processor reports 100 or more, or processing has ended. For
                    // example, 60 at wav weight 0.3 adds 18 to the total.
                    do {
                        // finished is read before getProgress, so after processing ends the loop
                        // still takes one last progress reading before it exits.
                        val finished = processDone.get()
                        progress = duetOfflineProcessor.getProgress()
                        wavProgress = progress * wavWeight
                        updateProgress()
                    } while (progress < 100 && !finished)
                    KtvTracer.end("processDuetMaterialFromMp3ToWav")
                    // The processor is destroyed only after polling stops, since the poller calls
                    // getProgress on it.
                    duetOfflineProcessor.destroy()
                    // If no WAV was produced, the MP3 is kept and no wav path is posted; the MP3
                    // is deleted only once the WAV exists.
                    if (StreamUtils.exists(outputWavPath)) {
                        WhaleDuetFileManager.instance.deleteFile(materialDetailId, WhaleFileType.FILE_TYPE_MP3)
                        wavPath.postValue(outputWavPath)
                    }
                }
            })
        }
    }
}
