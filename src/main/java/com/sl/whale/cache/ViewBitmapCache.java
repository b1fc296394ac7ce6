/*
 * Renders a View into a Bitmap and keeps that Bitmap on the view itself, in the tag
 * key_bitmap_cache, beside a dirty flag in key_bitmap_dirty_cache. A Builder sets the measure
 * width and the background color. snapshot lays out a view that has no size yet, reallocates the
 * Bitmap when its size no longer fits, and redraws only when the flag is true or reuse is off.
 * With reuse on, a view that has changed must get its dirty tag set to true before it is redrawn.
 */
package com.sl.whale.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.View.MeasureSpec;

import com.sl.whale.R;

/**
 * 1、定义缓存结构
 * 2、生成缓存
 * 3、沾满缓存的后更新缓存
 * 4、获取缓存
 */

public class ViewBitmapCache {

    /**
     * Always replaced in the constructor by the builder's value, which defaults to true.
     */
    private boolean reuseBitmap = false;//是否重用缓存

    /**
     * RGB_565 has no alpha, so areas the view leaves transparent show backgroundColor.
     */
    private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
    @ColorInt
    private int backgroundColor = Color.WHITE;

    public static class Builder {
        private boolean reuseBitmap = true;//是否重用缓存
        private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
        @ColorInt
        private int backgroundColor = Color.WHITE;
        /**
         * 0 leaves the measure width unspecified; a positive value forces that exact width.
         */
        private int width;

        public ViewBitmapCache build() {
            return new ViewBitmapCache(this);
        }


        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackgroundColor(@ColorInt int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }

    private int width;

    private ViewBitmapCache(Builder config) {
        this.reuseBitmap = config.reuseBitmap;
        this.bitmapConfig = config.bitmapConfig;
        this.width = config.width;
        this.backgroundColor = config.backgroundColor;
    }

    /**
     * 生成一张View的快照
     */
    public Bitmap snapshot(View view) {
        //1、首先检查是否有可复用画布
        Bitmap viewBitmap = (Bitmap) view.getTag(R.id.key_bitmap_cache);

        Boolean isDirty = (Boolean) view.getTag(R.id.key_bitmap_dirty_cache);

        // A view with zero width and height has not been laid out, so it is measured and laid out
        // here; width 720 gives an exact 720-pixel width and whatever height the content asks for.
        if (view.getWidth() + view.getHeight() == 0) {
            view.measure(
                    width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        int w = view.getWidth();
        int h = view.getHeight();

        // A cached 720x300 Bitmap for a view that is now 720x400 is recycled and replaced, and the
        // new one is marked dirty so it gets drawn.
        if (viewBitmap == null || viewBitmap.isRecycled() || viewBitmap.getWidth() != w || viewBitmap.getHeight() != h) {
            if (viewBitmap != null && !viewBitmap.isRecycled()) {
                viewBitmap.recycle();
            }
            viewBitmap = Bitmap.createBitmap(w, h, bitmapConfig);
            view.setTag(R.id.key_bitmap_cache, viewBitmap);
            isDirty = true;
        }

        //2、如果缓存是脏的、或者如果不让复用缓存，则重新制作缓存
        if (isDirty || !reuseBitmap) {
            // Clears the pixels of the earlier drawing before the view paints over them.
            viewBitmap.eraseColor(backgroundColor);
            Canvas canvas = new Canvas(viewBitmap);
            view.draw(canvas);
            // With reuse on, later calls return this Bitmap untouched until the tag is set to true
            // again.
            view.setTag(R.id.key_bitmap_dirty_cache, false); //当前快照是不脏的
        }
        // The returned Bitmap is the same object held in the view tag, so a later call that
        // resizes the view recycles the Bitmap handed out here.
        return viewBitmap;
    }

}
