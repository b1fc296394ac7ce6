package com.selvanix.music.common.service.paging;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvanix.music.uikit.statelayout.StateLayout;
import com.sl.whale.R;

/**
 * A screen that shows a paged list: its view model, the views it is shown in, and what the user
 * does to them. {@link PagedListFragment} and {@link XiamiPagedListActivity} are such screens.
 */
public interface PagedListHost<Req, Resp, Item> {

    PagedListViewModel<Req, Resp, Item> onCreateViewModel();

    void onPagedListAdapterCreated(PagedListAdapter adapter);

    default int getRecyclerViewId() {
        return R.id.recycleView;
    }

    default int getStateViewId() {
        return R.id.layout_state;
    }

    default int getSwipeRefreshLayoutId() {
        return R.id.swipe_refresh_layout;
    }

    default boolean onEnableSwipeRefresh() {
        return false;
    }

    /**
     * The user pulled the list down: it loads again from the first page.
     */
    default void onRefresh() {
        onCreateViewModel().submit();
    }

    /**
     * Joins the host's view model to the views under root: the list with its adapter, the state
     * view (loading, empty, error; a tap after an error retries) and the pull to refresh.
     */
    static void bind(PagedListHost<?, ?, ?> host, LifecycleOwner owner, View root) {
        PagedListViewModel<?, ?, ?> viewModel = host.onCreateViewModel();
        RecyclerView recyclerView = root.findViewById(host.getRecyclerViewId());
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        PagedListAdapter adapter = new PagedListAdapter(viewModel);
        host.onPagedListAdapterCreated(adapter);
        recyclerView.setAdapter(adapter);

        StateLayout stateLayout = host.getStateViewId() == 0 ? null : root.findViewById(host.getStateViewId());
        if (stateLayout != null) {
            stateLayout.setOnClickStateLayoutListener(state -> viewModel.retry());
        }
        SwipeRefreshLayout swipe = !host.onEnableSwipeRefresh() || host.getSwipeRefreshLayoutId() == 0
                ? null : root.findViewById(host.getSwipeRefreshLayoutId());
        if (swipe != null) {
            swipe.setOnRefreshListener(host::onRefresh);
        }
        Observer<Object> refreshDone = value -> {
            if (swipe != null && !viewModel.isLoading()) {
                swipe.setRefreshing(false);
            }
        };
        viewModel.getListData().observe(owner, adapter::submitList);
        viewModel.getFooterData().observe(owner, state -> {
            adapter.setFooterState(state);
            refreshDone.onChanged(state);
        });
        viewModel.getStateData().observe(owner, state -> {
            if (stateLayout != null) {
                stateLayout.changeState(state);
            }
            refreshDone.onChanged(state);
        });
    }
}
