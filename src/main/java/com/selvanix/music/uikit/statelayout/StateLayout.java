package com.selvanix.music.uikit.statelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sl.whale.R;

/**
 * Shows over its content what a page is doing: loading, empty, failed or offline; nothing in
 * INIT, when the content shows. A tap while it shows a state goes to its listener.
 */
public class StateLayout extends FrameLayout {
    public enum State {
        INIT, Loading, Empty, Error, NoNetwork
    }

    public interface OnClickStateLayoutListener {
        void onClick(State state);
    }

    private final LinearLayout mStateView;
    private final ProgressBar mProgress;
    private final TextView mText;
    private State mState = State.INIT;
    private OnClickStateLayoutListener mListener;

    public StateLayout(Context context) {
        this(context, null);
    }

    public StateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStateView = new LinearLayout(context);
        mStateView.setOrientation(LinearLayout.VERTICAL);
        mStateView.setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setTextColor(0xff888888);
        mStateView.addView(mProgress);
        mStateView.addView(mText);
        mStateView.setVisibility(GONE);
        addView(mStateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(mState);
            }
        });
        mStateView.setOnClickListener(v -> performClick());
        setClickable(false);
    }

    public void changeState(State state) {
        mState = state == null ? State.INIT : state;
        mStateView.bringToFront();
        mStateView.setVisibility(mState == State.INIT ? GONE : VISIBLE);
        mProgress.setVisibility(mState == State.Loading ? VISIBLE : GONE);
        mText.setText(mState == State.Loading ? R.string.lists_loading
                : mState == State.Empty ? R.string.lists_empty
                : mState == State.NoNetwork ? R.string.lists_no_network : R.string.lists_load_failed);
        setClickable(mState != State.INIT);
    }

    public State getCurrentState() {
        return mState;
    }

    public void setOnClickStateLayoutListener(OnClickStateLayoutListener listener) {
        mListener = listener;
    }
}
