package com.selvanix.music.uibase.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base fragment: its view comes from onContentViewInit and is handed to onContentViewCreated.
 * onNewResume and onNewPause follow what the user sees: resumed, not hidden, shown by its pager and
 * inside a parent that is shown.
 */
public abstract class UiBaseFragment extends Fragment {
    private boolean mShown;

    public abstract View onContentViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onContentViewCreated(View view) {
    }

    public View inflaterView(LayoutInflater inflater, int layoutRes, ViewGroup container) {
        return (inflater != null ? inflater : getLayoutInflater()).inflate(layoutRes, container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onContentViewInit(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onContentViewCreated(view);
    }

    public void onNewResume() {
    }

    public void onNewPause() {
    }

    /** Whether the fragment is shown to the user now. */
    public boolean isShown() {
        return mShown;
    }

    /** Called when the fragment is first shown or stops being shown, before onNewResume or onNewPause. */
    protected void onShownChanged(boolean shown) {
    }

    private void dispatchShown() {
        Fragment parent = getParentFragment();
        boolean parentShown = parent == null
                || (parent instanceof UiBaseFragment ? ((UiBaseFragment) parent).mShown : parent.getUserVisibleHint());
        boolean shown = isResumed() && getUserVisibleHint() && !isHidden() && parentShown;
        if (shown == mShown) {
            return;
        }
        mShown = shown;
        onShownChanged(shown);
        if (shown) {
            onNewResume();
        } else {
            onNewPause();
        }
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof UiBaseFragment) {
                    ((UiBaseFragment) child).dispatchShown();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchShown();
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchShown();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchShown();
    }
}
