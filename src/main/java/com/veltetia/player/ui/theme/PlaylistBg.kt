package com.veltetia.player.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

/**
 * 歌单背景样式（PlaylistEntity.bgStyleJson）：{"color":"#RRGGBB","color2":"#RRGGBB","opacity":0.8}。
 * 没有 color2 时是纯色；opacity 同时作用于两端。
 */
data class PlaylistBg(val color: Color, val color2: Color? = null, val opacity: Float = 1f) {
    fun toJson(): String = JSONObject().apply {
        put("color", hex(color))
        color2?.let { put("color2", hex(it)) }
        put("opacity", opacity.toDouble())
    }.toString()
}

private fun hex(c: Color) = String.format("#%06X", c.toArgb() and 0xFFFFFF)

/** 解析歌单背景；空串、null 或无法解析时返回 null（即默认外观）。 */
fun parsePlaylistBg(json: String?): PlaylistBg? {
    if (json.isNullOrBlank()) return null
    return try {
        val o = JSONObject(json)
        val color = Color(android.graphics.Color.parseColor(o.getString("color")))
        val color2 = o.optString("color2").takeIf { it.isNotEmpty() }
            ?.let { Color(android.graphics.Color.parseColor(it)) }
        PlaylistBg(color, color2, o.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f))
    } catch (e: Exception) {
        null
    }
}

/**
 * 背景上的文字颜色：按两端颜色以 opacity 叠在深色底（BgDark）上的平均亮度，
 * 亮于 0.179（与黑、白对比度相等的分界）用深色字，否则白字。
 */
fun textColor(bg: PlaylistBg): Color {
    val base = BgDark.luminance()
    val meanLuminance = listOf(bg.color, bg.color2 ?: bg.color)
        .map { it.luminance() * bg.opacity + base * (1f - bg.opacity) }
        .average()
    return if (meanLuminance > 0.179) BgDark else Color.White
}
