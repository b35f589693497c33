package com.veltetia.player.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.veltetia.player.data.settings.RemoteShortcutKeys
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.data.settings.ShortcutAction
import com.veltetia.player.ui.theme.StarSecondaryButton
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.update.UpdateInfo
import com.veltetia.player.update.UpdateManager
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * 设置页：遥控器快捷键、播放淡入淡出、更新检查、列表显示、格式转换选项。
 * 离开本页时结束正在进行的按键捕获。
 */
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)
    // 离开组合时取消快捷键捕获，避免下一次按键被误绑定
    DisposableEffect(settings) { onDispose { settings.cancelShortcutCapture() } }

    // These settings are not backed by Compose state in the store, so the screen keeps its own copy.
    var fade by remember { mutableStateOf(settings.fadeEnabled) }
    var autoUpdate by remember { mutableStateOf(settings.autoCheckUpdate) }
    var kbps by remember { mutableStateOf(settings.converterKbps) }
    var autoImport by remember { mutableStateOf(settings.converterAutoImport) }
    var musicFolder by remember { mutableStateOf(settings.converterOutputToMusicFolder) }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateMessage by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .glassSurface(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp), elevation = 8.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp), tint = textPrimary)
            }
            Text("设置", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("遥控器快捷键") {
                ShortcutAction.values().forEach { action ->
                    ShortcutRow(settings, action)
                }
                settings.shortcutMessage?.let { Text(it, color = glowBlue, fontSize = 12.sp) }
                StarSecondaryButton(onClick = { settings.resetShortcuts() }) {
                    Text("恢复默认按键", color = textPrimary, fontSize = 13.sp)
                }
            }

            Section("播放") {
                SwitchRow("淡入淡出", fade) { fade = it; settings.fadeEnabled = it }
            }

            Section("更新") {
                SwitchRow("启动时自动检查更新", autoUpdate) { autoUpdate = it; settings.autoCheckUpdate = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StarSecondaryButton(onClick = {
                        updateMessage = "正在检查…"
                        scope.launch {
                            runCatching {
                                val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
                                UpdateManager.check(PackageInfoCompat.getLongVersionCode(pkg).toInt())
                            }.onSuccess {
                                updateMessage = if (it.hasUpdate) null else "已是最新版本"
                                if (it.hasUpdate) updateInfo = it
                            }.onFailure { updateMessage = "检查失败：" + UpdateManager.cloud.userMessage(it) }
                        }
                    }) { Text("检查更新", color = textPrimary, fontSize = 13.sp) }
                    updateMessage?.let {
                        Spacer(Modifier.width(10.dp))
                        Text(it, color = textSecondary, fontSize = 12.sp)
                    }
                }
            }

            Section("列表显示") {
                SliderRow("行高", settings.listRowHeight, 48..96) { settings.listRowHeight = it }
                SliderRow("备注字号", settings.listRemarkFontSize, 10..20) { settings.listRemarkFontSize = it }
                SliderRow("歌名字号", settings.listSongFontSize, 9..18) { settings.listSongFontSize = it }
                SwitchRow("显示歌手", settings.listShowArtist) { settings.listShowArtist = it }
                SwitchRow("显示专辑", settings.listShowAlbum) { settings.listShowAlbum = it }
                SwitchRow("显示时长", settings.listShowDuration) { settings.listShowDuration = it }
                SwitchRow("显示添加日期", settings.listShowAddedDate) { settings.listShowAddedDate = it }
                SwitchRow("显示所在列表", settings.listShowPlaylist) { settings.listShowPlaylist = it }
            }

            Section("格式转换") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("MP3 码率", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    listOf(128, 192, 256, 320).forEach { value ->
                        Text(
                            "${value}k",
                            color = if (value == kbps) glowBlue else textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (value == kbps) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.clickable { kbps = value; settings.converterKbps = value }.padding(6.dp),
                        )
                    }
                }
                SwitchRow("转换后自动导入曲库", autoImport) { autoImport = it; settings.converterAutoImport = it }
                SwitchRow("输出到音乐文件夹", musicFolder) { musicFolder = it; settings.converterOutputToMusicFolder = it }
            }
        }
    }

    updateInfo?.let { UpdateDialog(it) { updateInfo = null } }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().glassSurface(RoundedCornerShape(16.dp), elevation = 4.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** 一个动作的已绑定按键（点 × 移除）与「添加」；捕获中显示「请按键…」，再点取消。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShortcutRow(settings: SettingsStore, action: ShortcutAction) {
    val capturing = settings.shortcutCapturing == action
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(action.title, color = textPrimary, fontSize = 14.sp, modifier = Modifier.width(84.dp))
        FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val codes = settings.shortcutBindings[action].orEmpty()
            if (codes.isEmpty()) Text("未设置", color = textHint, fontSize = 12.sp)
            codes.forEach { code ->
                Row(
                    Modifier.glassSurface(RoundedCornerShape(10.dp), elevation = 0.dp).padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(RemoteShortcutKeys.name(code), color = textSecondary, fontSize = 12.sp)
                    IconButton(onClick = { settings.removeShortcut(action, code) }, modifier = Modifier.size(26.dp)) {
                        Icon(Icons.Filled.Close, "移除${RemoteShortcutKeys.name(code)}", Modifier.size(14.dp), tint = textHint)
                    }
                }
            }
        }
        Text(
            if (capturing) "请按键…" else "添加",
            color = glowBlue,
            fontSize = 13.sp,
            modifier = Modifier
                .clickable { if (capturing) settings.cancelShortcutCapture() else settings.beginShortcutCapture(action) }
                .padding(8.dp),
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SliderRow(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label $value", color = textPrimary, fontSize = 14.sp, modifier = Modifier.width(96.dp))
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            modifier = Modifier.weight(1f),
        )
    }
}
