package com.veltetia.player.ui

private fun selectPlaylistAction(vm: AppViewModel): (Long?) -> Unit = { id: Long? -> vm.selectPlaylist(id) }
