package com.example.af_flutter_ceshi

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

const val APP = "com.example.af_flutter_ceshi"
const val SCREENSHOTS = "$APP/screenshots"
const val OVERLAY = "$APP/native_overlay"
const val MAIN = "$APP/main"
const val RESULTS = "$APP/result_display"

/** An error answer, as Dart's PlatformException would carry it. */
data class DartError(val code: String, val message: String?)
object NotImplemented
object Unanswered

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts MainActivity as the launcher does; the test plays the Dart end and the system's service starts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The views that are added to the window manager as overlays. */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @After
    fun stopServices() = services.values.forEach { it.destroy() }

    private val dart get() = activity.flutterEngine!!.dartExecutor.dartMessenger

    class Reply {
        var value: Any? = Unanswered
        fun get(): Any? {
            repeat(300) {
                idle()
                if (value !== Unanswered) return value
                Thread.sleep(10)
            }
            return value
        }
    }

    /** Calls a platform channel from Dart; get() on the reply waits for the answer. */
    fun send(channel: String, method: String, args: Any? = null) = Reply().also { reply ->
        MethodChannel(dart, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.value = DartError(errorCode, errorMessage)
            }
            override fun notImplemented() { reply.value = NotImplemented }
        })
    }

    fun call(channel: String, method: String, args: Any? = null) = send(channel, method, args).get()

    /** Answers the platform's calls on a Dart channel. */
    fun answer(channel: String, handler: (MethodCall, MethodChannel.Result) -> Unit) =
        MethodChannel(dart, channel).setMethodCallHandler(handler)

    /** Listens on an event channel from Dart; events collect in the list. */
    fun listen(channel: String) = mutableListOf<Any?>().also { events ->
        dart.setMessageHandler(channel) { message, _ -> events.add(message) }
        call(channel, "listen")
    }

    /** Answers the screen-capture dialog that the activity opened. */
    fun answerCaptureDialog(resultCode: Int = Activity.RESULT_OK) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, Intent("capture-grant"))
        idle()
    }

    /** Plays the system for every service start and stop that was asked for, in order; returns the last started. */
    fun runServices(): Service? {
        var started: Service? = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) {
                Robolectric.buildService(type as Class<Service>, intent).create()
            }
            started = controller.withIntent(intent).startCommand(0, 1).get()
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        idle()
        return started
    }
}
