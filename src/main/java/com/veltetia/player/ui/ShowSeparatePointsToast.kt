/*
 * Shows one long toast whose text depends on the points balance queried from the view model.
 */
package com.veltetia.player.ui

import android.content.Context

/**
 * 积分不足时 toast 提示当前积分与所需积分；
 * 积分足够或服务端未返回积分余额时，提示服务即将上线。
 */
internal suspend fun showSeparatePointsToast(vm: AppViewModel, need: Int, context: Context) {
    val available = vm.audioSeparatePointsAvailable()
    // Null balance falls to the else branch; e.g. available 3, need 5 warns of the shortfall,
    // available 5 shows the notice.
    if (available != null && available < need) {
        android.widget.Toast.makeText(
            context,
            "积分不足：当前 ${available} 积分，本次需要 ${need} 积分",
            android.widget.Toast.LENGTH_LONG,
        ).show()
    } else {
        android.widget.Toast.makeText(context, "人声分离服务即将上线，敬请期待", android.widget.Toast.LENGTH_LONG).show()
    }
}
