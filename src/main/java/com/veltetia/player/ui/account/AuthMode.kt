package com.veltetia.player.ui.account

/**
 * Declaration order fixes each ordinal, so reordering changes ordinal-based values.
 */
private enum class AuthMode { Login, Register, Legacy, Reset, Setup }
