/*
 * Holds reusable composable lambdas for labels, toolbar icons and menu entries, so each can be
 * passed straight into a content slot as one shared top-level value. The ones with a RowScope
 * receiver lay out an icon, a spacer and Chinese text in a row, and the rest render a single icon
 * or text.
 */
package com.veltetia.player.ui.portrait

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.veltetia.player.ui.theme.textPrimary

/**
 * The RowScope receiver means this can only run inside a row slot; the icon has a null description
 * because the text beside it already names the action.
 */
val cloudLabelLambda: @Composable RowScope.() -> Unit =
    { Icon(Icons.Filled.Cloud, null, Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)); Text("云空间", fontSize = 13.sp) }

@Suppress("SpellCheckingInspection") val AiCreateLabelLambda: @Composable RowScope.() -> Unit =
    { Icon(Icons.Filled.AutoAwesome, null, Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)); Text("AI创作", fontSize = 13.sp) }

val ConvertMp3LabelLambda: @Composable RowScope.() -> Unit =
    { Icon(Icons.Filled.Transform, null, Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)); Text("转MP3", fontSize = 13.sp) }

/**
 * With no visible text, these icons carry their own content description and take their tint from
 * the theme's textPrimary.
 */
val RefreshIconLambda: @Composable () -> Unit =
    { Icon(Icons.Filled.Refresh, "刷新媒体库", Modifier.size(22.dp), tint = textPrimary) }

val SettingsIconLambda: @Composable () -> Unit =
    { Icon(Icons.Filled.Settings, "设置", Modifier.size(22.dp), tint = textPrimary) }

/**
 * Text without explicit styling picks up LocalTextStyle, so these take the look of whichever menu
 * or dialog slot hosts them.
 */
val RenameTextLambda: @Composable () -> Unit =
    { Text("重命名") }

val DeleteTextLambda: @Composable () -> Unit =
    { Text("删除") }

val StyleTextLambda: @Composable () -> Unit =
    { Text("外观") }

val CheckThisListTextLambda: @Composable () -> Unit =
    { Text("检查此歌单") }

val ShareThisListTextLambda: @Composable () -> Unit =
    { Text("分享此列表") }

val SyncThisListTextLambda: @Composable () -> Unit =
    { Text("同步此列表") }

val BackupThisListTextLambda: @Composable () -> Unit =
    { Text("备份此列表到云端") }

