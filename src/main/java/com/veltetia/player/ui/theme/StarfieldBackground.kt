/*
 * Draws an animated night-sky backdrop: a cropped bitmap that depends on orientation, with
 * twinkling dots painted over it and caller content stacked on top. A fixed list of tiers defines
 * a pool of candidate stars, `generateStars` keeps an evenly spaced subset of them, and
 * `drawStars` redraws that subset every frame from one shared looping progress value.
 */
package com.veltetia.player.ui.theme

import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.veltetia.player.R
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Nebula 主题的动景背景。
 *
 * 结构由 [StarfieldBackground] 完成：
 * - 底层：nebula 位图（竖/横屏切换）
 * - 顶层：Canvas 绘制的闪烁星点
 *
 * 约束：
 * - 生成固定 seed → 星点位置稳定
 * - 默认密度 56 星；竖屏时特定区域内的星点亮度打折
 * - 不响应交互
 */
private data class StarTier(
    val count: Int,
    val radiusDp: Float,
    val baseAlpha: Float,
    val color: Color,
    val glow: Boolean,
)

/**
 * x and y are fractions of the canvas size, and phase is an offset added to the shared progress
 * value.
 */
private data class Star(
    val x: Float,
    val y: Float,
    val radiusDp: Float,
    val alpha: Float,
    val color: Color,
    val phase: Float,
    val glow: Boolean,
)

// 移动端默认星点数
private const val MOBILE_STAR_COUNT = 56

/**
 * The tier order matters because one running index walks through the tiers in this order. The
 * counts add up to a pool of 410 candidates.
 */
private val TIERS = listOf(
    StarTier(200, 1.0f, 0.50f, StarCyan, glow = false),
    StarTier(110, 1.6f, 0.78f, Color(0xFFCFE3FF), glow = false),
    StarTier( 30, 2.2f, 1.00f, Color(0xFFFFFFFF), glow = true),
    StarTier( 70, 1.2f, 0.66f, Color(0xFFCFE3FF), glow = false),
)

// 确定性伪随机种子：星点位置稳定。
private const val SEED = 20261015

@Composable
fun StarfieldBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // This value picks the bitmap, and in portrait it also dims the stars that fall in the bands
    // checked by `avoidScale`.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT

    // 单个无限动画以 6s 周期驱动所有星点的闪烁相位
    val infinite = rememberInfiniteTransition(label = "starfield")
    val t by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "twinkle",
    )

    Box(modifier = modifier.fillMaxSize()) {
        // 底层：nebula 背景图
        Image(
            painter = painterResource(
                if (portrait) R.drawable.nebula_bg_portrait else R.drawable.nebula_bg_landscape,
            ),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )

        // 顶层：Canvas 绘制星点
        Box(
            modifier = Modifier
                .matchParentSize()
                .drawWithCache {
                    // The list is built in the cache block, so frames reuse it. Only `t` is read
                    // in `onDrawBehind`, so each animation tick redraws the stars without building
                    // the list again.
                    val stars = generateStars(MOBILE_STAR_COUNT, portrait)
                    onDrawBehind {
                        drawStars(stars, t)
                    }
                },
        )

        // content 直接叠在星点层上
        content()
    }
}

private fun generateStars(count: Int, portrait: Boolean): List<Star> {
    // 1. 所有档位的星点总数。
    val totalOriginal = TIERS.sumOf { it.count }

    // 2. 按固定步长从全部原始位置中均匀抽取 count 个。
    //    保证各星座/亮星形状不受影响，只是密度降低。
    val selected = HashSet<Int>(count * 2)
    // 均匀采样：从 0..totalOriginal 中按步长取
    for (i in 0 until count) {
        // With 410 candidates and 56 stars the step is about 7.32. So i=1 gives index 7, and i=55
        // gives 402.6, which rounds to 403. Every index stays below 410.
        val idx = (i * (totalOriginal.toDouble() / count)).roundToInt()
        selected.add(idx)
    }

    val rnd = Mulberry32(SEED)
    val stars = ArrayList<Star>(count)
    var globalIdx = 0

    for (tier in TIERS) {
        for (i in 0 until tier.count) {
            // All four draws happen for every candidate, selected or not. This keeps each index
            // tied to the same random values whatever `count` is.
            val rx = rnd.next()
            val ry = rnd.next()
            val ra = rnd.next()
            val rp = rnd.next()
            // 仅保留被采样选中的位置
            if (globalIdx in selected) {
                // The tier brightness is scaled by 0.82 to 1.0. For example, 0.78 with ra=0.5
                // gives about 0.71, and in a portrait band this drops to about 0.21.
                val baseAlpha = tier.baseAlpha * (0.82f + ra * 0.18f)
                val alpha = if (portrait) baseAlpha * avoidScale(rx, ry) else baseAlpha
                stars += Star(rx, ry, tier.radiusDp, alpha, tier.color, rp, tier.glow)
            }
            globalIdx++
        }
    }
    return stars
}

/**
 * `phi` runs from 0 to 1 once per cycle, so each star's brightness swings between 35% and 100% of
 * its alpha. For example, phase 0.25 at t=0 gives phi=1, which is full alpha.
 */
private fun DrawScope.drawStars(stars: List<Star>, t: Float) {
    stars.forEach { star ->
        val phi = sin((t + star.phase) * 6.2831855f) * 0.5f + 0.5f
        // a = base * (0.35 + phi * 0.65)
        val a = star.alpha * (0.35f + phi * 0.65f)
        val cx = star.x * size.width
        val cy = star.y * size.height
        val r = star.radiusDp.dp.toPx()

        // glow 层：亮星有 3 倍半径的光晕
        if (star.glow) {
            // The halo is drawn first so that the solid core is painted over it.
            drawCircle(
                color = star.color.copy(alpha = a * 0.28f),
                radius = r * 3f,
                center = Offset(cx, cy),
            )
        }
        drawCircle(
            color = star.color.copy(alpha = a),
            radius = r,
            center = Offset(cx, cy),
        )
    }
}

/**
 * Only y decides the result, and the range ends are inclusive.
 */
private fun avoidScale(x: Float, y: Float): Float {
    // 落在这两个纵向区间内的星点亮度降为 0.3
    val inTopCluster = y in 0f..0.095f
    val inBottomCluster = y in 0.145f..0.845f
    return if (inTopCluster || inBottomCluster) 0.3f else 1f
}
