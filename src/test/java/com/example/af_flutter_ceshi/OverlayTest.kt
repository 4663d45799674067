package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

class OverlayTest : AppTest() {
    private fun overlays() = windows().filter { it.findViewById<View>(R.id.overlay_button) != null }
    private fun overlay() = overlays().single()
    private fun text() = overlay().requireViewById<TextView>(R.id.result_text).text.toString()

    private fun startOverlay(args: Any? = null) {
        assertEquals("Native overlay started", call(OVERLAY, "startNativeOverlay", args))
        runServices()
    }

    @Test
    fun startAndStopOverlay() {
        assertEquals(false, call(OVERLAY, "isNativeOverlayRunning"))
        startOverlay(mapOf("resultCode" to -1, "resultData" to Intent("capture-grant")))
        assertEquals(true, call(OVERLAY, "isNativeOverlayRunning"))
        assertEquals("🔄 悬浮窗已启动", text())
        assertEquals("Native overlay stopped", call(OVERLAY, "stopNativeOverlay"))
        runServices()
        assertEquals(false, call(OVERLAY, "isNativeOverlayRunning"))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun tapCapturesOnlyWithGrant() {
        startOverlay()
        val button = overlay().requireViewById<View>(R.id.overlay_button)
        button.performClick()
        assertEquals("❌ 截图权限未初始化", text())

        send(SCREENSHOTS, "requestScreenshotPermission")
        idle()
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null)
        // A grant with no call waiting goes to the running overlay and starts nothing.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent("capture-grant"))
        idle()
        assertNull(shadowOf(app).nextStartedService)
        // Starting it again with what Dart's codec carries keeps the stored grant.
        startOverlay(mapOf("resultCode" to -1, "resultData" to mapOf("action" to "capture-grant")))
        button.performClick()
        assertEquals("📸 正在截图...", text())
        assertEquals(ScreenshotService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("CAPTURE", shadowOf(app).nextStartedService.action)
        assertEquals("🔄 悬浮窗 - 点击截图", text())
    }

    @Test
    fun dragMovesTheOverlay() {
        startOverlay()
        val view = overlay()
        val button = view.requireViewById<View>(R.id.overlay_button)
        fun touch(target: View, action: Int, x: Float, y: Float) = target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(view, MotionEvent.ACTION_DOWN, 200f, 300f)
        touch(view, MotionEvent.ACTION_MOVE, 250f, 340f)
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(50 to 140, params.x to params.y)
        // Pressing on the ball drags too; only a press that stays put is a tap.
        touch(button, MotionEvent.ACTION_DOWN, 200f, 300f)
        touch(button, MotionEvent.ACTION_MOVE, 150f, 320f)
        touch(button, MotionEvent.ACTION_UP, 150f, 320f)
        idle()
        assertEquals(0 to 160, params.x to params.y)
        assertEquals("🔄 悬浮窗已启动", text())
        touch(button, MotionEvent.ACTION_DOWN, 150f, 320f)
        touch(button, MotionEvent.ACTION_UP, 150f, 320f)
        assertEquals("❌ 截图权限未初始化", text())
    }

    @Test
    fun overlayShowsRecognitionStatusAndYoloResult() {
        startOverlay()
        assertEquals(true, call(OVERLAY, "sendRecognitionResults", mapOf("captureCount" to 3, "results" to listOf(mapOf("a" to 1)))))
        assertEquals("识别完成 #3", text())
        app.sendBroadcast(Intent("$APP.YOLO_RESULT").putExtra("result", "1条, 东"))
        idle()
        assertEquals("🎯 识别结果: 1条, 东", text())
    }

    @Test
    fun toggleDebugModeFromBothChannels() {
        startOverlay()
        assertEquals("Debug mode toggled successfully", call(OVERLAY, "toggleDebugMode"))
        assertTrue(NativeOverlayService.isDebugMode())
        assertEquals("🐞 调试模式: 开启", text())
        assertEquals("Debug mode toggled successfully", call(MAIN, "toggleDebugMode"))
        assertEquals(false, NativeOverlayService.isDebugMode())
        assertEquals("🐞 调试模式: 关闭", text())
    }

    @Test
    fun dualModelResultsShowTileImages() {
        startOverlay()
        assertEquals(
            "Dual model results updated successfully",
            call(MAIN, "updateDualModelResults", mapOf("model1HandCards" to listOf("1条", "红中", "?"), "model2HandCards" to listOf("9筒"), "comparisonResult" to "一致"))
        )
        fun tiles(id: Int) = overlay().requireViewById<LinearLayout>(id).let { container ->
            (0 until container.childCount).map { app.resources.getResourceEntryName(shadowOf((container.getChildAt(it) as ImageView).drawable).createdFromResId) }
        }
        assertEquals(listOf("mj_1b", "mj_rd"), tiles(R.id.hand_cards_container))
        assertEquals(listOf("mj_9d"), tiles(R.id.other_cards_container))
        assertEquals("一致", text())
        assertEquals("INVALID_ARGUMENTS", (call(MAIN, "updateDualModelResults", mapOf("model1HandCards" to listOf("1条"))) as DartError).code)
    }

    @Test
    fun requestPermissionAndStartOverlay() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals("OVERLAY_PERMISSION", (call(OVERLAY, "requestPermissionAndStartOverlay") as DartError).code)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to Uri.parse("package:$APP"), settings.action to settings.data)

        ShadowSettings.setCanDrawOverlays(true)
        val reply = send(OVERLAY, "requestPermissionAndStartOverlay")
        idle()
        answerCaptureDialog()
        assertEquals(true, reply.get())
        runServices()
        assertEquals(true, call(OVERLAY, "isNativeOverlayRunning"))
    }
}
