/*
 * Shows a small pitch-shift tag for one song. It reads the shared semitone map from PitchStore and
 * redraws when that map changes.
 */
package com.veltetia.player.ui.clip

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.player.PitchStore
import com.veltetia.player.ui.theme.glowBlue

/** 歌曲列表里的变调标记（♯+2 / ♭−1）；原调时不显示。 */
@Composable
fun PitchLabel(songId: Long) {
    // Every label reads the whole map, so a change for any song recomposes each visible label.
    val semitones by PitchStore.semitones.collectAsState()
    // A song absent from the map counts as 0 semitones. When labelOf yields null, the composable
    // returns early and draws nothing.
    val label = PitchStore.labelOf(semitones[songId] ?: 0) ?: return
    Text(label, color = glowBlue, fontSize = 10.sp, maxLines = 1, modifier = Modifier.padding(start = 4.dp))
}
