package com.veltetia.player.ui

private fun reorderPlaylistsAction(vm: AppViewModel): (List<Long>) -> Unit = { ids: List<Long> -> vm.reorderPlaylists(ids) }
