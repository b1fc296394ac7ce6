package com.selvanix.music.common.service.paging;

import android.arch.lifecycle.Lifecycle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.selvanix.music.common.service.paging.loadmore.FooterState;
import com.selvanix.music.common.service.paging.loadmore.LoadMoreFooter;
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter;
import com.selvanix.music.util.MainHandler;

import java.util.List;

/**
 * The Lego adapter of a paged list: its rows, then the load-more footer. Binding a row near the
 * end asks the view model for the next page.
 */
public class PagedListAdapter extends LegoRecyclerAdapter {
    private static final int TYPE_FOOTER = Integer.MAX_VALUE;

    public final LoadMoreFooter mLoadMoreFooter = new LoadMoreFooter();
    private final PagedListViewModel<?, ?, ?> mViewModel;

    PagedListAdapter(PagedListViewModel<?, ?, ?> viewModel) {
        mViewModel = viewModel;
    }

    public void setLifecycleOwner(Lifecycle lifecycle) {
        bindLifecycle(lifecycle);
    }

    public List<Object> getCurrentList() {
        return getDataList();
    }

    /**
     * Shows the view model's list: a list that starts with the rows shown is an appended page;
     * any other list replaces them.
     */
    void submitList(List<Object> list) {
        List<Object> data = getDataList();
        int oldSize = data.size();
        int oldCount = getItemCount();
        boolean append = oldSize > 0 && list.size() >= oldSize;
        for (int i = 0; append && i < oldSize; i++) {
            append = list.get(i) == data.get(i);
        }
        data.clear();
        data.addAll(list);
        if (append) {
            notifyItemRangeInserted(oldSize, list.size() - oldSize);
        } else {
            notifyItemRangeRemoved(0, oldCount);
            notifyItemRangeInserted(0, getItemCount());
        }
    }

    void setFooterState(FooterState state) {
        mLoadMoreFooter.setState(state);
        if (!getDataList().isEmpty()) {
            notifyItemChanged(getDataList().size());
        }
    }

    @Override
    public int getItemCount() {
        int size = super.getItemCount();
        return size == 0 ? 0 : size + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getDataList().size() ? TYPE_FOOTER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return mLoadMoreFooter.createViewHolder(parent, mViewModel::retry);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            mLoadMoreFooter.bindViewHolder(holder);
            return;
        }
        super.onBindViewHolder(holder, position);
        // Posted: the load changes the list, which may not happen while the list lays out.
        MainHandler.handler.post(() -> mViewModel.loadAround(position));
    }
}
