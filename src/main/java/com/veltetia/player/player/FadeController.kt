/*
 * Ramps a media3 Player's volume toward 0 or 1 on a coroutine in the given scope in 20 ms steps,
 * then sets the exact target and calls onDone; only one fade runs at a time because each new fade
 * or cancel stops the previous job, and a fade cancelled before its last step never calls onDone.
 */
package com.veltetia.player.player

import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 播放器音量淡入淡出。onDone 在音量落到目标值后触发。
 */
class FadeController(private val scope: CoroutineScope) {

    private var job: Job? = null

    fun fadeOut(player: Player, durationMs: Long = DEFAULT_FADE_MS, onDone: (() -> Unit)? = null) {
        runTo(player, 0f, durationMs, onDone)
    }

    fun fadeIn(player: Player, durationMs: Long = DEFAULT_FADE_MS, onDone: (() -> Unit)? = null) {
        player.volume = 0f
        runTo(player, 1f, durationMs, onDone)
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    private fun runTo(
        player: Player,
        target: Float,
        durationMs: Long,
        onDone: (() -> Unit)?,
    ) {
        job?.cancel()
        job = scope.launch {
            val start = player.volume
            // Step count from the duration: 300 ms gives 15 steps of 20 ms, and anything under 20
            // ms still gives one step, so the loop always runs.
            val steps = (durationMs / STEP_MS).coerceAtLeast(1)
            val stepValue = (target - start) / steps
            repeat(steps.toInt()) { i ->
                if (!isActive) return@launch
                player.volume = (start + stepValue * (i + 1)).coerceIn(0f, 1f)
                delay(STEP_MS)
            }
            // 精确落到目标值再调用 onDone
            player.volume = target
            onDone?.invoke()
        }
    }

    companion object {
        const val DEFAULT_FADE_MS = 300L
        private const val STEP_MS = 20L
    }
}
