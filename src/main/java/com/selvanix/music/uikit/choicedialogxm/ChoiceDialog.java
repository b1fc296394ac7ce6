package com.selvanix.music.uikit.choicedialogxm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog whose content sits on a card.
 */
public class ChoiceDialog extends DialogFragment {
    private CardView mCardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCardView = new CardView(inflater.getContext());
        return mCardView;
    }

    public CardView getCardView() {
        return mCardView;
    }
}
