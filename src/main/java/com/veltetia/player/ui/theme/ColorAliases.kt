package com.veltetia.player.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 调用方使用的小写写法，指向 Color.kt 与 Glass.kt 的定义。
val bgDark: Color get() = BgDark
val panelDark: Color get() = PanelDark
val panelDark2: Color get() = PanelDark2
val textPrimary: Color get() = TextPrimary
val textSecondary: Color get() = TextSecondary
val textHint: Color get() = TextHint
val brandBlue: Color get() = BrandBlue
val glowBlue: Color get() = GlowBlue
val accentViolet: Color get() = AccentViolet
val dangerColor: Color get() = DangerColor
val successColor: Color get() = SuccessColor
val dividerGray: Color get() = DividerGray
val cardBlueTop: Color get() = CardBlueTop
val cardBlueBottom: Color get() = CardBlueBottom
val cardBlueTopInactive: Color get() = CardBlueTopInactive
val cardBlueBottomInactive: Color get() = CardBlueBottomInactive
val ColorAccent: Color get() = GlowBlue
val glassBorderColor: Color get() = GlassBorderColor
val scrimColor: Color get() = ScrimColor
val listRowBorderColor: Color get() = ListRowBorderColor
val rowHoverBorderColor: Color get() = RowHoverBorderColor
val rowHoverGlowColor: Color get() = RowHoverGlowColor
val rowSelectedBorderColor: Color get() = RowSelectedBorderColor
val rowSelectedGlowColor: Color get() = RowSelectedGlowColor
val rowGlassBrush: Brush get() = RowGlassBrush
val rowSelectedBrush: Brush get() = RowSelectedBrush
val primaryGradientBrush: Brush get() = PrimaryGradientBrush
