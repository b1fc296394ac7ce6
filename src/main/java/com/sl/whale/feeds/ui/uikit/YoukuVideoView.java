package com.sl.whale.feeds.ui.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sl.whale.feeds.model.FeedItem;
import com.sl.whale.youku.CenterCropXViewResizer;

/**
 * The video view of the feeds and the karaoke screens: the player SDK's picture (through its
 * {@link VideoPlayerController}), centre-cropped, and a loading spinner. It is hidden from reset until the next
 * video's first frame.
 */
public class YoukuVideoView extends FrameLayout {

    private VideoPlayerController mController;
    private final ProgressBar mLoadingProgress;
    private boolean mOnPause;

    public YoukuVideoView(Context context) {
        this(context, null);
    }

    public YoukuVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingProgress = new ProgressBar(context);
        mLoadingProgress.setVisibility(View.GONE);
        addView(mLoadingProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Makes the player; its events carry sessionId.
     */
    public void initPlayer(long sessionId) {
        mController = new VideoPlayerController(this);
        mController.prepare(sessionId);
        mController.attachView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // the picture fills the view, cropped to the video's aspect ratio
        new CenterCropXViewResizer(mController.getPlayerContext(), this);
        mLoadingProgress.bringToFront();
    }

    public void play(FeedItem feedItem) {
        if (mController != null) {
            showLoadingProgress();
            mController.playFeed(feedItem, true);
        }
    }

    public void pause() {
        if (mController != null) {
            mController.pause();
        }
    }

    /**
     * Starts the item with this key again, from position when it is above 0.
     */
    public void resume(String feedKey, int position) {
        if (mController != null) {
            mController.seekToFeed(feedKey, position);
        }
    }

    public void stop() {
        if (mController != null) {
            mController.stopAndClear();
        }
    }

    public void replay() {
        if (mController != null) {
            mController.replay();
        }
    }

    public void onDestroy() {
        if (mController != null) {
            mController.release();
            mController = null;
        }
    }

    public void reset() {
        hideLoadingProgress();
        setVisibility(View.INVISIBLE);
    }

    public boolean isPlaying() {
        return mController != null && mController.isPlaying();
    }

    public boolean isOnPause() {
        return mOnPause;
    }

    public void setOnPause(boolean onPause) {
        mOnPause = onPause;
    }

    public void showLoadingProgress() {
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoadingProgress() {
        mLoadingProgress.setVisibility(View.GONE);
    }

    public void showYoukuVideoView() {
        setVisibility(View.VISIBLE);
        hideLoadingProgress();
    }
}
