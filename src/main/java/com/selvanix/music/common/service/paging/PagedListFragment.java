package com.selvanix.music.common.service.paging;

import android.view.View;

import com.selvanix.music.common.service.uiframework.XiamiUiBaseFragment;

/**
 * A fragment that shows the paged list of {@link #onCreateViewModel()} in the views its content
 * names (see {@link PagedListHost}).
 */
public abstract class PagedListFragment<Req, Resp, Item> extends XiamiUiBaseFragment
        implements PagedListHost<Req, Resp, Item> {

    @Override
    public void onContentViewCreated(View view) {
        super.onContentViewCreated(view);
        PagedListHost.bind(this, getViewLifecycleOwner(), view);
    }
}
