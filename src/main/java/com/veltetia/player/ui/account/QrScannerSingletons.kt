package com.veltetia.player.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.veltetia.player.ui.theme.TextPrimary

/**
 * Lambdas held here are built once, so composables receiving them get the same instance across
 * recompositions.
 */
private object QrScannerSingletons {
    /**
     * The RowScope receiver fits a Button content slot.
     */
    val buttonText: @Composable RowScope.() -> Unit = { Text("授予相机权限") }
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            tint = TextPrimary,
        )
    }
}
