package com.selvanix.music.common.service.paging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sl.whale.R;

/**
 * A paged list fragment whose content is, unless it makes its own, the plain paged list layout:
 * the list under pull to refresh, and the state view over it.
 */
public abstract class XiamiPagedListFragment<Req, Resp, Item> extends PagedListFragment<Req, Resp, Item> {

    @Override
    public View onContentViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.paged_list_fragment, container, false);
    }
}
