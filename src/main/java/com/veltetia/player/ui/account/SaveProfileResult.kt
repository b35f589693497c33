package com.veltetia.player.ui.account

import androidx.compose.runtime.MutableState
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudUser

private suspend fun saveProfileResult(cloud: CloudClient, nickname: MutableState<String>, bio: MutableState<String>, avatarData: MutableState<String>): Result<CloudUser> = runCatching {
    // Nickname and bio are trimmed; avatar data goes as is. Exceptions become a failed Result.
    cloud.updateProfile(nickname.value.trim(), bio.value.trim(), avatarData.value)
}
