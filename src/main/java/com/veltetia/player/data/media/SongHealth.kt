package com.veltetia.player.data.media

/**
 * 歌曲可用性枚举 —— 把 `health` 字符串转成类型安全的枚举 + 语义判定。
 *
 * 持久化值为 [raw] 字符串（"ok"/"missing"/"broken"/"unknown"）。
 */
enum class SongHealth(val raw: String) {

    /** 可用。 */
    OK("ok"),

    /** 缺失：文件已不存在。 */
    MISSING("missing"),

    /** 损坏。 */
    BROKEN("broken"),

    /** 未知。 */
    UNKNOWN("unknown"),
    ;

    /** 是否为问题歌曲（丢失/损坏）。 */
    val isProblem: Boolean get() = this == MISSING || this == BROKEN

    /** 角标文案；[OK] / [UNKNOWN] 不显示角标返回 null。 */
    val badgeLabel: String?
        get() = when (this) {
            MISSING -> "丢失"
            BROKEN -> "损坏"
            // No else branch, so adding a constant forces this when to be updated.
            OK, UNKNOWN -> null
        }

    companion object {
        /** 从持久化值解析枚举；未识别 / null 视为 [UNKNOWN]。 */
        fun parse(raw: String?): SongHealth = when (raw) {
            "ok" -> OK
            "missing" -> MISSING
            "broken" -> BROKEN
            else -> UNKNOWN
        }

        /** 是否为四个合法标签之一。 */
        fun isRecognized(raw: String?): Boolean =
            raw == "ok" ||
                raw == "missing" ||
                raw == "broken" ||
                raw == "unknown"
    }
}
