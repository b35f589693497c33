/*
 * Renders the song availability report as a top bar with a back arrow, a scrollable body with the
 * summary and one card per problem category, and a bottom row of report actions.
 * HealthReportScreen holds no state of its own. It reads the HealthReport it is given and passes
 * user actions to the caller's callbacks for relocate, remove, remove-all, recheck and back. Only
 * the export action is handled here: copyProblemList builds a text list and places it on the
 * clipboard. ProblemGroup draws one category's songs with RowAction links, and ReportAction draws
 * the bottom buttons.
 */
package com.veltetia.player.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.HealthReport
import com.veltetia.player.ui.theme.dangerColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.successColor
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary

/**
 * 歌曲可用性检查报告。
 * 显示正常/丢失/损坏/未知各多少首；提供「导出问题清单」（复制到剪贴板），
 * 对丢失项提供「重新定位」/ 移除，损坏项提供移除。
 */
@Composable
fun HealthReportScreen(
    report: HealthReport,
    onRelocate: (SongEntity) -> Unit,
    onRemove: (SongEntity) -> Unit,
    onRemoveAll: () -> Unit,
    onRecheck: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // System back is always intercepted while this screen is composed and goes to the same onBack
    // as the top-bar arrow, so the caller decides where navigation goes.
    BackHandler(enabled = true) { onBack() }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .glassSurface(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp), elevation = 8.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = textPrimary, modifier = Modifier.size(20.dp))
            }
            Text("可用性检查报告", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives the body the height left between the top bar and the action row, so the
        // actions stay pinned at the bottom while the list scrolls.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(summaryText(report), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

            // problemCount chooses between the success message and the groups. An empty group
            // draws nothing, so with 2 missing and 0 broken songs only the missing card appears.
            if (report.problemCount == 0) {
                Text("没有发现问题，全部歌曲均可正常播放。", color = successColor, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
            } else {
                ProblemGroup("丢失", dangerColor, report.missing, showRelocate = true, onRelocate = onRelocate, onRemove = onRemove)
                // Broken songs get no relocate link, only removal.
                ProblemGroup("损坏", Color(0xFFFFA726), report.broken, showRelocate = false, onRelocate = onRelocate, onRemove = onRemove)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on context and report, this keeps the same click lambda until the report
            // changes, instead of handing ReportAction a new one on every recomposition.
            val exportProblems = remember(context, report) { { copyProblemList(context, report) } }
            // Export and remove-all are disabled when problemCount is 0, while recheck depends
            // only on allIds being non-empty.
            ReportAction(text = "导出问题清单", enabled = report.problemCount > 0, onClick = exportProblems)
            ReportAction(text = "移除全部失效项", enabled = report.problemCount > 0, onClick = onRemoveAll)
            // The weighted spacer takes the free width and pushes the recheck button to the right
            // end.
            Spacer(modifier = Modifier.weight(1f))
            ReportAction(text = "重新检查", enabled = report.allIds.isNotEmpty(), onClick = onRecheck)
        }
    }
}

/**
 * For example, total 10, ok 7, 2 missing, 1 broken and unknown 0 give "共 10 首：正常 7 / 丢失 2 / 损坏 1".
 * The unknown part is appended only when unknown is above 0.
 */
private fun summaryText(report: HealthReport): String {
    val base = "共 ${report.total} 首：正常 ${report.ok} / 丢失 ${report.missing.size} / 损坏 ${report.broken.size}"
    return if (report.unknown > 0) "$base / 未知 ${report.unknown}" else base
}

/** 把丢失/损坏项（标题 + 路径）逐行复制到剪贴板。 */
private fun copyProblemList(context: Context, report: HealthReport) {
    // A section header is added only for a non-empty list. Each entry is two spaces, then the
    // title, falling back to title when displayTitle is blank, then a tab, then the path, falling
    // back to uri when dataPath is blank. With both lists empty the copied text is empty.
    val lines = mutableListOf<String>()
    if (report.missing.isNotEmpty()) {
        lines.add("丢失：")
        report.missing.forEach { s -> lines.add("  ${s.displayTitle.ifBlank { s.title }}\t${s.dataPath.ifBlank { s.uri }}") }
    }
    if (report.broken.isNotEmpty()) {
        lines.add("损坏：")
        report.broken.forEach { s -> lines.add("  ${s.displayTitle.ifBlank { s.title }}\t${s.dataPath.ifBlank { s.uri }}") }
    }
    // The new clip replaces whatever was on the clipboard, and the toast is the only confirmation
    // shown to the user.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("可用性问题清单", lines.joinToString("\n")))
    Toast.makeText(context, "问题清单已复制", Toast.LENGTH_SHORT).show()
}

@Composable
private fun ProblemGroup(
    title: String,
    color: Color,
    songs: List<SongEntity>,
    showRelocate: Boolean,
    onRelocate: (SongEntity) -> Unit,
    onRemove: (SongEntity) -> Unit,
) {
    // Returning early draws no card at all for an empty category.
    if (songs.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassSurface(RoundedCornerShape(14.dp), elevation = 6.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(modifier = Modifier.width(6.dp))
            // The header shows the category and its count, for example "丢失（3）" for three missing
            // songs.
            Text("${title}（${songs.size}）", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        songs.forEach { song ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) with single-line ellipsis keeps the action links visible at the end
                // of the row however long the title is.
                Text(
                    text = song.displayTitle.ifBlank { song.title },
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (showRelocate) {
                    // Keyed on the song and the callback, each row keeps a stable click lambda
                    // across recompositions.
                    val relocateSong = remember(song, onRelocate) { { onRelocate(song) } }
                    RowAction(text = "重新定位", onClick = relocateSong)
                }
                val removeSong = remember(song, onRemove) { { onRemove(song) } }
                RowAction(text = "移除", onClick = removeSong)
            }
        }
    }
}

@Composable
private fun RowAction(text: String, onClick: () -> Unit) {
    // The clip comes before clickable so the ripple follows the rounded shape. The padding comes
    // after clickable so the touch area includes it.
    Text(
        text = text,
        color = glowBlue,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@Composable
private fun ReportAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // enabled sets both the colour, textSecondary or textHint, and whether clickable reacts at
    // all, so a disabled button ignores taps.
    Text(
        text = text,
        color = if (enabled) textSecondary else textHint,
        fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .glassSurface(RoundedCornerShape(10.dp), elevation = 0.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        maxLines = 1,
    )
}
