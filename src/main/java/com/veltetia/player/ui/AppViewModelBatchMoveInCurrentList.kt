package com.veltetia.player.ui

// 撤销：恢复歌单成员快照
internal class AppViewModelBatchMoveInCurrentList(
    private val viewModel: AppViewModel,
    private val playlistId: Long,
    private val before: List<Long>,
) {
    suspend operator fun invoke() {
        // before must hold the member ids captured before the move ran.
        viewModel.playlistRepo.restoreMembers(playlistId, before)
    }
}
