package com.veltetia.player.player

enum class PlaybackMode {
    SEQUENTIAL,  // 顺序
    LIST_LOOP,   // 列表循环（默认）
    SHUFFLE,     // 随机
    SINGLE_LOOP;

    companion object {
        /**
         * Entry order defines the ordinal mapping. Null or out-of-range values give LIST_LOOP.
         */
        fun fromOrdinal(value: Int?): PlaybackMode =
            entries.getOrNull(value ?: 1) ?: LIST_LOOP
    }
}
