/*
 * Decides, from screen-pixel rectangles, whether a block is visible enough and placed near the
 * middle of the screen. The Rect overload only unpacks its bounds into the coordinate overload.
 * isFeedCentered applies a stricter test: the part of the block clipped to the screen must be
 * large and must cover the screen's centre point. Both checks clip to the origin and the given
 * screen size, and neither keeps any state.
 */
package com.example

import android.graphics.Rect
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Проверяет, достаточно ли блок виден на экране и находится ли он в центральной зоне.
 */
object AttentionViewability {
    fun isCentered(bounds: Rect, screenWidth: Int, screenHeight: Int): Boolean {
        return isCentered(bounds.left, bounds.top, bounds.right, bounds.bottom, screenWidth, screenHeight)
    }

    fun isCentered(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        val width = right - left
        val height = bottom - top
        // Empty or inverted blocks and non-positive screen sizes fail at once, before any clipping
        // or division.
        if (width <= 0 || height <= 0 || screenWidth <= 0 || screenHeight <= 0) return false

        val visibleLeft = left.coerceAtLeast(0)
        val visibleTop = top.coerceAtLeast(0)
        val visibleRight = right.coerceAtMost(screenWidth)
        val visibleBottom = bottom.coerceAtMost(screenHeight)
        val visibleWidth = visibleRight - visibleLeft
        val visibleHeight = visibleBottom - visibleTop
        if (visibleWidth <= 0 || visibleHeight <= 0) return false

        // Areas are multiplied as Long so large rectangles cannot overflow Int.
        val visibleArea = visibleWidth.toLong() * visibleHeight
        val fullArea = width.toLong() * height
        val visibilityRatio = if (fullArea > 0) visibleArea.toDouble() / fullArea else 0.0
        // A tall block passes even when the ratio is low. For example, a 1080×4000 block showing
        // 1200 px on a 2400-px screen has a ratio of 0.3, but 1200 ≥ 1080.
        val enoughReadableSurface = visibilityRatio >= 0.55 || visibleHeight >= screenHeight * 0.45f

        // Центр блока должен попадать в зону чтения около центра экрана.
        val centerY = (top + bottom) / 2
        // The centre uses the unclipped coordinates, so it is the centre of the whole block rather
        // than of its visible part.
        val centerX = (left + right) / 2
        // On a 2400-px-tall screen, the block's centre must lie within 432 px of y=1200.
        val centeredVertically = kotlin.math.abs(centerY - screenHeight / 2) <= screenHeight * 0.18f
        val centeredHorizontally = kotlin.math.abs(centerX - screenWidth / 2) <= screenWidth * 0.30f

        return enoughReadableSurface && centeredVertically && centeredHorizontally
    }

    fun isFeedCentered(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        if (right <= left || bottom <= top || screenWidth <= 0 || screenHeight <= 0) return false
        val visibleLeft = left.coerceAtLeast(0)
        val visibleTop = top.coerceAtLeast(0)
        val visibleRight = right.coerceAtMost(screenWidth)
        val visibleBottom = bottom.coerceAtMost(screenHeight)
        val visibleWidth = visibleRight - visibleLeft
        // Negative widths or heights are not rejected here, but they fail the size thresholds on
        // the next check.
        val visibleHeight = visibleBottom - visibleTop

        // Видимая часть должна быть достаточно большой и накрывать центральную точку экрана.
        if (visibleWidth < screenWidth * 0.45f || visibleHeight < screenHeight * 0.22f) return false
        // The centre point is tested inclusively against the visible edges, for example (540,1200)
        // on a 1080×2400 screen.
        val centerY = screenHeight / 2
        val centerX = screenWidth / 2
        return visibleTop <= centerY && visibleBottom >= centerY &&
            visibleLeft <= centerX && visibleRight >= centerX
    }
}
