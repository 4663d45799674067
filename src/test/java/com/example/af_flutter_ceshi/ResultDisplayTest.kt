/*
 * Tests the result window opened through the overlay channel. Starting it shows a waiting text and
 * a frame count of 0, stopping it removes it, and results sent on the results channel replace both
 * texts. Each test starts the display first, because text reads from the one window that holds the
 * count view.
 */
package com.example.af_flutter_ceshi

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultDisplayTest : AppTest() {
    /**
     * Keeps only the windows that contain the frame-count view, so any other window open in the
     * test is ignored.
     */
    private fun displays() = windows().filter { it.findViewById<View>(R.id.count_text) != null }
    /**
     * single() throws unless exactly one display window exists, so every read also checks that no
     * second window was opened.
     */
    private fun text(id: Int) = displays().single().requireViewById<TextView>(id).text.toString()

    private fun startDisplay() {
        assertEquals("Result display started", call(OVERLAY, "startResultDisplay"))
        runServices()
    }

    @Test
    fun startAndStopResultWindow() {
        startDisplay()
        assertEquals("等待识别结果..." to "帧数: 0", text(R.id.result_text) to text(R.id.count_text))
        assertEquals("Result display stopped", call(OVERLAY, "stopResultDisplay"))
        runServices()
        assertTrue(displays().isEmpty())
    }

    @Test
    fun sendResultShowsTenNamesAndFrameCount() {
        startDisplay()
        val names = (1..13).map { "t$it" }
        assertEquals("Result sent", call(RESULTS, "sendResult", mapOf("detections" to names, "frameCount" to 7,
            "detectionData" to listOf(mapOf("className" to "t1", "confidence" to 0.9)))))
        // With thirteen names, only the first ten are joined, then an ellipsis and the total: t1
        // through t10, then "... (共13个)".
        assertEquals("检测到: " + names.take(10).joinToString(", ") + "... (共13个)", text(R.id.result_text))
        assertEquals("帧数: 7", text(R.id.count_text))
        // With no arguments at all, the display falls back to the none-detected text and a frame
        // count of 0.
        call(RESULTS, "sendResult")
        assertEquals("未检测到麻将" to "帧数: 0", text(R.id.result_text) to text(R.id.count_text))
    }

    @Test
    fun sendFinalResultShowsAllDetections() {
        startDisplay()
        assertEquals("Final result sent", call(RESULTS, "sendFinalResult", mapOf("allDetections" to listOf("1条", "东"),
            "handCards" to listOf("1条"), "calculationResult" to "胡", "frameCount" to 9, "totalDetections" to 2, "handCardCount" to 1)))
        assertEquals("检测到: 1条, 东" to "帧数: 9", text(R.id.result_text) to text(R.id.count_text))
        // A result with neither list shows the none-detected text.
        app.sendBroadcast(Intent(ResultDisplayService.BROADCAST_RECOGNITION_RESULT))
        idle()
        assertEquals("未检测到麻将" to "帧数: 0", text(R.id.result_text) to text(R.id.count_text))
    }
}
