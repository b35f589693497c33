package com.veltetia.player.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Nebula 配色的单一源。大写名是定义，小写名与其他写法指向它们。
val BgDark: Color = Color(0xFF101218)
val PanelDark: Color = Color(0xFF161A2E)
val PanelDark2: Color = Color(0xFF1E2440)
val TextPrimary: Color = Color(0xFFFFFFFF)
val TextSecondary: Color = Color(0xFFCFE3FF)
val TextHint: Color = Color(0xFF8E9BBE)
val BrandBlue: Color = Color(0xFF3D6BF0)
val GlowBlue: Color = Color(0xFF9ABAFF)
val AccentViolet: Color = Color(0xFF7A4BE8)
val StarCyan: Color = Color(0xFF8FE3FF)
val DangerColor: Color = Color(0xFFFF8A80)
val SuccessColor: Color = Color(0xFF66BB6A)
val DividerGray: Color = Color(0x2996AAFF)
val CardBlueTop: Color = Color(0xFF2A3F8F)
val CardBlueBottom: Color = Color(0xFF1A2658)
val CardBlueTopInactive: Color = Color(0xFF222A48)
val CardBlueBottomInactive: Color = Color(0xFF161C34)

/** 浮层等主题外的颜色。 */
data class ExtendedColors(val overlay: Color)

val LocalExtendedColors = staticCompositionLocalOf { ExtendedColors(overlay = PanelDark) }
