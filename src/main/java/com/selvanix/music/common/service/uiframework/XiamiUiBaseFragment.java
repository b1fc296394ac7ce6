package com.selvanix.music.common.service.uiframework;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selvanix.music.uibase.framework.UiBaseFragment;
import com.selvanix.music.uibase.framework.UiModelActionBarHelper;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.stack.back.BackEvent;

/**
 * The base fragment with params (its arguments) and the action bar of its ui model. Its content
 * is made in onCreateView, or, when initLazyLoad() is true, the first time the fragment is shown;
 * then onActionViewCreated, onContentViewCreated, initView, initListener and initData follow.
 */
public abstract class XiamiUiBaseFragment extends UiBaseFragment {
    protected UiModelActionBarHelper mUiModelActionBarHelper;
    protected UiModelActionBarHelper.ActionViewBack mActionViewBack;
    protected UiModelActionBarHelper.ActionViewTitle mActionViewTitle;

    private BundleParams mParams;
    private FrameLayout mRoot;
    private View mContentView;
    private boolean mContentCreated;

    public BundleParams getParams() {
        if (mParams == null) {
            mParams = BundleParams.fromBundle(getArguments());
        }
        return mParams;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = new FrameLayout(inflater.getContext());
        mContentCreated = false;
        if (!initLazyLoad()) {
            makeContent(inflater, savedInstanceState);
        }
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mContentView != null && !mContentCreated) {
            contentCreated();
        }
    }

    @Override
    protected void onShownChanged(boolean shown) {
        if (shown && mRoot != null && mContentView == null) {
            makeContent(getLayoutInflater(), null);
            contentCreated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoot = null;
        mContentView = null;
        mUiModelActionBarHelper = null;
    }

    private void makeContent(LayoutInflater inflater, Bundle savedInstanceState) {
        int uiModel = initUiModel();
        mContentView = onContentViewInit(inflater, mRoot, savedInstanceState);
        if (UiModelActionBarHelper.hasActionBar(uiModel)) {
            mUiModelActionBarHelper = new UiModelActionBarHelper(inflater.getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && !onBaseBackPressed(new BackEvent())) {
                        getActivity().onBackPressed();
                    }
                }
            });
            mActionViewBack = mUiModelActionBarHelper.getActionViewBack();
            mActionViewTitle = mUiModelActionBarHelper.getActionViewTitle();
            mActionViewTitle.setTitle(initActionBarTitle());
        }
        View layout = UiModelActionBarHelper.hasActionBar(uiModel)
                ? UiModelActionBarHelper.layout(inflater.getContext(), uiModel, mUiModelActionBarHelper, mContentView)
                : mContentView;
        mRoot.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void contentCreated() {
        mContentCreated = true;
        if (mUiModelActionBarHelper != null) {
            onActionViewCreated(mUiModelActionBarHelper);
        }
        onContentViewCreated(mContentView);
        initView();
        initListener();
        initData();
    }

    public void onActionViewCreated(UiModelActionBarHelper uiModelActionBarHelper) {
    }

    public void initView() {
    }

    public void initListener() {
    }

    public void initData() {
    }

    /** Whether the content waits until the fragment is first shown. */
    public boolean initLazyLoad() {
        return false;
    }

    /** A sum of UiModelActionBarHelper.UI_MODEL_* flags; by default the action bar above the content. */
    public int initUiModel() {
        return UiModelActionBarHelper.UI_MODEL_ACTION_BAR;
    }

    public String initActionBarTitle() {
        return "";
    }

    public void updateActionBarTitle(String title) {
        if (mActionViewTitle != null) {
            mActionViewTitle.setTitle(title);
        }
    }

    /** Whether the fragment takes the app's dark background. */
    public boolean isApplySkinBg() {
        return true;
    }

    public FragmentManager getOptimizedFragmentManager() {
        return getChildFragmentManager();
    }

    /** Returns true when the fragment has handled the back press itself. */
    public boolean onBaseBackPressed(BackEvent backEvent) {
        return false;
    }
}
