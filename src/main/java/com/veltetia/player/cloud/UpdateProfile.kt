/*
 * Posts a new display name and bio, plus an avatar only when one is given, stores the returned
 * user through saveUser, and returns the user from state.
 */
package com.veltetia.player.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CloudClient.updateProfile(displayName: String, bio: String, avatarDataUri: String?): CloudUser = withContext(Dispatchers.IO) {
    val body = JSONObject().put("displayName", displayName).put("bio", bio)
    if (avatarDataUri != null) body.put("avatar", avatarDataUri)
    val user = request("/api/me/profile", "POST", body).getJSONObject("user")
    saveUser(user)
    _state.value.user!!
}
