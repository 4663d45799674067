/*
 * Tests the screenshots and overlay channels around the screen-capture grant. Asking for the grant
 * opens the system capture dialog. Only an accepted grant is kept; it starts the overlay service
 * and is reused by takeScreenshot and startOverlayWithStoredPermission. Without a grant, both
 * refuse and no service is started.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ScreenshotsTest : AppTest() {
    /**
     * Robolectric removes each recorded service start as it returns it, so each call consumes one
     * start and gives null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedService

    @Test
    fun grantedCaptureStartsOverlayAndIsReusedByTakeScreenshot() {
        // The reply comes only after the dialog is answered, so the test reads it after
        // answerCaptureDialog.
        val reply = send(SCREENSHOTS, "requestScreenshotPermission")
        idle()
        val dialog = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(
            app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component,
            dialog.intent.component
        )
        answerCaptureDialog()
        assertEquals(true, reply.get())
        val overlay = nextStarted()
        assertEquals(NativeOverlayService::class.java.name, overlay.component!!.className)
        assertEquals(Activity.RESULT_OK, overlay.getIntExtra("screenCaptureResultCode", 0))

        assertEquals(true, call(SCREENSHOTS, "takeScreenshot"))
        val recording = nextStarted()
        assertEquals(ScreenshotService::class.java.name, recording.component!!.className)
        assertEquals(Activity.RESULT_OK, recording.getIntExtra("resultCode", 0))
        assertEquals("capture-grant", recording.getParcelableExtra<Intent>("data")!!.action)
        // The CAPTURE request is delayed, so nothing else has started yet.
        assertNull(nextStarted())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        // Advancing the main looper by one second releases the delayed start with action CAPTURE.
        assertEquals("CAPTURE", nextStarted().action)

        assertEquals(true, call(OVERLAY, "startOverlayWithStoredPermission"))
        assertEquals(Activity.RESULT_OK, nextStarted().getIntExtra("screenCaptureResultCode", 0))
    }

    @Test
    fun withoutGrantNothingIsCaptured() {
        assertEquals(false, call(SCREENSHOTS, "takeScreenshot"))
        assertEquals("NO_PERMISSION", (call(OVERLAY, "startOverlayWithStoredPermission") as DartError).code)
        val reply = send(SCREENSHOTS, "requestScreenshotPermission")
        idle()
        answerCaptureDialog(Activity.RESULT_CANCELED)
        assertEquals(false, reply.get())
        assertEquals(false, call(SCREENSHOTS, "takeScreenshot"))
        // A cancelled dialog stores nothing, so takeScreenshot still answers false and no service
        // start was recorded.
        assertNull(nextStarted())
    }

    @Test
    fun recognizeMahjongIsNotImplemented() {
        // The identity check confirms a notImplemented reply rather than a value.
        assertTrue(call(SCREENSHOTS, "recognizeMahjong") === NotImplemented)
    }
}
