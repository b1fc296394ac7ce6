/*
 * Names a downloaded background file by its numeric key plus the extension from the URL's last
 * path segment.
 */
package com.sl.whale.ktv.publish.pickbg

import com.sl.whale.util.WhaleDownloadManager
import com.selvanix.music.util.TsFile

import java.io.File

class BkgDownloadManager(dirFile: File) : WhaleDownloadManager(dirFile) {

    fun buildFileName(key: Long, url: String): String {
        val extra = if (!TsFile.isEmpty(url)) {
            val s = url.lastIndexOf('/')
            val e = url.lastIndexOf('?') - 1
            // Only a URL with a '?' after its last slash yields a name: key 12 with .../b.mp4?x=1
            // gives 12.mp4; otherwise the result is just 12.
            if (s in 1..e) {
                url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'))
            } else ""
        } else ""
        return if (TsFile.isEmpty(extra)) key.toString() else {
            val index = extra.lastIndexOf('.')
            if (index < 0) {
                key.toString()
            } else {
                "$key${extra.substring(index)}"
            }
        }
    }

}
