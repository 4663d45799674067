/*
 * Tests the recording service. It goes to the foreground, and while it has no projection a capture
 * request sends nothing. processCapture sends the whole frame to Dart as a recognition event and
 * sends a square made from the screen's lower third to the YOLO bridge channel. That channel's
 * answer, or its error, becomes the overlay's result text. Native graphics mode makes bitmaps
 * really draw, compress and decode, so their pixels can be checked.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotServiceTest : AppTest() {
    /**
     * Starts recording with an OK result code and an intent whose action is capture-grant, then
     * returns the service that runServices started.
     */
    private fun startRecording(): ScreenshotService {
        ScreenshotService.startRecording(app, Activity.RESULT_OK, Intent("capture-grant"))
        return runServices() as ScreenshotService
    }

    /**
     * Starts the native overlay and reads its result view. The tests call this once before a
     * capture so the overlay exists, and once after to read what the capture wrote.
     */
    private fun overlayText(): String {
        call(OVERLAY, "startNativeOverlay")
        runServices()
        return windows().firstNotNullOf { it.findViewById<TextView>(R.id.result_text) }.text.toString()
    }

    /** A 300x600 screen: blue above, red in its lower third. */
    private fun screen() = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).also {
        // The clip limits the second fill to rows 400 to 599, so the lower 200 of the 600 rows are
        // red.
        Canvas(it).apply { drawColor(Color.BLUE); clipRect(0, 400, 300, 600); drawColor(Color.RED) }
    }

    @Test
    fun recordingGoesForegroundAndWithoutProjectionStaysIdle() {
        val events = listen("$APP/recognition_events")
        val service = startRecording()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        ScreenshotService.takeScreenshot(app)
        runServices()
        // No projection was granted here, so the capture request reaches Dart as no event at all.
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun captureReachesDartAndLowerThirdReachesYolo() {
        val events = listen("$APP/recognition_events")
        var asked: MethodCall? = null
        answer("$APP/yolo_bridge") { call, result ->
            asked = call
            result.success(mapOf("success" to true, "detections" to listOf("1条", "东").mapIndexed { i, name ->
                mapOf("className" to name, "confidence" to 0.9, "classIndex" to i, "x1" to 0, "y1" to 0, "x2" to 1, "y2" to 1)
            }))
        }
        overlayText()
        startRecording().processCapture(screen())
        idle()

        val event = events.single() as Map<*, *>
        assertEquals(1, event["captureCount"])
        val frame = event["imageBytes"] as ByteArray
        // The event carries the full frame, whose decoded height is 600, not the 200 rows of the
        // crop.
        assertEquals(600, BitmapFactory.decodeByteArray(frame, 0, frame.size).height)

        // Only the lower third goes to detection: 300 wide and 600 / 3 = 200 high.
        assertEquals(300 to 200, asked!!.argument<Int>("originalWidth") to asked!!.argument<Int>("originalHeight"))
        val jpeg = asked!!.argument<ByteArray>("imageBytes")!!
        val square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(640 to 640, square.width to square.height)
        val bar = square.getPixel(320, 50)
        val lowerThird = square.getPixel(320, 320)
        // Row 50 holds no red while the centre is red. So the 300x200 crop is placed inside the
        // 640 square with a band above it, not stretched over the whole square. If its width is
        // fitted to 640, the 200 rows become about 427 high.
        assertTrue(Color.red(bar) < 20 && Color.red(lowerThird) > 230 && Color.blue(lowerThird) < 30)
        // The class names from the bridge's answer are joined with commas into the overlay text.
        assertEquals("🎯 识别结果: 1条, 东", overlayText())
    }

    @Test
    fun dartErrorBecomesTheResultText() {
        answer("$APP/yolo_bridge") { _, result -> result.error("MODEL", "no model", null) }
        overlayText()
        startRecording().processCapture(screen())
        idle()
        // An error reply's message appears in the result text after a "Flutter call failed"
        // prefix.
        assertEquals("🎯 识别结果: Flutter call failed: no model", overlayText())
    }

    @Test
    fun recognitionEventsFlowOnlyWhileDartListens() {
        val events = listen("$APP/recognition_events")
        fun broadcast(bytes: ByteArray?) {
            // Sends a recognition broadcast with the given bytes and a capture count of 2, then
            // idles so it is delivered.
            app.sendBroadcast(Intent("$APP.MAHJONG_RECOGNITION").putExtra("imageBytes", bytes).putExtra("captureCount", 2))
            idle()
        }
        broadcast(null)
        broadcast(byteArrayOf(1))
        // The broadcast with null bytes gave no event, so only the second one reached the
        // listener.
        assertEquals(2, (events.single() as Map<*, *>)["captureCount"])
        call("$APP/recognition_events", "cancel")
        broadcast(byteArrayOf(1))
        // After cancel the listener receives nothing more, so the count stays at 1.
        assertEquals(1, events.size)
    }
}
