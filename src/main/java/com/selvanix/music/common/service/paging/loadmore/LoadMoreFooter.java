package com.selvanix.music.common.service.paging.loadmore;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sl.whale.R;

/**
 * The row at the end of a paged list: loading, a failed load that a tap retries, or the end.
 */
public class LoadMoreFooter {
    private FooterState mState = FooterState.LOADING;

    public FooterState getState() {
        return mState;
    }

    public void setState(FooterState state) {
        mState = state;
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Runnable onRetry) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paged_list_load_more_footer, parent, false);
        view.setOnClickListener(v -> {
            if (mState == FooterState.FAIL) {
                onRetry.run();
            }
        });
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        holder.itemView.findViewById(R.id.load_more_progress).setVisibility(mState == FooterState.LOADING ? View.VISIBLE : View.GONE);
        ((TextView) holder.itemView.findViewById(R.id.load_more_text)).setText(mState == FooterState.LOADING ? R.string.lists_loading
                : mState == FooterState.FAIL ? R.string.lists_load_failed : R.string.lists_no_more);
    }
}
