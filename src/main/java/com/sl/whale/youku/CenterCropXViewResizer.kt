/*
 * Sizes and centers the player container view inside its parent from the reported video
 * dimensions, and passes a matching render cut mode to the player. Construction registers the
 * resizer on the player event bus, so video-size notifications store width and height and post
 * resize() to the main handler. resize() reads the parent size, falling back to screen size, and
 * scales the video. It then writes the size and margins into the container's FrameLayout params
 * and returns cropMode or xOffsetMode. setVideoCutMode turns such a mode value into the player's
 * cut mode constant plus x/y offsets.
 */
package com.sl.whale.youku

import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import com.sl.whale.util.CountFormatter
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.logtrack.LogTracker
import com.youku.kubus.Event
import com.youku.kubus.Subscribe
import com.youku.kubus.ThreadMode
import com.youku.oneplayer.PlayerContext
import com.youku.player2.plugin.baseplayer.resize.Resizer
import com.youku.uplayer.LogTag

class CenterCropXViewResizer(
        private val playerContext: PlayerContext,
        private val surfaceView: View//不用这个对象
) : Resizer {
    private var aspectRatio = 0f
    private var videoWidth = 0
    private var videoHeight = 0
    private var defaultMode = DEFAULT_MODE
    private var containerHeight = 0
    /**
     * cropMode and xOffsetMode are the values resize() returns and setVideoCutMode accepts; they
     * are separate from the CUT_MODE_* numbers sent to the player.
     */
    private val cropMode = 1
    private val xOffsetMode = 2

    companion object {
        private val DEFAULT_MODE = 0
        private val CUT_MODE_NORMAL = 0
        private val CUT_MODE_X_OFFSET = 1
        private val CUT_MODE_CROP = 2
    }

    /**
     * Runs in the constructor, so playerContainerView must already exist; registering on the event
     * bus is what routes onVideoSizeChanged here.
     */
    init {
        playerContext.playerContainerView.addOnLayoutChangeListener(ContainerLayoutChangeListener(this))
        playerContext.eventBus.register(this)
    }


    private class ContainerLayoutChangeListener(private val mOuter: CenterCropXViewResizer) : View.OnLayoutChangeListener {


        override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
        ) {
            var height = bottom - top
            val width = right - left
            if (height == oldBottom - oldTop && width == oldRight - oldLeft) {
                return
            }
        }
    }


    private fun updateAspectRatio(player: MediaPlayer?, width: Int, height: Int) {
        // Float division, so 1280/720 gives about 1.78 rather than 1; a zero height yields
        // Infinity instead of throwing, and resize() skips that case through its own dimension
        // check.
        setAspectRatio(width * 1.0f / height)
    }


    @Subscribe(eventType = ["kubus://player/notification/on_video_size_change"], priority = 1, threadMode = ThreadMode.POSTING)
    fun onVideoSizeChanged(event: Event) {
        // Expects event data to be a map with Int values under width and height; any other shape
        // makes these casts throw.
        val map = event.data as Map<String, Any>
        this.videoWidth = map["width"] as Int
        this.videoHeight = map["height"] as Int
        updateAspectRatio(null, videoWidth, videoHeight)
    }

    override fun setAspectRatio(widthHeightRatio: Float) {
        LogTracker.logTagged("ykvideo", "CenterCropXViewResizer setAspectRatio: $widthHeightRatio")
        this.aspectRatio = widthHeightRatio
        // ThreadMode.POSTING runs the subscriber on the publisher's thread, so the layout change
        // is posted to the main handler before touching view params.
        MainHandler.handler.post { resize() }
    }

    override fun resize(): Int {
        var cutMode: Int = defaultMode
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            // Recomputed from the stored dimensions, so the ratio passed into setAspectRatio is
            // replaced here.
            this.aspectRatio = 1f * this.videoWidth / this.videoHeight
            val container = playerContext.playerContainerView.getParent() as View
            var maxWidth = container.width
            var maxHeight = container.height

            // parent not measured yet
            if (maxWidth == 0) {
                maxWidth = CountFormatter.getScreenWidth(AppContextHolder.getContext())
            }

            if (maxHeight == 0) {
                maxHeight = CountFormatter.getScreenHeight(AppContextHolder.getContext())
            }
            containerHeight = maxHeight
            var scalerWidth: Int
            var scalerHeight: Int


            // Landscape or square video takes the parent width; e.g. 1920x1080 in a 1080x1920
            // parent gives ratio 1.78, height 607 and top margin (1920-607)/2 = 656.
            if (this.aspectRatio >= 1) {
                scalerHeight = (maxWidth / this.aspectRatio).toInt()
                scalerWidth = maxWidth
                cutMode = cropMode
            } else {
                // Portrait picks crop only when the width scale beats the height scale; 720x1280
                // in 1080x1920 gives 1.5 versus 1.5, so xOffsetMode.
                cutMode = if (maxWidth.toDouble() / videoWidth > containerHeight.toDouble() / videoHeight) {
                    cropMode
                } else {
                    xOffsetMode
                }
                // Fills the height, then widens to the parent if short; 720x1280 in 1080x1800
                // gives width 1012, so width becomes 1080 and height 1920.
                scalerHeight = maxHeight
                scalerWidth = (scalerHeight * this.aspectRatio).toInt()
                if (scalerWidth < maxWidth) {
                    scalerWidth = maxWidth
                    scalerHeight = (scalerWidth / this.aspectRatio).toInt()
                }
            }


            // Negative when the scaled size exceeds the parent, e.g. top -60 in the case above,
            // centering the overflow.
            val left = (maxWidth - scalerWidth) / 2
            val top = (maxHeight - scalerHeight) / 2
            val right = left + scalerWidth
            val bottom = top + scalerHeight
            LogTracker.logMessage("CenterCropXViewResizer videoWidth:" + videoWidth + " videoHeight:" + videoHeight + " resizeWidth:" + scalerWidth + " resizeHeight:" + scalerHeight)
            val outerView = playerContext.playerContainerView
            // The container's params must be FrameLayout.LayoutParams or the casts below throw.
            outerView.getLayoutParams().width = scalerWidth
            outerView.getLayoutParams().height = scalerHeight
            (outerView.getLayoutParams() as FrameLayout.LayoutParams).leftMargin = left
            (outerView.getLayoutParams() as FrameLayout.LayoutParams).topMargin = top
            (outerView.getLayoutParams() as FrameLayout.LayoutParams).rightMargin = right
            (outerView.getLayoutParams() as FrameLayout.LayoutParams).bottomMargin = bottom
            playerContext.playerContainerView.requestLayout()
        } else {
            LogTracker.logTagged("ykvideo", "videoWidth or videoHeight == 0")
        }
        // Stays defaultMode when either dimension is still zero.
        return cutMode
    }

    fun setVideoCutMode(mode: Int) {

        var cutmode: Int
        var xoffset: Float
        var xoffsetset: Float
        var yoffset: Float
        // Any unknown mode falls back to the normal cut with both offsets at zero; nothing reaches
        // the player when it is null.
        if (mode == defaultMode) {
            cutmode = CUT_MODE_NORMAL
            xoffsetset = 0.0f
            yoffset = 0.0f
            xoffset = xoffsetset
        } else if (mode == xOffsetMode) {
            cutmode = CUT_MODE_X_OFFSET
            xoffsetset = 0.0f
            yoffset = 0.5f
            xoffset = xoffsetset
        } else if (mode == cropMode) {
            cutmode = CUT_MODE_CROP
            xoffsetset = 0.5f
            yoffset = 0.0f
            xoffset = xoffsetset
        } else {
            cutmode = CUT_MODE_NORMAL
            xoffsetset = 0.0f
            yoffset = 0.0f
            xoffset = xoffsetset
        }
        LogTracker.logTagged(LogTag.TAG_PLAYER, "setVideoCutMode --> cutMode: $cutmode / xoffset: $xoffset / yoffset: $yoffset")
        playerContext.player?.setVideoRendCutMode(cutmode, xoffset, yoffset)
        return
    }


}
