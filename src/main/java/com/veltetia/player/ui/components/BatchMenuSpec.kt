/*
 * Groups a selection count, two flags and nine no-argument callbacks for a batch menu into one
 * value.
 */
package com.veltetia.player.ui.components

/**
 * Data-class equality also compares the lambdas, so newly created lambdas make otherwise identical
 * specs unequal.
 */
data class BatchMenuSpec(
    val selectedCount: Int,
    val inPlaylist: Boolean,
    val canMove: Boolean,
    val onAddToPlaylist: () -> Unit,
    val onCheckHealth: () -> Unit,
    val onMoveFront: () -> Unit,
    val onMoveBack: () -> Unit,
    val onMoveIndex: () -> Unit,
    val onRemoveFromList: () -> Unit,
    val onDelete: () -> Unit,
    val onClearSelection: () -> Unit
)
