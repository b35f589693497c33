/*
 * Renders a horizontally scrolling toolbar for a multi-item selection. BatchActionBar shows a
 * count label followed by pill-shaped buttons built by BarAction, and each button forwards its tap
 * to a caller lambda. The parameters alone decide what appears: a false canMove disables one
 * button, while a null remove callback or a false canUndo hides a button.
 */
package com.veltetia.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.rowGlassBrush
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary

@Composable
fun BatchActionBar(
    selectedCount: Int,
    canMove: Boolean,
    canUndo: Boolean,
    onSelectAll: () -> Unit,
    onClear: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRemoveFromList: (() -> Unit)?,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes before horizontalScroll, so the inset stays fixed while the buttons scroll
    // inside it; buttons that overflow the width scroll rather than wrap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(brush = rowGlassBrush)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("已选 $selectedCount 首", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        BarAction("全选", onClick = onSelectAll)
        BarAction("取消选择", onClick = onClear)
        BarAction("加入歌单", onClick = onAddToPlaylist)
        BarAction("删除", onClick = onDelete)
        // When canMove is false, this action stays visible but disabled, unlike the two
        // conditional actions below, which are left out.
        BarAction("调整位置", enabled = canMove, onClick = onMove)
        // A smart cast inside the null check lets the nullable callback be passed as a non-null
        // onClick.
        if (onRemoveFromList != null) BarAction("从本列表移除", onClick = onRemoveFromList)
        if (canUndo) BarAction("撤销", onClick = onUndo)
    }
}

@Composable
private fun BarAction(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabled actions keep their background but switch to the hint color, and clickable ignores
    // taps while enabled is false.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0x331A2650))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (enabled) glowBlue else textHint,
        fontSize = 12.sp,
        maxLines = 1,
    )
}
