/*
 * Tests YOLOBridge in both directions. The yolo_bridge channel's detectImage decodes image bytes,
 * re-encodes them, asks the Dart detector channel and relays its answer or error. detectAsync
 * sends a bitmap over the app's yolo_bridge channel and turns Dart's answer into YOLOResult boxes
 * or an error string. Native graphics mode makes the encoding and decoding real.
 */
package com.example.af_flutter_ceshi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/**
 * Encodes a blank bitmap of the given size as PNG, which the bridge must decode before converting
 * it.
 */
fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YoloTest : AppTest() {
    @Test
    fun detectImageAsksDartDetectorWithJpegAndRelaysItsAnswer() {
        var asked: MethodCall? = null
        val answer = mapOf("success" to true, "detections" to listOf(mapOf("className" to "东")))
        answer("flutter_yolo_detector") { call, result -> asked = call; result.success(answer) }
        assertEquals(answer, call("yolo_bridge", "detectImage", mapOf("imageBytes" to png(40, 20))))
        val jpeg = asked!!.argument<ByteArray>("imageBytes")!!
        // Every JPEG stream starts with 0xFF 0xD8, so the detector receives JPEG rather than the
        // PNG that was sent.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        // With no thresholds given, 0.25 and 0.5 are sent on, as floats.
        assertEquals(0.25f to 0.5f, asked!!.argument<Float>("confidenceThreshold") to asked!!.argument<Float>("iouThreshold"))
        call("yolo_bridge", "detectImage", mapOf("imageBytes" to png(4, 4), "confidenceThreshold" to 0.4, "iouThreshold" to 0.6))
        // Given thresholds arrive as doubles and are passed on as floats.
        assertEquals(0.4f to 0.6f, asked!!.argument<Float>("confidenceThreshold") to asked!!.argument<Float>("iouThreshold"))
    }

    @Test
    fun detectImageErrorPaths() {
        // Missing bytes give INVALID_ARGUMENT and bytes that are not an image give DECODE_ERROR. A
        // detector channel with no handler replies null, which gives NOT_IMPLEMENTED.
        assertEquals("INVALID_ARGUMENT", (call("yolo_bridge", "detectImage", mapOf<String, Any>()) as DartError).code)
        assertEquals("DECODE_ERROR", (call("yolo_bridge", "detectImage", mapOf("imageBytes" to byteArrayOf(1, 2, 3))) as DartError).code)
        assertEquals("NOT_IMPLEMENTED", (call("yolo_bridge", "detectImage", mapOf("imageBytes" to png(4, 4))) as DartError).code)
        answer("flutter_yolo_detector") { _, result -> result.error("MODEL", "no model", null) }
        // An error from the detector comes back with its code and message unchanged.
        assertEquals(DartError("MODEL", "no model"), call("yolo_bridge", "detectImage", mapOf("imageBytes" to png(4, 4))))
    }

    // Runs detectAsync on a 30x10 bitmap and idles so the callback runs. Returns the results list
    // or the error string, whichever arrived, or null if neither did.
    private fun detect(): Any? {
        var outcome: Any? = null
        YOLOBridge.getInstance().detectAsync(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888), object : YOLOBridge.YOLOCallback {
            override fun onResult(results: List<YOLOBridge.YOLOResult>, processingTime: Long) { outcome = results }
            override fun onError(error: String) { outcome = error }
        })
        idle()
        return outcome
    }

    private fun dartAnswers(answer: Any?) = answer("$APP/yolo_bridge") { _, result -> result.success(answer) }

    @Test
    fun bridgeParsesDartAnswers() {
        dartAnswers(mapOf("success" to false, "error" to "boom"))
        // An answer with success false turns its error text into "Detection failed: " followed by
        // that text.
        assertEquals("Detection failed: boom", detect())
        dartAnswers(mapOf("success" to true, "detections" to listOf(
            mapOf("className" to "1条", "confidence" to 0.9, "classIndex" to 3, "x1" to 100, "y1" to 10, "x2" to 160, "y2" to 90),
            mapOf("className" to "2条", "confidence" to 0.8))))
        // The second detection has no class index and no box corners and gives no result, so a
        // single box remains.
        val box = (detect() as List<*>).single() as YOLOBridge.YOLOResult
        // Corners become position and size: width 160 - 100 = 60 and height 90 - 10 = 80, with the
        // confidence as a float.
        assertEquals(listOf(100f, 10f, 60f, 80f, 0.9f), listOf(box.x, box.y, box.width, box.height, box.confidence))
        assertEquals(3 to "1条", box.classId to box.className)
        dartAnswers("not a map")
        // An answer that is not a map gives the Unexpected result format error.
        assertEquals("Unexpected result format", detect())
    }

    @Test
    fun uninitialisedBridgeAnswersItsError() {
        YOLOBridge.getInstance().release()
        // After release, detectAsync reports the not-initialized error through onError.
        assertEquals("YOLO Bridge not initialized - real YOLO detection unavailable", detect())
    }
}
