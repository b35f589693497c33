package com.veltetia.player.ui.converter

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltetia.player.ui.theme.textPrimary

internal object ComposableSingletonsConverterScreen {
    /**
     * The key identifies this icon lambda to Compose. Holding it in an object gives every
     * recomposition the same instance instead of a new one.
     */
    val `lambda$-1699691579` = composableLambdaInstance(
        -1699691579,
        false
    ) @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = textPrimary
        )
    }
}
