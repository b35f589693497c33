package com.veltetia.player.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textSecondary

/**
 * UpdateDialog 中使用的可组合 lambda。
 */
internal object `ComposableSingletons$UpdateDialogKt` {
    /**
     * 关闭图标，18dp，textHint 色。
     */
    internal val `lambda$20108279`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(18.dp),
            tint = textHint
        )
    }

    /**
     * OutlinedButton 内容：“以后再说”，textSecondary 色 14sp。
     */
    internal val `lambda$399766315`: @Composable RowScope.() -> Unit = {
        Text(text = "以后再说", color = textSecondary, fontSize = 14.sp)
    }

    /**
     * Button 内容：“立即更新”，14sp Bold。
     */
    internal val `lambda$847751656`: @Composable RowScope.() -> Unit = {
        Text(text = "立即更新", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * OutlinedButton 内容：“取消”，textSecondary 色 14sp。
     */
    internal val `lambda$1573046238`: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = textSecondary, fontSize = 14.sp)
    }

    /**
     * Button 内容：刷新图标 + 间距 + “重试”。
     */
    internal val `lambda$_117364832`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "重试", fontSize = 14.sp)
    }
}
