/*
 * Tests LrcParser.parse and activeLineIndex against one sample text that mixes valid, malformed
 * and untimed lines.
 */
package com.veltetia.player.util

import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {
    private val lrc = """
        [ti:歌名]
        [00:12.50]第二句
        [00:01][01:02.345]第一句与重复

        [00:20.5]
        [xx:10.00]坏标签
        纯文本行
        [00:30.00] 带空格 [00:40.00]
    """.trimIndent()

    @Test
    fun parseKeepsTimedLinesInTimeOrder() {
        // A line with two tags yields two entries, at 1000 and 62345 ms, with the same text.
        // "[00:20.5]" becomes 20500 ms with empty text. Only leading tags count, so "[00:40.00]"
        // stays inside the text. The title tag, the bad tag and the plain lines are dropped, and
        // the output is sorted by time.
        assertEquals(
            listOf(
                LrcLine(1_000, "第一句与重复"), LrcLine(12_500, "第二句"), LrcLine(20_500, ""),
                LrcLine(30_000, "带空格 [00:40.00]"), LrcLine(62_345, "第一句与重复"),
            ),
            LrcParser.parse(lrc),
        )
        assertEquals(emptyList<LrcLine>(), LrcParser.parse(""))
    }

    @Test
    fun activeLineIsTheLastOneStarted() {
        val lines = LrcParser.parse(lrc)
        assertEquals(-1, LrcParser.activeLineIndex(lines, 999))
        assertEquals(0, LrcParser.activeLineIndex(lines, 1_000))
        assertEquals(0, LrcParser.activeLineIndex(lines, 12_499))
        assertEquals(1, LrcParser.activeLineIndex(lines, 12_500))
        assertEquals(4, LrcParser.activeLineIndex(lines, 999_999))
        assertEquals(-1, LrcParser.activeLineIndex(emptyList(), 5_000))
    }
}
