/*
 * Swaps the stored tokens for a pair from a web session, tests them by refreshing the account, and
 * on any exception restores the previous tokens and user or clears the session; returns whether
 * the new pair was kept.
 */
package com.veltetia.player.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CloudClient.adoptWebSession(access: String, refresh: String): Boolean = withContext(Dispatchers.IO) {
    // Blank tokens are refused before anything is stored.
    if (access.isBlank() || refresh.isBlank()) return@withContext false
    // Keep the current session so it can be restored if the web session turns out to be invalid.
    val previous = synchronized(refreshMutex) {
        Triple(
            prefs.getString("access_token", null),
            prefs.getString("refresh_token", null),
            prefs.getString("user", null)
        ).also {
            sessionGeneration++
            lastRefreshGeneration = -1
            prefs.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
        }
    }
    try {
        // Any exception here, not only an API error, counts as a rejected pair.
        refreshAccountInternal()
        true
    } catch (_: Exception) {
        synchronized(refreshMutex) {
            sessionGeneration++
            lastRefreshGeneration = -1
            val oldAccess = previous.first
            val oldRefresh = previous.second
            val oldUser = previous.third
            // Without a complete earlier pair there is nothing to fall back to, so tokens and user
            // are cleared.
            if (oldAccess.isNullOrBlank() || oldRefresh.isNullOrBlank()) {
                prefs.edit().remove("access_token").remove("refresh_token").remove("user").apply()
                _state.value = _state.value.copy(null, null)
            } else {
                prefs.edit().putString("access_token", oldAccess).putString("refresh_token", oldRefresh).apply()
                _state.value = _state.value.copy(user = oldUser?.let { runCatching { parseUser(it) }.getOrNull() })
            }
        }
        false
    }
}
