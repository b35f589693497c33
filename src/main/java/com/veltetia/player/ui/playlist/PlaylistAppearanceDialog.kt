/*
 * Edits one playlist's background as a base colour, an optional second gradient colour and an
 * opacity. The dialog's local state is seeded from the stored JSON, and on every recomposition it
 * is rebuilt into a PlaylistBg. That value drives both the live preview and the JSON sent by the
 * buttons. Each button calls its callback and then onDismiss.
 */
package com.veltetia.player.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.PlaylistBg
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.parsePlaylistBg
import com.veltetia.player.ui.theme.textColor

/**
 * Both swatch rows offer these eight colours. The first one is also the base colour when the
 * playlist has no stored style.
 */
private val BgPresets = listOf(
    Color(0xFF3D6BF0), Color(0xFF7A4BE8), Color(0xFF8FE3FF), Color(0xFF2E9E4F),
    Color(0xFFB8860B), Color(0xFFC62828), Color(0xFFE91E63), Color(0xFFF5F5F5),
)

/**
 * 歌单外观：背景颜色（可选渐变第二色）与不透明度。onApply(json) 只改这个歌单，
 * onApplyToAll(json) 用于全部歌单；json 为 null 表示恢复默认外观。
 */
@Composable
fun PlaylistAppearanceDialog(
    playlist: PlaylistEntity,
    onDismiss: () -> Unit,
    onApply: (String?) -> Unit,
    onApplyToAll: (String?) -> Unit,
) {
    // Keyed on playlist.id, so this parse and the three states below reset only when a different
    // playlist is shown, not when bgStyleJson changes for the same id. A null parse falls back to
    // the first preset, no second colour and 0.8 opacity.
    val start = remember(playlist.id) { parsePlaylistBg(playlist.bgStyleJson) }
    var color by remember(playlist.id) { mutableStateOf(start?.color ?: BgPresets[0]) }
    var color2 by remember(playlist.id) { mutableStateOf(start?.color2) }
    var opacity by remember(playlist.id) { mutableStateOf(start?.opacity ?: 0.8f) }
    // Rebuilt from the current states on every recomposition, so the preview text colour and the
    // JSON from each button always match the latest picks.
    val bg = PlaylistBg(color, color2, opacity)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("外观 · ${playlist.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // 预览
                Text(
                    playlist.name,
                    color = textColor(bg),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.horizontalGradient(listOf(color.copy(alpha = opacity), (color2 ?: color).copy(alpha = opacity))),
                            RoundedCornerShape(9.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
                Text("背景颜色", color = TextSecondary, fontSize = 12.sp)
                Swatches(selected = color, onPick = { color = it }, label = "颜色")
                Text("渐变第二色", color = TextSecondary, fontSize = 12.sp)
                // Picking here turns the preview into a gradient. While color2 is null, both
                // gradient stops are color, so the fill looks flat.
                Swatches(selected = color2, onPick = { color2 = it }, label = "第二色")
                // Clearing color2 returns to a solid fill. The check mark shows whenever no second
                // colour is set.
                TextButton(onClick = { color2 = null }) { Text(if (color2 == null) "✓ 纯色" else "纯色") }
                // toInt truncates, so an opacity of 0.8 shows 80% and 0.999 shows 99%.
                Text("不透明度 ${(opacity * 100).toInt()}%", color = TextSecondary, fontSize = 12.sp)
                // Opacity stays between 0.2 and 1, so a saved background is never more than 80%
                // transparent.
                Slider(value = opacity, onValueChange = { opacity = it }, valueRange = 0.2f..1f)
                Row {
                    // Ignores the current picks and sends null for this playlist only.
                    TextButton(onClick = { onApply(null); onDismiss() }) { Text("恢复默认") }
                    // Sends the same JSON as the confirm button, but through onApplyToAll.
                    TextButton(onClick = { onApplyToAll(bg.toJson()); onDismiss() }) { Text("应用到全部") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onApply(bg.toJson()); onDismiss() }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Only the swatch equal to selected gets a 2dp ring, so a null selection rings none. Each swatch's
 * description is the label plus its 1-based index, for example "第二色 3" for the third swatch.
 */
@Composable
private fun Swatches(selected: Color?, onPick: (Color) -> Unit, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        BgPresets.forEachIndexed { i, c ->
            Box(
                Modifier
                    .size(24.dp)
                    .background(c, CircleShape)
                    .border(if (c == selected) 2.dp else 0.dp, GlowBlue, CircleShape)
                    .clickable { onPick(c) }
                    .semantics { contentDescription = "$label ${i + 1}" },
            )
        }
    }
}
