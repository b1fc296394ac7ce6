/*
 * Serializable set of local file paths for one recording, from source media through intermediate
 * PCM and encoded vocal data to the merged result; every path starts empty.
 */
package com.sl.whale.ktv.data

import java.io.Serializable

class RecordPathDetail : Serializable {
    /**
     * 伴奏
     * */
    var accompanyPath: String = ""
    /**
     * 歌词
     * */
    var lyricPath: String = ""
    /**
     * 原唱
     * */
    var originPath: String = ""
    var bkgMoviePath: String = "" //原唱/背景视频本地缓存地址

    var accompanyPcmPath: String = ""//伴奏的本地pcm数据
    var vocalPcmPath: String = ""//人声的本地pcm数据
    var vocalEncodePath: String = ""//人声编码后的数据
    var mergedFilePath: String = ""//人声和伴奏合成后的数据
}
