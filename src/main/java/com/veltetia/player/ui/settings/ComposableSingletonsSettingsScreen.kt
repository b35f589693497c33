package com.veltetia.player.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltetia.player.ui.theme.textPrimary

/**
 * Holds the back-arrow icon as one shared lambda instance, so every caller passes the same object
 * instead of building a new lambda.
 */
internal object `ComposableSingletons$SettingsScreenKt` {

    /**
     * 返回箭头图标，22dp，textPrimary 色。
     */
    internal val `lambda$1050863413`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = textPrimary,
        )
    }
}
