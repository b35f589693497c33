package com.veltetia.player.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pill-shaped label; text is always white and the fill always uses 0.85 alpha, whatever alpha the
 * given color had.
 */
@Composable
private fun CardHealthBadge(label: String, color: Color, modifier: Modifier = Modifier) {
    // Clip precedes background so the fill gets rounded corners; padding follows background so the
    // fill also covers the padded area.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.85f))
            .padding(horizontal = 5.dp, vertical = 1.5.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}
