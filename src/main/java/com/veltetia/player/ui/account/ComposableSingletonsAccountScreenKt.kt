package com.veltetia.player.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.veltetia.player.ui.theme.TextHint

// Static composable lambdas shared by the account screen.
/**
 * Every lambda here captures no state. Each one is created once, and the same instance is
 * handed to its call site on every recomposition, so an unchanged parameter stays equal.
 * Adding a captured value to any of them ends that reuse. The receiver type of each field must
 * match the slot it fills: RowScope for button content, ColumnScope for content placed in a
 * column, and no receiver for label, title or placeholder slots. Changing a receiver breaks
 * the caller's type.
 */
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$AccountScreenKt` {
    /**
     * Empty and loading messages take a ColumnScope receiver so they sit inside the caller's
     * Column. TextHint keeps them visually below primary text.
     */
    internal val `lambda$-1771468751`: @Composable (ColumnScope.() -> Unit) =
        {
            Text("云端还没有可拉取的歌曲", color = TextHint, fontSize = 12.sp)
        }

    internal val `lambda$-1055164889`: @Composable (RowScope.() -> Unit) =
        {
            Text("开始")
        }

    internal val `lambda$1856567794`: @Composable (RowScope.() -> Unit) =
        {
            Text("重试")
        }

    internal val `lambda$1708329600`: @Composable () -> Unit =
        {
            Text("开始同步")
        }

    internal val `lambda$682965677`: @Composable () -> Unit =
        {
            Text("分享码或链接")
        }

    internal val `lambda$-1119401924`: @Composable (RowScope.() -> Unit) =
        {
            Text("返回")
        }

    internal val `lambda$-380004763`: @Composable (RowScope.() -> Unit) =
        {
            Text("取消")
        }

    internal val `lambda$937591322`: @Composable (ColumnScope.() -> Unit) =
        {
            Text("正在分析歌单…", color = TextHint, fontSize = 12.sp)
        }

    internal val `lambda$1441028257`: @Composable (RowScope.() -> Unit) =
        {
            Text("复制", fontSize = 12.sp)
        }
}
