/*
 * Bundles selection state and batch callbacks into one value; its fields mirror BatchActionBar's
 * parameters, plus a selection set.
 */
package com.veltetia.player.ui.components

data class BatchActions(
    val selectedCount: Int,
    val selection: Set<Long>,
    val canMove: Boolean,
    val canUndo: Boolean,
    val onSelectAll: () -> Unit,
    val onClear: () -> Unit,
    val onAddToPlaylist: () -> Unit,
    val onRemoveFromList: (() -> Unit)?,
    val onDelete: () -> Unit,
    val onMove: () -> Unit,
    val onUndo: () -> Unit,
)
