/*
 * Holds the state of the background-video picker: the candidate backgrounds, the chosen index, and
 * the local file paths of backgrounds already downloaded. The list comes from a JSON string passed
 * in, or from the publish service when that string yields no entries. Either way, the preselected
 * background is moved or inserted to the front before the list is posted to bgMovies.
 * selectBgMovie downloads the chosen entry's video when no local file exists, records the path in
 * localPaths and posts the index to downloadedIndex; prepareFeedModel then plays that file through
 * the player created by bindVideoView. The playback methods do nothing until bindVideoView has
 * run, and onCleared stops the player and cancels the stored download.
 */
package com.sl.whale.ktv.publish.pickbg

import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import com.google.gson.Gson
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.common.manager.file.WhaleBkgMovieFileManager
import com.sl.whale.feeds.WhaleMixPlayer
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.repo.ApiPublishService
import com.sl.whale.util.WhaleDownloadManager
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.download.download.DownloadTask
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.statelayout.StateLayout
import java.io.File

/**
 * @类描述：选择背景模型
 */
class PickBgViewModel : KtxCallback() {
    // 视频地址
    var videoUrl: String = ""

    // 选定视频背景名字
    var uploaderName: String = ""

    // 歌曲ID
    var songId: Long = 0

    // 封面地址
    var coverUrl: String = ""

    // 视频背景列表
    val bgMovies = MutableLiveData<List<BkgMovieResp>>()

    // 视频文件保存的路径
    val localPaths = HashMap<Long, String>()

    // 用户选择的视频背景
    var selectedId: Long = 0
    /**
     * -1 means nothing is selected. A failed download of the selected entry resets it to -1, so
     * tapping the same index starts a new download instead of only re-posting it.
     */
    var selectedIndex = -1

    /**
     * Receives an index once that entry's video is on disk, and also whenever the current
     * selection is tapped again.
     */
    val downloadedIndex = MutableLiveData<Int>()

    /**
     * Download for the current selection; it is cancelled and cleared when another entry is
     * picked.
     */
    private var downloadTask: DownloadTask? = null

    private val downloader = BkgDownloadManager(WhaleBkgMovieFileManager.instance.getDirectory())


    private var videoPlayer: WhaleMixPlayer? = null
    private var videoId: Long = 0
    var feedModel: FeedItem? = null
        private set

    private val publishService =
        ApiClient.getInstance().create(ApiPublishService::class.java)


    fun getLocalPath(bgId: Long): String? {
        return localPaths[bgId]
    }

    fun hasLocalPath(bgId: Long): Boolean {
        return localPaths.containsKey(bgId)
    }

