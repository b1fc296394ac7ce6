/*
 * Shows a play icon whose image is picked once from a layout attribute and whose opacity follows
 * whether skinning is on. The constructors chain down to the three-argument one, which picks the
 * image and sets the first alpha; applySkin later recomputes only the alpha.
 */
package com.selvanix.music.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selvanix.music.component.ComponentResources;
import com.selvanix.music.skin.ISkinConsumer;
import com.selvanix.music.skin.SkinManager;

public class PlayIconView extends AppCompatImageView implements ISkinConsumer {
    public PlayIconView(Context context) {
        this(context, null);
    }

    public PlayIconView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayIconView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // When the attribute is absent the type defaults to 0, the plain play icon. The array is
        // recycled before use because only this int is needed from it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ComponentResources.Styleable.XiamiPlayIconView, 0, 0);
        int iconType = typedArray.getInt(ComponentResources.Styleable.XiamiPlayIconView_play_icon_type, 0);
        typedArray.recycle();

        // Values other than 0 or 1 set no image here, leaving whatever the base view already
        // shows.
        if (iconType == 0) {
            this.setImageResource(ComponentResources.Drawable2.icon_play);
        } else if (iconType == 1) {
            this.setImageResource(ComponentResources.Drawable2.icon_mv_play);
        }

        updateIconAlpha();
    }

    /**
     * Skin enabled gives 0.8 opacity and disabled restores 1, so each call simply re-syncs the
     * alpha with the current skin state.
     */
    private void updateIconAlpha() {
        if (SkinManager.getInstance().isSkinEnabled()) {
            this.setAlpha(0.8f);
        } else {
            this.setAlpha(1f);
        }
    }

    @Override
    public void applySkin() {
        updateIconAlpha();
    }
}
