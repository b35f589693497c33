/*
 * Handles a single press, drag and release on a trim bar, then returns. The first touch picks a
 * handle, each later move is turned into seconds for that handle's callback, and releasing the
 * pointer ends the loop. Touches outside both handle zones return before anything is consumed.
 */
package com.veltetia.player.ui.clip

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * 在 pointerInput 协程中调用：
 *   - 按下点落在起点或终点把手的命中区内时抓取较近的把手，
 *     拖动时把横坐标按比例换算为秒并回调，松手时结束。
 * 事件均在 Initial 阶段读取，以便先于子级处理拖拽。
 */
internal suspend fun AwaitPointerEventScope.awaitTrimDrag(
    durationSecProvider: () -> Float,
    startSecProvider: () -> Float,
    endSecProvider: () -> Float,
    hitZone: Float,
    onGrab: (isStart: Boolean) -> Unit,
    onDragBegan: () -> Unit,
    onChangeStart: (Float) -> Unit,
    onChangeEnd: (Float) -> Unit,
    onRelease: () -> Unit,
    onDragEnd: () -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

    val totalW = size.width.toFloat()
    val dur = durationSecProvider()
    // The handle times are mapped to pixels: a start of 3 s in 12 s on a 600 px bar gives startX =
    // 150. If dur is 0, the positions become NaN or infinite, no distance passes the hitZone
    // check, and the touch is ignored.
    val startX = (startSecProvider() / dur) * totalW
    val endX = (endSecProvider() / dur) * totalW
    val touchX = down.position.x
    val distToStart = abs(touchX - startX)
    val distToEnd = abs(touchX - endX)
    val nearStart = distToStart <= hitZone
    val nearEnd = distToEnd <= hitZone
    // This returns before consume(), so other handlers still receive the touch.
    if (!nearStart && !nearEnd) return

    val isStart =
        when {
            // When the two zones overlap, as with handles close together, the nearer handle is
            // grabbed, and a tie goes to the start handle.
            nearStart && nearEnd -> distToStart <= distToEnd
            else -> nearStart
        }
    // Consuming the down in the Initial pass stops child handlers from treating this touch as
    // their own.
    down.consume()

    onGrab(isStart)
    onDragBegan()

    // This becomes true only after an actual move, so a tap with no movement calls onRelease but
    // not onDragEnd.
    var dragStarted = false
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null) {
            // 找不到按下的指针：已无任何按下的指针时视为松手，否则继续等待。
            if (!event.changes.any { it.pressed }) {
                onRelease()
                break
            }
            continue
        }
        // The tracked pointer has lifted, so the up event is consumed and the gesture ends.
        if (!change.pressed) {
            change.consume()
            onRelease()
            break
        }
        if (change.positionChanged()) {
            // The x is clamped to the bar and the duration is read again on each move. For
            // example, x = 450 on a 600 px bar of 12 s gives 9 s.
            val rawX = change.position.x.coerceIn(0f, totalW)
            val newSec = (rawX / totalW) * durationSecProvider()
            if (isStart) onChangeStart(newSec) else onChangeEnd(newSec)
            change.consume()
            dragStarted = true
        }
    }
    // onDragEnd always runs after onRelease.
    if (dragStarted) onDragEnd()
}