    /**
     * Returns an empty list when the string is empty or Gson throws, so malformed JSON is treated
     * like no JSON.
     */
    private fun parseBgMovies(bgMoviesJsonStr: String): ArrayList<BkgMovieResp> {
        var movies = ArrayList<BkgMovieResp>()
        if (bgMoviesJsonStr.isNotEmpty()) {
            try {
                val listType = BkgMovieListType().type
                movies = Gson().fromJson<Any>(bgMoviesJsonStr, listType) as ArrayList<BkgMovieResp>
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return movies
    }

    private fun publishBgMovies(movies: ArrayList<BkgMovieResp>) {
        bgMovies.setValue(prependSelectedBgMovie(movies))
    }

    /**
     * Passed-in JSON takes priority; the network is queried only when it yields no entries, for
     * example an empty string or "[]".
     */
    fun loadBgMovies(mStateView: StateLayout, bgMoviesJsonStr: String) {
        val movies = parseBgMovies(bgMoviesJsonStr)
        if (movies.isEmpty()) {
            fetchBgMovies(mStateView)
        } else {
            publishBgMovies(movies)
        }
    }

    /**
     * Switches the StateLayout to Loading and hands it to the subscriber. onError only defers to
     * the base handler, so a failed request leaves bgMovies unchanged.
     */
    fun fetchBgMovies(
        mStateView: StateLayout,
    ) {
        val reqBuilder = publishService.getBgList(songId, 0L)
        mStateView.changeState(StateLayout.State.Loading)
        RxApi.execute(this, reqBuilder, object : ApiSubscriber<BaseResp<BgListResp>>(mStateView) {
            override fun success(resp: BaseResp<BgListResp>?) {
                super.success(resp)
                resp?.let {
                    publishBgMovies(it.result.bgkMovies)
                }
            }

            override fun onError(throwable: Throwable) {
                super.onError(throwable)
            }
        })
    }


    override fun onCleared() {
        super.onCleared()
        videoPlayer?.stopPlayback()
        videoPlayer?.destroy()
        downloader.cancelDownload(downloadTask)
    }

    fun bindVideoView(videoView: YoukuVideoView, videoId: Long) {
        this.videoId = videoId
        videoPlayer = WhaleMixPlayer(videoView, videoId, true)
    }

    /**
     * Mutates and returns the same list, and only when coverUrl is set. An entry whose id matches
     * selectedId is moved to index 0; otherwise an entry built from the route fields is inserted
     * there. For example, ids [5,7,9] with selectedId 9 become [9,5,7]. An empty list just
     * receives the built entry.
     */
    private fun prependSelectedBgMovie(bgMovies: ArrayList<BkgMovieResp>): ArrayList<BkgMovieResp> {
        // 如果路由页面传固定的字段当做第一个 查找该视频是否在列表中
        val size = bgMovies.size
        var targetMovie: BkgMovieResp? = null
        for (movie in bgMovies) {
            if (movie.id == selectedId) {
                targetMovie = movie
                break
            }
        }
        // cover 不为空
        if (!TextUtils.isEmpty(coverUrl)) {
            val selectedMovie = BkgMovieResp()
            selectedMovie.id = selectedId
            selectedMovie.cover_url = coverUrl
            selectedMovie.uploader_name = uploaderName
            selectedMovie.video_url = videoUrl
            if (size <= 0) {
                bgMovies.add(selectedMovie)
            } else {
                if (targetMovie == null) {
                    bgMovies.add(0, selectedMovie)
                } else {
                    bgMovies.remove(targetMovie)
                    bgMovies.add(0, targetMovie)
                }
            }
        }
        return bgMovies
    }

    /**
     * Tapping the selected index again only re-posts it. Otherwise any running download is
     * cancelled first, then an existing local file is used, else the video is downloaded.
     */
    fun selectBgMovie(index: Int) {
        if (index == selectedIndex) {
            // 强制刷新 不下载文件 神奇操作
            downloadedIndex.setValue(index)
            return
        }
        selectedIndex = index
        downloadTask?.let {
            downloader.cancelDownload(it)
            downloadTask = null
        }
        // index must lie within the posted list; the null check only covers bgMovies having no
        // value yet.
        val movie = bgMovies.getValue()?.get(index)
        if (movie != null) {
            val bgId: Long = movie.id
            val videoUrl: String? = movie.video_url
            // A recorded path counts only while its file still exists, so a deleted cache file is
            // downloaded again.
            if (!TextUtils.isEmpty(localPaths[bgId]) && File(localPaths[bgId]).exists()) {
                downloadedIndex.setValue(index)
            } else if (!TextUtils.isEmpty(videoUrl)) {
                // An empty name from buildFileName skips the download, and nothing is posted.
                val desiredFilePath = downloader.buildFileName(bgId, videoUrl!!)
                if (desiredFilePath.isNotEmpty()) {
                    WhaleBkgMovieFileManager.instance.setCapacity(30)
                    downloadTask = downloader.download(videoUrl!!, desiredFilePath, false, object : WhaleDownloadManager.IDownloadListener {
                        override fun onProgress(progress: Int, max: Int) {
                        }

                        override fun onDownloadSuccess(path: String) {
                            // Results for an index that is no longer selected are dropped: the
                            // path is not recorded and nothing is posted, so a late download
                            // cannot override a newer choice.
                            if (index == selectedIndex) {
                                val bgId = bgMovies.getValue()?.get(index)?.id
                                localPaths[bgId!!] = path
                                downloadedIndex.setValue(index)
                            }
                        }

                        override fun onDownloadFail(code: Int, msg: String) {
                            if (index == selectedIndex) {
                                selectedIndex = -1
                                downloadTask = null
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * The player is stopped in every case, but playback restarts only if bgId has a local path.
     * The FeedItem carries the path in title and the cover in content, and becomes feedModel for
     * pause, resume and stop.
     */
    fun prepareFeedModel(cover: String, bgId: Long) {
        videoPlayer?.stopPlayback()
        val localPath = getLocalPath(bgId)
        if (!TextUtils.isEmpty(localPath)) {
            val feedItem = FeedItem()
            feedItem.content = cover
            feedItem.title = localPath
            feedItem.feedKey = bgId.toString()
            feedModel = feedItem
            videoPlayer?.play(feedItem)
        }
    }

    fun replay() {
        videoPlayer?.replay()
    }


    /**
     * This method, resumeVideo and stopVideo do nothing until prepareFeedModel has set feedModel;
     * resumeVideo replays that stored item.
     */
    fun pauseVideo() {
        feedModel?.let {
            videoPlayer?.pause()
        }
    }

    fun resumeVideo() {
        feedModel?.let {
            videoPlayer?.play(it)
        }
    }

    fun stopVideo() {
        feedModel?.let {
            videoPlayer?.stopPlayback()
        }
    }

}
