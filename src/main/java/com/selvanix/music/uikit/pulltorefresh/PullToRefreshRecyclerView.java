package com.selvanix.music.uikit.pulltorefresh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Pull to refresh around a RecyclerView. With auto-load on and more to come, reaching the end of
 * the list loads more without a pull.
 */
public class PullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {
    private boolean mHasMore;
    private boolean mAutoLoadEnable;

    public PullToRefreshRecyclerView(Context context) {
        super(context);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshRecyclerView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshRecyclerView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (mAutoLoadEnable && mHasMore && isReadyForPullEnd()) {
                    startRefresh(true);
                }
            }
        });
        return recyclerView;
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public void setAutoLoadEnable(boolean enable) {
        mAutoLoadEnable = enable;
    }

    /** At the top: the first row is shown with its top edge in view. */
    @Override
    protected boolean isReadyForPullStart() {
        return !getRefreshableView().canScrollVertically(-1);
    }

    /** At the bottom: the list cannot scroll further down. */
    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollVertically(1);
    }
}
