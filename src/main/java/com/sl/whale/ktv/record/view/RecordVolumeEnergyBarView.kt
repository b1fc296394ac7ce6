/*
 * Draws a vertical volume meter of 14 slanted bars whose lit count follows the recording level.
 * config sets the geometry in dp and converts it to pixels. It must run before drawing, since
 * every size starts at zero. setCurrentLevel turns a level fraction into a count of lit bars and
 * requests a redraw. onDraw paints the bars top to bottom, coloring each by its index counted from
 * the bottom.
 */
package com.sl.whale.ktv.record.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.selvanix.music.util.DensityUtil

/**
 * 录音页面的声音音量显示View
 */
class RecordVolumeEnergyBarView : View {

    /**
     * One Paint is shared by all bars, and its color is reset before each line.
     */
    private val mPaint = Paint()
    private var mStartX = 0f
    private var mStartY = 0f
    private var mItemWidth = 0f
    private var mItemHeight = 0f
    private var mItemMargin = 0f
    private var mBiasOffset = 0f
    /**
     * Number of lit bars. Any bar whose index is above it is drawn gray.
     */
    private var mCurrentItemCount = 0

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        mPaint.run {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
    }

    constructor(context: Context) : super(context) {
        mPaint.run {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        mPaint.run {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.ROUND
        }
    }

    fun config(x: Float,
               y: Float,
               width: Float,
               height: Float,
               marginH: Float,
               biasOffset: Float) {
        mStartX = DensityUtil.dp2px(x).toFloat()
        mStartY = DensityUtil.dp2px(y).toFloat()
        mItemWidth = DensityUtil.dp2px(width).toFloat()
        mItemHeight = DensityUtil.dp2px(height).toFloat()
        mItemMargin = DensityUtil.dp2px(marginH).toFloat()
        mBiasOffset = DensityUtil.dp2px(biasOffset).toFloat()
        // Stroke width equals item height, so each line renders as a bar that thick with round
        // ends.
        mPaint.strokeWidth = mItemHeight
    }

    fun setCurrentLevel(level: Float) {
        // Truncates: level 0.9 gives 12.6, so 12 bars light. Level 0 lights none, and any level at
        // or above 1 lights all 14.
        mCurrentItemCount = (MAX_ITEM_COUNT * level).toInt()
        invalidate()
    }

    /**
     * Index 1 is the bottom bar. With all 14 lit, 1–11 are green, 12 orange, and 13–14 red. With a
     * count of 7, 1–7 are green and 8–14 gray.
     */
    private fun getColorFromIndex(index: Int): Int {
        return when {
            index > mCurrentItemCount -> DEFAULT_VOLUME_COLOR
            index < MID_THRESHOLD -> LOW_VOLUME_COLOR
            index == MID_THRESHOLD -> MID_VOLUME_COLOR
            index <= HIGH_THRESHOLD -> HIGH_VOLUME_COLOR
            else -> DEFAULT_VOLUME_COLOR
        }
    }

    private fun draw(canvas: Canvas, color: Int, startX: Float, startY: Float) {
        mPaint.color = color
        // The line ends mBiasOffset lower than it starts, which gives each bar its slant.
        canvas.drawLine(startX, startY, startX + mItemWidth, startY + mBiasOffset, mPaint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas ?: return
        var startY: Float = mStartY
        for (i in 0 until MAX_ITEM_COUNT) {
            // i = 0 maps to index 14, so the topmost bar stands for the highest level.
            val color = getColorFromIndex(MAX_ITEM_COUNT - i)
            // Advances before drawing, so the first bar sits one margin plus one height below
            // mStartY.
            startY += mItemMargin + mItemHeight
            draw(canvas, color, mStartX, startY)
        }
    }

    companion object {


        /**
         * 1.5 / 14
         */
        const val DEGREE_ONE = 0.10714286f

        /**
         * 默认灰色
         */
        private val DEFAULT_VOLUME_COLOR = Color.parseColor("#1AFFFFFF")

        /**
         * 绿色
         */
        private val LOW_VOLUME_COLOR = Color.parseColor("#FF49C250")

        /**
         * 橙色
         */
        private val MID_VOLUME_COLOR = Color.parseColor("#FFFC9801")

        /**
         * 红色
         */
        private val HIGH_VOLUME_COLOR = Color.parseColor("#FFF60060")

        /**
         * 最大格数
         */
        private const val MAX_ITEM_COUNT = 14

        private const val MID_THRESHOLD = 12

        private const val HIGH_THRESHOLD = 14
    }
}
