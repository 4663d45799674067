/*
 * Checks that the platform side registers its channels in a fixed order, read from the log lines
 * the DartExecutor stub writes. It also checks that the YOLO bridge ends up initialised and that
 * the signature channel answers with the package name.
 */
package com.example.af_flutter_ceshi

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** The start: run alone (see README), it prints MainActivity's start and every channel it registers. */
class StartTest : AppTest() {
    init {
        ShadowLog.stream = System.out
    }

    @After
    fun quiet() {
        // Resetting the stream after the test keeps later tests from printing their logs.
        ShadowLog.stream = null
    }

    @Test
    fun mainActivityRegistersEveryChannelAndAnswersDart() {
        val registered = ShadowLog.getLogsForTag("DartExecutor").map { it.msg }
        assertEquals(
            listOf("app_signature", "screenshots", "yolo_bridge", "native_overlay", "recognition_events", "result_display", "main")
                .map { "Handler set on platform channel " + (if (it == "yolo_bridge") it else "$APP/$it") },
            registered
        )
        assertTrue(YOLOBridge.getInstance().isInitialized)
        assertEquals(APP, (call("$APP/app_signature", "getFullSignatureInfo") as Map<*, *>)["packageName"])
    }
}
