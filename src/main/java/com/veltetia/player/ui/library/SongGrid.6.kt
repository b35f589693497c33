package com.veltetia.player.ui.library

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.ui.theme.CardBlueBottomInactive
import com.veltetia.player.ui.theme.CardBlueTopInactive
import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.RowHoverBorderColor
import com.veltetia.player.ui.theme.RowHoverGlowColor
import com.veltetia.player.ui.theme.TextPrimary
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.topHighlight

// Folder card: glass surface with hover glow and border, showing the folder icon,
// the folder name and its song count in portrait or landscape form.
@Composable
private fun FolderCard(info: FolderInfo, portrait: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(if (portrait) 14.dp else 12.dp)
    // The same source feeds `clickable` below, so hover is tracked on the card's whole clickable
    // area; without a hovering pointer such as a mouse, `isHovered` stays false.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Fades the shadow tint in and out over 240 ms; at rest it is transparent, and the elevation
    // is also 0dp.
    val glowColor by animateColorAsState(
        targetValue = if (isHovered) RowHoverGlowColor else Color.Transparent,
        animationSpec = tween(240),
        label = "folder-glow",
    )
    // Order matters: the height includes the padding, which comes last, so portrait leaves 140 -
    // 2*12 = 116dp and landscape 78 - 2*10 = 58dp for content. The padding sits inside the border
    // and the click area.
    val cardModifier = Modifier
        .height(if (portrait) 140.dp else 78.dp)
        .shadow(
            elevation = if (isHovered) 10.dp else 0.dp,
            shape = shape,
            clip = true,
            ambientColor = glowColor,
            spotColor = glowColor,
        )
        .background(
            brush = Brush.verticalGradient(
                listOf(CardBlueTopInactive, CardBlueBottomInactive)
            ),
            shape = shape,
        )
        .topHighlight()
        .border(
            width = 1.dp,
            color = if (isHovered)
                RowHoverBorderColor
            else
                GlowBlue.copy(alpha = 0.35f),
            shape = shape,
        )
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
        .padding(if (portrait) 12.dp else 10.dp)
    // Both layouts fill the box, so `TopStart` has no visible effect; centring comes from each
    // Column's or Row's own arrangement.
    Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
        if (portrait) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Decorative icon; the folder name text carries the meaning for accessibility.
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = GlowBlue,
                )
                Spacer(Modifier.height(8.dp))
                // Long names wrap to at most two lines, then end with an ellipsis, so the card
                // keeps its fixed height.
                Text(
                    text = info.name,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // Count followed by the song measure word, e.g. 12 songs shows as "12 首".
                Text(
                    text = "${info.songCount} 首",
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = GlowBlue,
                )
                Spacer(Modifier.width(8.dp))
                // Takes only the width left after the 34dp icon and 8dp gap, so long names wrap
                // within it.
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = info.name,
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "${info.songCount} 首",
                        color = TextSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
