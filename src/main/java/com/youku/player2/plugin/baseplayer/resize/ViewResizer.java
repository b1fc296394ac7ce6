/*
 * Sizes a target view inside its parent to match the video's aspect ratio, or reports which way
 * the video overflows so the player can crop it. The ratio comes from video-size events on the
 * player event bus or from setAspectRatio. A changed ratio, a change in the parent's bounds and a
 * call to setVideoCutMode all rerun resize. In cut mode 0, resize shrinks one dimension to fit and
 * evens both sizes. In any other mode the view fills the parent, and setVideoCutMode turns the
 * returned flag into a render cut mode with crop offsets.
 */
package com.youku.player2.plugin.baseplayer.resize;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.youku.kubus.Event;
import com.youku.kubus.Subscribe;
import com.youku.kubus.ThreadMode;
import com.youku.oneplayer.PlayerContext;

import java.util.Map;

public class ViewResizer implements Resizer {

    private static final int VIDEO_ASPECT_DEFORMATION_DEFAULT = 0;
    private static final int VIDEO_ASPECT_DEFORMATION_WIDTH = 1;
    private static final int VIDEO_ASPECT_DEFORMATION_HEIGHT = 2;

    private PlayerContext mPlayerContext;

    private final View mView;

    private float mTargetAspectRatio;
    private int mVideoOrientation;
    /**
     * Mode 0 makes resize shrink the view to fit. Any other value keeps the parent's size and
     * makes resize return WIDTH or HEIGHT.
     */
    private int mViewCutMode = 0;

    public ViewResizer(PlayerContext playerContext, View targetView) {
        mPlayerContext = playerContext;
        mView = targetView;
        ((View) mView.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    resize();
                }
            }
        });

        // Registration lets the annotated onVideoSizeChanged receive size events.
        mPlayerContext.getEventBus().register(this);
    }


    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Float division, so 1920 by 1080 gives about 1.778. A zero height gives Infinity or NaN,
        // not an exception.
        setAspectRatio(width * 1.0f / height);
    }

    @Subscribe(eventType ="kubus://player/notification/on_video_size_change",priority = 1, threadMode = ThreadMode.POSTING)
    public void onVideoSizeChanged(Event event) {
        Map data = (Map) event.data;

        // The event data must be a Map holding Integer width and height; a missing entry fails
        // when it is unboxed.
        Integer width = (Integer)data.get("width");
        Integer height = (Integer)data.get("height");
        onVideoSizeChanged(null, width, height);
    }

    @Override
    public void setAspectRatio(float f) {
        // An unchanged ratio skips the resize.
        if (mTargetAspectRatio != f) {
            mTargetAspectRatio = f;
            resize();
        }
    }

    public void setVideoCutMode(int mode) {
        float x = 0.0f;
        float y = 0.0f;
        int videoMode = 0;
        mViewCutMode = mode;
        // resize runs with the new mode first, and its flag decides the offsets for mode 4.
        int flag = resize();
        // 模式 4 按 resize() 的结果选择裁切方式
        if (mViewCutMode == 0 || mViewCutMode == 1 || (mViewCutMode == 4 && flag == VIDEO_ASPECT_DEFORMATION_DEFAULT)) {
            videoMode = 0;
            x = 0.0f;
            y = 0.0f;
        } else if (mViewCutMode == 2 || (mViewCutMode == 4 && flag == VIDEO_ASPECT_DEFORMATION_HEIGHT)) {
            videoMode = 1;
            x = 0.0f;
            y = 0.5f;
        } else if (mViewCutMode == 3 || (mViewCutMode == 4 && flag == VIDEO_ASPECT_DEFORMATION_WIDTH)) {
            videoMode = 2;
            x = 0.5f;
            y = 0.0f;
        }
        if (mPlayerContext == null) {
            return;
        }

        if ( mPlayerContext.getPlayer() != null) {
            mPlayerContext.getPlayer().setVideoRendCutMode(videoMode, x, y);
        }
    }

    @Override
    public int resize() {
        int mViewCutStyle = VIDEO_ASPECT_DEFORMATION_DEFAULT;
        int parentWidth = ((ViewGroup) mView.getParent()).getWidth();
        int parentHeight = ((ViewGroup) mView.getParent()).getHeight();
        // A zero-sized parent leaves the layout untouched and returns DEFAULT.
        if (parentWidth != 0 && parentHeight != 0) {
            float videoAspectRatio = mTargetAspectRatio;
            // 视频方向为 1 或 2 时宽高比取倒数
            if (mTargetAspectRatio != 0 && (mVideoOrientation == 1 || mVideoOrientation == 2)) {
                videoAspectRatio = 1.0f / mTargetAspectRatio;
            }
            // A positive value means the video is wider than the parent. In a 1080x1920 parent, a
            // 1.778 video gives about 2.16, so the height becomes round(1080 / 1.778) = 608.
            float aspectDiff = videoAspectRatio / (((float) parentWidth) / parentHeight) - 1.0f;
            int viewWidth = parentWidth;
            int viewHeight = parentHeight;
            if (mViewCutMode == 0) {
                // With null video info or a panorama video, the view keeps the full parent size.
                if (mPlayerContext.getPlayer().getVideoInfo() != null && !mPlayerContext.getPlayer().getVideoInfo().isPanorama()) {
                    if (videoAspectRatio != 0) {
                        if (aspectDiff > 0.0f) {
                            viewHeight = Math.round(parentWidth / videoAspectRatio);
                        } else {
                            viewWidth = Math.round(parentHeight * videoAspectRatio);
                        }
                    }
                }

                // Odd sizes drop by one, so 607 becomes 606.
                if (viewWidth % 2 == 1) {
                    viewWidth -= 1;
                }
                if (viewHeight % 2 == 1) {
                    viewHeight -= 1;
                }
            } else {
                if (aspectDiff > 0.0f) {
                    mViewCutStyle = VIDEO_ASPECT_DEFORMATION_WIDTH;
                } else {
                    mViewCutStyle = VIDEO_ASPECT_DEFORMATION_HEIGHT;
                }
            }
            // The view must already have layout params.
            mView.getLayoutParams().width = viewWidth;
            mView.getLayoutParams().height = viewHeight;
            mView.requestLayout();
        }
        return mViewCutStyle;
    }

    public void setVideoOrientation(int orientation) {
        // The new orientation is not applied until the next resize.
        mVideoOrientation = orientation;
    }

}
