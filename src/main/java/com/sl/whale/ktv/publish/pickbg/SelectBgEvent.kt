package com.sl.whale.ktv.publish.pickbg

import com.selvanix.music.eventcenter.IEvent

/**
 * This carries the chosen item and its local file path. The path is empty for items without a
 * video.
 */
class SelectBgEvent(selectBgMovie: BkgMovieResp, localPath: String) : IEvent {

    val selectBgMovie = selectBgMovie

    val localPath = localPath

}
