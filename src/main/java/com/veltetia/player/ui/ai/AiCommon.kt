/*
 * Shared Compose building blocks for the AI pages, plus pure helpers that turn backend status and
 * ledger codes into Chinese labels and colours and format times for display. The scaffold stacks a
 * fixed-height glass top bar above a content box that takes the remaining height. The loading,
 * error and empty views each fill their parent and centre their content. The composables hold no
 * state of their own and are driven only by their parameters, so callers pick which state view to
 * show.
 */
package com.veltetia.player.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.ui.theme.StarLoading
import com.veltetia.player.ui.theme.StarPrimaryButton
import com.veltetia.player.ui.theme.dangerColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.successColor
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary

/** AI 相关页面的通用外壳与小组件。 */

@Composable
fun AiPageScaffold(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .glassSurface(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp), elevation = 8.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = AiCommonComposableSingletons.backIconContent)
            Column(Modifier.weight(1f)) {
                Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // A null subtitle emits nothing, leaving the title as the only line in the column.
                if (subtitle != null) Text(subtitle, color = textHint, fontSize = 11.sp)
            }
            // Actions come after the weighted title column, so they are pushed to the end of the
            // bar.
            actions()
        }
        // The weight makes this box take the height left over after the 52dp bar, which only works
        // because the outer column fills its parent.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}

@Composable
fun AiLoading(text: String = "加载中…") {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarLoading()
            Spacer(Modifier.width(10.dp))
            Text(text, color = textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
fun AiError(message: String, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = dangerColor, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            // The spacer above is emitted even without a retry callback, so the message keeps a
            // 12dp gap below it.
            if (onRetry != null) {
                OutlinedButton(onClick = onRetry) { Text("重试", color = glowBlue) }
            }
        }
    }
}

@Composable
fun AiEmpty(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textHint, fontSize = 13.sp)
    }
}

@Composable
fun AiCard(content: @Composable ColumnScope.() -> Unit) {
    // The glass surface is applied before the padding, so the background spans the full width and
    // only the children are inset by 14dp.
    Column(
        Modifier.fillMaxWidth().glassSurface(RoundedCornerShape(14.dp), elevation = 8.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) { content() }
}

/** 全宽主按钮，加载中时禁用并显示进度圈。 */
@Composable
fun AiPrimaryButton(text: String, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    StarPrimaryButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = enabled && !loading
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp)
    }
}

/**
 * Two codes share the pending-check label. Unknown non-blank codes are shown raw, and a blank code
 * gets a generic in-progress label.
 */
fun aiStatusLabel(status: String): String = when (status) {
    "queued" -> "排队中"
    "running" -> "生成中"
    "review" -> "待核查"
    "submission_unknown" -> "待核查"
    "succeeded" -> "已完成"
    "partial_success" -> "部分成功"
    "submitting" -> "正在提交"
    "accepted" -> "已受理"
    "fetching" -> "正在保存"
    "failed" -> "失败"
    else -> status.ifBlank { "处理中" }
}

/**
 * Any status other than the three listed, including in-progress and unknown codes, falls back to
 * glowBlue.
 */
fun aiStatusColor(status: String): Color = when (status) {
    "succeeded" -> successColor
    "failed" -> dangerColor
    "partial_success" -> Color(0xFFFFB74D)
    else -> glowBlue
}

/**
 * Unknown ledger types are returned unchanged rather than mapped to a fallback.
 */
fun ledgerTypeLabel(type: String): String = when (type) {
    "grant" -> "发放"
    "reserve" -> "预留"
    "settle" -> "消费"
    "adjust" -> "调整"
    "release" -> "退回"
    else -> type
}

fun shortTime(iso: String): String {
    if (iso.isBlank()) return ""
    // Text of the form yyyy-MM-ddTHH:mm:ss becomes "MM-dd HH:mm". Without a 'T', both substring
    // calls return the whole string, so the result is its last five characters, a space, then its
    // first five.
    return runCatching { iso.substringBefore('T').takeLast(5) + " " + iso.substringAfter('T').take(5) }
        .getOrDefault(iso.take(16))
}

fun formatSeconds(sec: Int): String {
    // Zero or negative durations show a placeholder instead of a time.
    if (sec <= 0) return "--:--"
    val m = sec / 60; val s = sec % 60
    // Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
    return "%d:%02d".format(m, s)
}
