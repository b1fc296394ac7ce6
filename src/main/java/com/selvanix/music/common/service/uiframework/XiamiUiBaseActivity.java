package com.selvanix.music.common.service.uiframework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selvanix.music.uibase.framework.UiModelActionBarHelper;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.stack.back.BackEvent;
import com.selvanix.music.uibase.ui.statusbar.StatusBarHelper;

/**
 * The base screen. onCreate reads the launch params (intent extras and the query of the intent's
 * URL), then calls initBundle, onContentViewInit, onActionViewCreated (when the ui model has an
 * action bar), onContentViewCreated, initView, initListener and initData, in that order.
 */
public abstract class XiamiUiBaseActivity extends AppCompatActivity {
    private static final long FAST_CLICK_INTERVAL = 500;

    protected UiModelActionBarHelper mUiModelActionBarHelper;
    protected UiModelActionBarHelper.ActionViewBack mActionViewBack;
    protected UiModelActionBarHelper.ActionViewTitle mActionViewTitle;

    /** The launch params (a field: Context has a getParams() of its own). */
    public BundleParams params;
    private long mLastDownTime;

    /** The launch params as a Bundle: the extras, with each query parameter of the intent's URL. */
    static Bundle paramsOf(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent == null) {
            return bundle;
        }
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                bundle.putString(name, data.getQueryParameter(name));
            }
        }
        if (intent.getExtras() != null) {
            bundle.putAll(intent.getExtras());
        }
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = BundleParams.fromBundle(paramsOf(getIntent()));
        initBundle(params.getBundle());
        int uiModel = initUiModel();
        if ((uiModel & UiModelActionBarHelper.UI_MODEL_IMMERSIVE) != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        StatusBarHelper.setDarkStatusBar(this, initStatusBarDark());
        FrameLayout container = new FrameLayout(this);
        View content = onContentViewInit(getLayoutInflater(), container, savedInstanceState);
        if (UiModelActionBarHelper.hasActionBar(uiModel)) {
            mUiModelActionBarHelper = new UiModelActionBarHelper(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            mActionViewBack = mUiModelActionBarHelper.getActionViewBack();
            mActionViewTitle = mUiModelActionBarHelper.getActionViewTitle();
            mActionViewTitle.setTitle(initActionBarTitle());
        }
        ViewGroup root = UiModelActionBarHelper.layout(this, uiModel, mUiModelActionBarHelper, content);
        if (isApplySkinBg()) {
            root.setBackgroundColor(0xFF1E1E23);
        }
        setContentView(root);
        if (mUiModelActionBarHelper != null) {
            onActionViewCreated(mUiModelActionBarHelper);
        }
        onContentViewCreated(content);
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        params = BundleParams.fromBundle(paramsOf(intent));
    }

    public abstract View onContentViewInit(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public View inflaterView(LayoutInflater inflater, int layoutRes, ViewGroup container) {
        return (inflater != null ? inflater : getLayoutInflater()).inflate(layoutRes, container, false);
    }

    public void initBundle(Bundle bundle) {
    }

    public void onActionViewCreated(UiModelActionBarHelper uiModelActionBarHelper) {
    }

    public void onContentViewCreated(View view) {
    }

    public void initView() {
    }

    public void initListener() {
    }

    public void initData() {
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

    /** Whether the screen takes the app's dark background. */
    public boolean isApplySkinBg() {
        return true;
    }

    /** Whether the status bar is dark, with light icons. */
    public boolean initStatusBarDark() {
        return true;
    }

    /** Whether a skin change may restyle the status bar; the app has one skin, so none comes. */
    public boolean needUpdateStatusBarWithinSkin() {
        return true;
    }

    /** Whether a second touch within 500 ms of the last one is dropped. */
    public boolean isNeedInterruptFastClick() {
        return false;
    }

    public FragmentManager getOptimizedFragmentManager() {
        return getSupportFragmentManager();
    }

    public void finishSelfActivity() {
        finish();
    }

    /** Returns true when the screen has handled the back press itself. */
    public boolean onBaseBackPressed(BackEvent backEvent) {
        return false;
    }

    @Override
    public void onBackPressed() {
        BackEvent event = new BackEvent();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof XiamiUiBaseFragment && fragment.isVisible()
                    && ((XiamiUiBaseFragment) fragment).onBaseBackPressed(event)) {
                return;
            }
        }
        if (!onBaseBackPressed(event)) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isNeedInterruptFastClick() && ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();
            if (now - mLastDownTime < FAST_CLICK_INTERVAL) {
                return true;
            }
            mLastDownTime = now;
        }
        return super.dispatchTouchEvent(ev);
    }
}
