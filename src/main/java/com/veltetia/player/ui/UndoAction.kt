package com.veltetia.player.ui

/** 执行已登记的撤销动作。 */
internal suspend fun runUndoAction(action: suspend () -> Unit) = action()
