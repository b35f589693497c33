/*
 * Shows an available app update in a dialog and moves it through three phases kept in remembered
 * Compose state: a prompt, a download with live progress, and an error screen. The update and
 * retry buttons both call startDownload. It switches to DOWNLOADING, then on a composition-scoped
 * coroutine downloads the APK on the IO dispatcher, writes each reported percentage into state and
 * passes the file to the installer. Success calls onDismiss. Any thrown exception moves to ERROR
 * with its message. When forceUpdate is set, every user-facing close control is hidden and back or
 * outside dismissal is ignored.
 */
package com.veltetia.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.dangerColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.panelDark2
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.update.UpdateInfo
import com.veltetia.player.update.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 新版本提示弹窗：
 *  - PROMPT：展示版本号 / 体积 / 更新日志，「立即更新」（强更时无「稍后」）
 *  - DOWNLOADING：进度条，下载完成后由 UpdateManager 调起系统安装器
 *  - ERROR：失败原因 + 关闭 / 重试
 * 强更时不可关闭（无取消按钮、点击外部不消失）。
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition, so the download
    // coroutine lives no longer than the dialog.
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(UpdatePhase.PROMPT) }
    // Integer percent of the download. The text shows it as is, and the bar divides it by 100.
    var progress by remember { mutableIntStateOf(0) }
    var errorMsg by remember { mutableStateOf("") }

    // Progress and message are reset before launching, so a retry from ERROR starts the bar at 0
    // and clears the old error text.
    fun startDownload() {
        phase = UpdatePhase.DOWNLOADING
        progress = 0
        errorMsg = ""
        scope.launch {
            // runCatching wraps both download and install, so a failure in either step lands in
            // onFailure and the ERROR phase.
            runCatching {
                // The IO dispatcher keeps the blocking download and install calls off the main
                // thread.
                withContext(Dispatchers.IO) {
                    // The progress callback writes straight into the state, which recomposes the
                    // percentage text and bar. installApk runs only after downloadApk has returned
                    // the file.
                    val file = UpdateManager.downloadApk(context, info) { progress = it }
                    UpdateManager.installApk(context, file)
                }
            }.onSuccess {
                // 安装器已交给系统；关闭弹窗即可，安装界面接管后续流程
                onDismiss()
            }.onFailure {
                // If the exception carries no message, a fixed fallback text is shown instead.
                errorMsg = it.message ?: "下载失败，请稍后重试"
                phase = UpdatePhase.ERROR
            }
        }
    }

    // The onSuccess path above calls onDismiss directly, so the dialog also closes after a
    // successful forced update even though this check blocks manual closing.
    Dialog(onDismissRequest = {
        // 强更不可关闭；下载中亦不允许手动关闭以免半截
        if (!info.forceUpdate && phase != UpdatePhase.DOWNLOADING) onDismiss()
    }) {
        // Content stacks top to bottom: header row, optional changelog, then the action area for
        // the current phase.
        Column(
            Modifier
                .fillMaxWidth()
                .glassSurface(RoundedCornerShape(20.dp))
                .padding(22.dp),
        ) {
            // 标题行
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(brandBlue.copy(alpha = .18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.SystemUpdate, null, Modifier.size(24.dp), tint = glowBlue)
                }
                Spacer(Modifier.width(12.dp))
                // The weight makes the title column take the remaining width, which keeps the
                // close button pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "发现新版本 v${info.versionName}",
                        color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    // The size line appears only when sizeText is non-null; otherwise the title
                    // stands alone.
                    info.sizeText?.let {
                        Text(it, color = textHint, fontSize = 11.sp)
                    }
                }
                // Uses the same condition as onDismissRequest, so the visible close button and
                // back or outside dismissal agree.
                if (!info.forceUpdate && phase != UpdatePhase.DOWNLOADING) {
                    IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                        Icon(Icons.Filled.Close, "关闭", Modifier.size(18.dp), tint = textHint)
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // 更新日志
            if (info.changelog.isNotEmpty()) {
                // This block and the spacer after it appear only when the changelog is non-empty,
                // so an empty list leaves no gap.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    info.changelog.forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("·", Modifier.width(14.dp), color = glowBlue, fontSize = 13.sp)
                            Text(line, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // Each recomposition renders exactly one action area, chosen by the current phase.
            when (phase) {
                UpdatePhase.PROMPT -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Under force update only the update button is emitted, and its weight of
                        // 1f makes it fill the whole row.
                        if (!info.forceUpdate) {
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f).height(44.dp),
                            ) { Text("以后再说", color = textSecondary, fontSize = 14.sp) }
                        }
                        // Starting the download flips phase to DOWNLOADING at once, which hides
                        // both these buttons and the header close button before any network work
                        // begins.
                        Button(
                            onClick = { startDownload() },
                            modifier = Modifier.weight(1f).height(44.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = brandBlue,
                                contentColor = Color.White,
                            ),
                        ) { Text("立即更新", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                // The download phase has no buttons. It ends only when the coroutine reaches
                // onSuccess or onFailure.
                UpdatePhase.DOWNLOADING -> {
                    Text(
                        "正在下载… $progress%",
                        color = textPrimary, fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    // The lambda form reads progress on each frame. For example, a percent of 37
                    // gives 37 / 100f = 0.37 of the track filled.
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                        color = glowBlue,
                        trackColor = panelDark2,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "下载完成后将自动打开安装器，请按提示完成安装",
                        color = textHint, fontSize = 11.sp,
                    )
                }
                UpdatePhase.ERROR -> {
                    // Shows the exception message, or the fallback text, captured in onFailure.
                    Text(errorMsg, color = dangerColor, fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A force update offers only the retry, as in PROMPT.
                        if (!info.forceUpdate) {
                            // Cancel leaves the dialog through onDismiss without retrying. It
                            // exists only when the update is optional.
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f).height(42.dp),
                            ) { Text("取消", color = textSecondary, fontSize = 14.sp) }
                        }
                        // Retry calls startDownload again, which resets progress to 0, clears the
                        // message and returns to DOWNLOADING.
                        Button(
                            onClick = { startDownload() },
                            modifier = Modifier.weight(1f).height(42.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = brandBlue, contentColor = Color.White,
                            ),
                        ) {
                            Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("重试", fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
