/*
 * Keeps a banner ad container from measuring larger than a fixed pixel size by rewriting the
 * parent's measure specs before FrameLayout measures itself and its children.
 */
package com.renlarix.sdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout

internal class MaxSizeFrameLayout(
    private val ad: RenlaRixBannerAd,
    private val maxAdWidthPx: Int,
    private val maxAdHeightPx: Int,
    context: Context
): FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both start as the parent's specs, so any dimension the checks leave alone reaches
        // super.onMeasure unchanged.
        var width = widthMeasureSpec
        var height = heightMeasureSpec

        StabilityHelper.automaticallyCatchingAnyException {
            val widthSpecMode = View.MeasureSpec.getMode(width)
            val heightSpecMode = View.MeasureSpec.getMode(height)

            val widthSpecSize = View.MeasureSpec.getSize(width)
            val heightSpecSize = View.MeasureSpec.getSize(height)

            // Cap each dimension at the max ad size, and fix it when the parent leaves it unspecified
            if (widthSpecSize > maxAdWidthPx || widthSpecMode == View.MeasureSpec.UNSPECIFIED) {
                // For example, a parent spec of AT_MOST 500 with a 320 max becomes EXACTLY 320;
                // AT_MOST 300 stays as is.
                width = View.MeasureSpec.makeMeasureSpec(maxAdWidthPx, View.MeasureSpec.EXACTLY)
            }

            if (heightSpecSize > maxAdHeightPx || heightSpecMode == View.MeasureSpec.UNSPECIFIED) {
                height = View.MeasureSpec.makeMeasureSpec(maxAdHeightPx, View.MeasureSpec.EXACTLY)
            }
        }

        // Called outside the block, with whichever specs were set.
        super.onMeasure(width, height)
    }
}
