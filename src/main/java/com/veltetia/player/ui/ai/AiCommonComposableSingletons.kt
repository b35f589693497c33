/*
 * Keeps three composable lambdas as single instances in an object: a back-arrow icon, an empty row
 * body and a retry label. Callers that pass them reuse the same lambda object instead of creating
 * one on each recomposition.
 */
package com.veltetia.player.ui.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltetia.player.ui.theme.textPrimary

internal object AiCommonComposableSingletons {
    /**
     * A 22 dp back arrow tinted with the theme's primary text colour; accessibility services read
     * the content description "返回".
     */
    val backIconContent: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp),
                tint = textPrimary
            )
        }

    /**
     * A RowScope lambda that draws nothing, for slots that require row content.
     */
    val emptyRowContent: @Composable RowScope.() -> Unit =
        @Composable {
        }

    val retryButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text("重试")
        }
}
