package com.selvanix.music.uikit.lego;

import android.arch.lifecycle.Lifecycle;

import java.util.List;

/**
 * The Lego adapter under the names that its other callers use.
 */
public class LegoAdapter extends LegoRecyclerAdapter {

    public void onAttached(Lifecycle lifecycle) {
        bindLifecycle(lifecycle);
    }

    public void setData(List<?> list) {
        setDataList(list);
    }

    /**
     * Appends the items after those shown.
     */
    public void addDataList(List<?> list) {
        if (list != null && !list.isEmpty()) {
            int start = getDataList().size();
            getDataList().addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }
}
