/*
 * Hosts the Flutter engine and exposes native Android features to Dart through several method
 * channels and one event channel, all registered in configureFlutterEngine. For screen capture, a
 * request parks its pending Result in methodResult and opens the system capture dialog;
 * onActivityResult then stores the granted code and Intent and either starts the overlay service
 * or only records the grant. takeScreenshot and startOverlayWithStoredPermission later reuse that
 * stored grant. Recognition images flow toward Dart through a broadcast receiver that exists only
 * while Dart listens on the event channel, and results coming from Dart go back out as broadcasts.
 * Detection requests are decoded off the main thread and then forwarded to Dart on a separate
 * channel, with the reply relayed to the original caller.
 */
package com.example.af_flutter_ceshi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * These channel names must match the names used on the Dart side exactly, or calls there get
     * no handler.
     */
    private val CHANNEL = "com.example.af_flutter_ceshi/screenshots"
    private val NATIVE_CHANNEL = "com.example.af_flutter_ceshi/native_overlay"
    private val RECOGNITION_CHANNEL = "com.example.af_flutter_ceshi/recognition_events"
    /**
     * Request code passed to startActivityForResult, so onActivityResult can pick out the
     * screen-capture consent reply from any other activity result.
     */
    private val REQUEST_MEDIA_PROJECTION = 1000
    /**
     * Starts at RESULT_CANCELED and is written only in onActivityResult after an accepted grant
     * (RESULT_OK, which is -1). takeScreenshot and startOverlayWithStoredPermission reuse the grant
     * only when this differs from RESULT_CANCELED and screenshotResultData is non-null.
     */
    private var screenshotResultCode: Int = Activity.RESULT_CANCELED
    private var screenshotResultData: Intent? = null
    /**
     * Holds the Dart call that is waiting for the capture dialog while startActivityForResult is
     * pending. Only one is kept: a second request replaces the first, and onActivityResult clears
     * it after answering.
     */
    private var methodResult: MethodChannel.Result? = null
    
    // Recognition events
    private var recognitionEventSink: EventChannel.EventSink? = null
    /**
     * Non-null only between onListen and onCancel (or onDestroy), so recognition broadcasts are
     * received only while Dart is subscribed.
     */
    private var recognitionReceiver: BroadcastReceiver? = null

    /**
     * The super call runs first so the engine is set up before extra channels are added. Each
     * handler runs on the main thread and must answer every call exactly once with success, error
     * or notImplemented, or the Dart future never completes.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // 初始化YOLOBridge
        YOLOBridge.getInstance().initialize(flutterEngine, this)
        
        // 集成签名验证通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.af_flutter_ceshi/app_signature")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isValidSignature" -> {
                        // A missing list becomes an empty list instead of null before it is handed
                        // to the signature check.
                        val validSignatures = call.argument<List<String>>("validSignatures") ?: emptyList()
                        val isValid = AppSignatureHelper.isValidSignature(this, validSignatures)
                        result.success(isValid)
                    }
                    "getSignatureSHA256" -> {
                        val signatureSHA256 = AppSignatureHelper.getSignatureSHA256(this)
                        result.success(signatureSHA256)
                    }
                    "getSignatureMD5" -> {
                        val signatureMD5 = AppSignatureHelper.getSignatureMD5(this)
                        result.success(signatureMD5)
                    }
                    "getSignatureSHA1" -> {
                        val signatureSHA1 = AppSignatureHelper.getSignatureSHA1(this)
                        result.success(signatureSHA1)
                    }
                    "generateSignatureToken" -> {
                        // When Dart sends no secretKey, the literal default is passed instead, so
                        // a token is produced either way.
                        val secretKey = call.argument<String>("secretKey") ?: "YOUR_SECRET_KEY"
                        val signatureToken = AppSignatureHelper.generateSignatureToken(this, secretKey)
                        result.success(signatureToken)
                    }
                    "getFullSignatureInfo" -> {
                        val fullSignatureInfo = AppSignatureHelper.getFullSignatureInfo(this)
                        result.success(fullSignatureInfo)
                    }
                    else -> result.notImplemented()
                }
            }
        
        // 集成截图功能通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "takeScreenshot" -> {
                        // Replies true or false according to whether a capture could be scheduled
                        // with a stored grant, not whether the capture later succeeded.
                        takeScreenshot(result)
                    }
                    "requestScreenshotPermission" -> {
                        // This call is answered later, in onActivityResult, once the user responds
                        // to the system dialog.
                        requestScreenshotPermission(result)
                    }
                    "recognizeMahjong" -> {
                        // 这里只返回不支持
                        result.notImplemented()
                    }
                    else -> result.notImplemented()
                }
            }
        
        // 集成YOLO桥接通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yolo_bridge")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "detectImage" -> {
                        // The reply comes asynchronously from a worker thread and the Dart
                        // detector; this branch returns before the result is known.
                        handleYOLODetection(call, result)
                    }
                    else -> result.notImplemented()
                }
            }
        
        // 集成原生悬浮窗通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NATIVE_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startNativeOverlay" -> {
                        // A missing resultCode becomes -1. Dart's codec cannot carry an Intent, so
                        // without one the grant stored by onActivityResult is passed on.
                        val resultCode = call.argument<Int>("resultCode") ?: -1
                        val resultData = call.argument<Any>("resultData") as? Intent ?: screenshotResultData
                        NativeOverlayService.startOverlayWithPermission(this, resultCode, resultData)
                        // Success is reported as soon as the start is requested, whether or not
                        // the overlay actually appears.
                        result.success("Native overlay started")
                    }
                    "stopNativeOverlay" -> {
                        NativeOverlayService.stopOverlay(this)
                        result.success("Native overlay stopped")
                    }
                    "isNativeOverlayRunning" -> {
                        // Returns the service's running flag as it stands at the moment of the
                        // call.
                        result.success(NativeOverlayService.isOverlayRunning())
                    }
                    "sendRecognitionResults" -> {
                        sendRecognitionResults(call, result)
                    }
                    "requestPermissionAndStartOverlay" -> {
                        // May answer at once with an overlay-permission error, or hand the Result
                        // to onActivityResult through methodResult.
                        requestPermissionAndStartOverlay(result)
                    }
                    "startOverlayWithStoredPermission" -> {
                        startOverlayWithStoredPermission(result)
                    }
                    "startResultDisplay" -> {
                        ResultDisplayService.startDisplay(this)
                        result.success("Result display started")
                    }
                    "stopResultDisplay" -> {
                        ResultDisplayService.stopDisplay(this)
                        result.success("Result display stopped")
                    }
                    "toggleDebugMode" -> {
                        // 切换调试模式
                        try {
                            // Exceptions from the service become a TOGGLE_DEBUG_ERROR reply
                            // instead of crashing the activity; the main channel handles the same
                            // method in the same way.
                            NativeOverlayService.toggleDebugMode(this)
                            result.success("Debug mode toggled successfully")
                        } catch (e: Exception) {
                            result.error("TOGGLE_DEBUG_ERROR", "Failed to toggle debug mode: ${e.message}", null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        
        // 设置识别事件接收器
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, RECOGNITION_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // The sink is stored before the receiver is registered, so the first broadcast
                // that arrives already finds a sink to forward to.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    recognitionEventSink = events
                    setupRecognitionReceiver()
                }
                
                // Clearing the sink and unregistering together stops broadcasts from being
                // forwarded to a stream Dart has closed.
                override fun onCancel(arguments: Any?) {
                    recognitionEventSink = null
                    cleanupRecognitionReceiver()
                }
            })
        
        // 结果显示通信
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.af_flutter_ceshi/result_display")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "sendResult" -> {
                        // Every argument falls back to an empty or zero value, so a call with no
                        // arguments still broadcasts a result.
                        val detections = call.argument<List<String>>("detections") ?: emptyList()
                        val detectionData = call.argument<List<Map<String, Any?>>>("detectionData") ?: emptyList()
                        val frameCount = call.argument<Int>("frameCount") ?: 0
                        
                        // 发送识别结果广播
                        val intent = Intent("com.example.af_flutter_ceshi.RECOGNITION_RESULT").apply {
                            // putStringArrayListExtra needs an ArrayList, so the list decoded from
                            // Dart is copied into one.
                            putStringArrayListExtra("detections", ArrayList(detections))
                            putExtra("frameCount", frameCount)
                            // 传递详细检测数据
                            val convertedDetectionData = detectionData.map { item: Map<String, Any?> ->
                                mapOf(
                                    "className" to (item["className"] ?: "unknown"),
                                    "confidence" to ((item["confidence"] as? Number)?.toDouble() ?: 0.0),
                                    "x" to ((item["x"] as? Number)?.toDouble() ?: 0.0),
                                    "y" to ((item["y"] as? Number)?.toDouble() ?: 0.0),
                                    "width" to ((item["width"] as? Number)?.toDouble() ?: 0.0),
                                    "height" to ((item["height"] as? Number)?.toDouble() ?: 0.0)
                                )
                            }
                            // putExtra takes this as a Serializable, so receivers must read
                            // detectionData back as a serialized list of maps, not as a
                            // Parcelable.
                            putExtra("detectionData", ArrayList(convertedDetectionData) as java.io.Serializable)
                        }
                        // sendResult and sendFinalResult both use the same action, so a receiver
                        // tells them apart by which extras are present, such as detections versus
                        // allDetections.
                        sendBroadcast(intent)
                        result.success("Result sent")
                    }
                    "sendFinalResult" -> {
                        // 最终识别结果
                        val allDetections = call.argument<List<String>>("allDetections") ?: emptyList()
                        // Each field has its own empty or zero default, so a partial final result
                        // is still broadcast rather than rejected.
                        val handCards = call.argument<List<String>>("handCards") ?: emptyList()
                        val calculationResult = call.argument<String>("calculationResult") ?: ""
                        val frameCount = call.argument<Int>("frameCount") ?: 0
                        val totalDetections = call.argument<Int>("totalDetections") ?: 0
                        val handCardCount = call.argument<Int>("handCardCount") ?: 0
                        
                        // 发送识别结果广播
                        val intent = Intent("com.example.af_flutter_ceshi.RECOGNITION_RESULT").apply {
                            putStringArrayListExtra("allDetections", ArrayList(allDetections))
                            putStringArrayListExtra("handCards", ArrayList(handCards))
                            putExtra("calculationResult", calculationResult)
                            putExtra("frameCount", frameCount)
                            putExtra("totalDetections", totalDetections)
                            putExtra("handCardCount", handCardCount)
                        }
                        sendBroadcast(intent)
                        result.success("Final result sent")
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        
        // 集成主通道（包含保存图片功能）
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.example.af_flutter_ceshi/main")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveImageToGallery" -> {
                        // With the defaults, a call that gives only imageBytes is saved as
                        // Pictures/MahjongAnnotated/annotated_image.png.
                        val imageBytes = call.argument<ByteArray>("imageBytes")
                        val fileName = call.argument<String>("fileName") ?: "annotated_image.png"
                        val folderName = call.argument<String>("folderName") ?: "MahjongAnnotated"
                        
                        if (imageBytes != null) {
                            try {
                                // 将字节数据转换为位图
                                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                                if (bitmap != null) {
                                    // 创建内容值
                                    val contentValues = ContentValues().apply {
                                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                        // The image goes into shared storage under
                                        // Pictures/<folderName>, and MediaStore creates that
                                        // folder when it is needed.
                                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$folderName")
                                    }
                                    
                                    // 获取URI
                                    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                                    // insert returns null when the provider cannot create the
                                    // entry, which is reported as CREATE_ERROR.
                                    if (uri != null) {
                                        // 写入文件
                                        val outputStream = contentResolver.openOutputStream(uri)
                                        if (outputStream != null) {
                                            // The bitmap is encoded again as PNG whatever format
                                            // the input bytes had. PNG is lossless, so the quality
                                            // value of 100 has no effect.
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                                            outputStream.close()
                                            
                                            // 成功保存
                                            val path = "Pictures/$folderName/$fileName"
                                            val successMsg = "✅ 标注图片已保存到相册: $path"
                                            println(successMsg)
                                            result.success("Image saved successfully: $fileName")
                                        } else {
                                            result.error("WRITE_ERROR", "Cannot write to file", null)
                                        }
                                    } else {
                                        result.error("CREATE_ERROR", "Cannot create file in MediaStore", null)
                                    }
                                    
                                    // 清理位图对象
                                    bitmap.recycle()
                                } else {
                                    result.error("DECODE_ERROR", "Failed to decode image bytes", null)
                                }
                            } catch (e: Exception) {
                                val errorMsg = "❌ 保存标注图片失败: ${e.message}"
                                println(errorMsg)
                                e.printStackTrace()
                                result.error("SAVE_ERROR", "Failed to save image: ${e.message}", null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENTS", "Image bytes cannot be null", null)
                        }
                    }
                    "toggleDebugMode" -> {
                        // 切换调试模式
                        try {
                            NativeOverlayService.toggleDebugMode(this)
                            result.success("Debug mode toggled successfully")
                        } catch (e: Exception) {
                            result.error("TOGGLE_DEBUG_ERROR", "Failed to toggle debug mode: ${e.message}", null)
                        }
                    }
                    "updateDualModelResults" -> {
                        // 更新双模型结果
                        try {
                            // The list under model1HandCards becomes the first array passed to the
                            // service and model2HandCards the second. Both must be present, while
                            // a missing comparisonResult becomes an empty string.
                            val best12Cards = call.argument<List<String>>("model1HandCards")
                            val yolo11Cards = call.argument<List<String>>("model2HandCards")
                            val comparisonResult = call.argument<String>("comparisonResult")
                            
                            if (best12Cards != null && yolo11Cards != null) {
                                NativeOverlayService.updateDualModelResults(
                                    this,
                                    best12Cards.toTypedArray(),
                                    yolo11Cards.toTypedArray(),
                                    comparisonResult ?: ""
                                )
                                result.success("Dual model results updated successfully")
                            } else {
                                result.error("INVALID_ARGUMENTS", "Hand cards data cannot be null", null)
                            }
                        } catch (e: Exception) {
                            result.error("UPDATE_DUAL_MODEL_ERROR", "Failed to update dual model results: ${e.message}", null)
                        }
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
    }
    
    /**
     * Called from onListen. It builds a new receiver, stores it in recognitionReceiver and
     * registers it for the recognition action.
     */
    private fun setupRecognitionReceiver() {
        recognitionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any intent whose action does not match is ignored, even though the filter should
                // already limit delivery to this action.
                if (intent?.action == "com.example.af_flutter_ceshi.MAHJONG_RECOGNITION") {
                    val imageBytes = intent.getByteArrayExtra("imageBytes")
                    val captureCount = intent.getIntExtra("captureCount", 0)
                    val timestamp = intent.getLongExtra("timestamp", 0)
                    
                    // Events are dropped when the intent carries no image bytes or Dart has
                    // stopped listening. Missing captureCount and timestamp arrive as 0.
                    if (imageBytes != null && recognitionEventSink != null) {
                        val eventData = mapOf(
                            "imageBytes" to imageBytes,
                            "captureCount" to captureCount,
                            "timestamp" to timestamp
                        )
                        // A receiver registered this way runs onReceive on the main thread, which
                        // is the thread the EventSink must be called on.
                        recognitionEventSink?.success(eventData)
                    }
                }
            }
        }
        
        val filter = IntentFilter("com.example.af_flutter_ceshi.MAHJONG_RECOGNITION")
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(recognitionReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            // Before API 33 the flag does not exist, so the two-argument overload is used.
            registerReceiver(recognitionReceiver, filter)
        }
    }
    
    /**
     * Does nothing when no receiver is held, and clears the field after unregistering, so calls
     * from both onCancel and onDestroy do not unregister twice.
     */
    private fun cleanupRecognitionReceiver() {
        recognitionReceiver?.let {
            unregisterReceiver(it)
            recognitionReceiver = null
        }
    }
    
    /**
     * The results are only counted for the log. The method then broadcasts a status text built
     * from the capture number; for example captureCount 3 gives "识别完成 #3". It replies true.
     */
    private fun sendRecognitionResults(call: MethodCall, result: MethodChannel.Result) {
        try {
            val results = call.argument<List<Map<String, Any>>>("results")
            val captureCount = call.argument<Int>("captureCount") ?: 0
            val timestamp = call.argument<Long>("timestamp")
            
            println("Received recognition results for capture #$captureCount: ${results?.size ?: 0} objects")
            
            // Update overlay status
            val statusIntent = Intent("com.example.af_flutter_ceshi.UPDATE_OVERLAY_STATUS").apply {
                putExtra("status", "识别完成 #$captureCount")
            }
            sendBroadcast(statusIntent)
            
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", "Failed to process recognition results", e.message)
        }
    }
    
    /**
     * Replaces any earlier pending Result. Whatever the user chooses, the reply is sent from
     * onActivityResult.
     */
    private fun requestScreenshotPermission(result: MethodChannel.Result) {
        methodResult = result
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION)
    }
    
    /**
     * Handles only the screen-capture request code. On a grant it stores the code and Intent. It
     * then either starts the overlay for a waiting caller or, with no caller, only hands the grant
     * to the service.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Both an OK code and a non-null Intent are needed, because the capture Intent is what
            // the services use to start projection.
            if (resultCode == Activity.RESULT_OK && data != null) {
                screenshotResultCode = resultCode
                screenshotResultData = data
                println("Screenshot permission granted: resultCode=$resultCode, data=$data")
                
                // 如果methodResult存在，直接启动原生悬浮窗服务
                methodResult?.let { result ->
                    try {
                        // Because both request methods set methodResult, a grant obtained through
                        // requestScreenshotPermission also starts the overlay, not only one
                        // obtained through requestPermissionAndStartOverlay.
                        NativeOverlayService.startOverlayWithPermission(this, resultCode, data)
                        result.success(true)
                        println("Screenshot permission granted and native overlay started")
                    } catch (e: Exception) {
                        result.error("ERROR", "Permission granted but failed to start overlay", e.message)
                        println("Error starting overlay: ${e.message}")
                    }
                } ?: run {
                    // 如果methodResult为空，只是存储权限信息，用于后续使用
                    NativeOverlayService.updateScreenshotPermission(this, resultCode, data)
                    println("Screenshot permission granted and stored")
                }
            } else {
                println("Screenshot permission denied: resultCode=$resultCode")
                // Denial is reported as false, not as an error. If no caller is waiting, nothing
                // is reported.
                methodResult?.success(false)
            }
            // Cleared on every outcome for this request code, so a later activity result cannot
            // answer the same Result a second time.
            methodResult = null
        }
    }
    
    /**
     * Starts the capture service with the stored grant, then triggers the capture 1000 ms later on
     * the main looper.
     */
    private fun takeScreenshot(result: MethodChannel.Result) {
        if (screenshotResultCode != Activity.RESULT_CANCELED && screenshotResultData != null) {
            // Start the screenshot service to capture
            ScreenshotService.startRecording(this, screenshotResultCode, screenshotResultData!!)
            
            // Give it a moment to initialize, then capture
            Handler(Looper.getMainLooper()).postDelayed({
                ScreenshotService.takeScreenshot(this)
            }, 1000)
            
            // Replies true as soon as both steps are scheduled. The capture itself finishes after
            // this reply and its outcome is not sent back through this Result.
            result.success(true)
            println("Screenshot request sent")
        } else {
            result.success(false)
            println("Screenshot permission not available")
        }
    }
    
    /**
     * Wraps the service start so any exception becomes an ERROR reply; otherwise it replies true.
     */
    private fun startNativeOverlay(result: MethodChannel.Result) {
        try {
            NativeOverlayService.startOverlay(this)
            result.success(true)
            println("Native overlay started")
        } catch (e: Exception) {
            result.error("ERROR", "Failed to start native overlay", e.message)
        }
    }
    
    /**
     * Same pattern as startNativeOverlay, for stopping: an exception becomes an ERROR reply,
     * otherwise it replies true.
     */
    private fun stopNativeOverlay(result: MethodChannel.Result) {
        try {
            NativeOverlayService.stopOverlay(this)
            result.success(true)
            println("Native overlay stopped")
        } catch (e: Exception) {
            result.error("ERROR", "Failed to stop native overlay", e.message)
        }
    }
    
    /**
     * Permissions are checked in order: first overlay, then screen capture. Overlay permission
     * exists only from API 23, so older devices go straight to the capture dialog.
     */
    private fun requestPermissionAndStartOverlay(result: MethodChannel.Result) {
        // 首先检查和请求悬浮窗权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When overlay permission is missing, this opens the settings page for this package
            // and replies with OVERLAY_PERMISSION at once. Dart must call again after the user
            // grants it.
            if (!Settings.canDrawOverlays(this)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                intent.data = Uri.parse("package:${packageName}")
                startActivity(intent)
                result.error("OVERLAY_PERMISSION", "需要先授予悬浮窗权限，请在设置中允许此应用显示在其他应用上层", null)
                return
            }
        }
        
        // 然后检查和请求屏幕录制权限
        methodResult = result
        val mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = mediaProjectionManager.createScreenCaptureIntent()
        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION)
    }
    
    /**
     * Reuses the grant stored by onActivityResult without showing the dialog again. It replies
     * NO_PERMISSION when nothing has been stored.
     */
    private fun startOverlayWithStoredPermission(result: MethodChannel.Result) {
        if (screenshotResultCode != Activity.RESULT_CANCELED && screenshotResultData != null) {
            try {
                NativeOverlayService.startOverlayWithPermission(this, screenshotResultCode, screenshotResultData)
                result.success(true)
                println("Native overlay started with stored permission")
            } catch (e: Exception) {
                result.error("ERROR", "Failed to start overlay with stored permission", e.message)
            }
        } else {
            result.error("NO_PERMISSION", "No stored screenshot permission available", null)
        }
    }
    
    /**
     * Thresholds are read as Double, the type Dart doubles decode to, and narrowed to Float. When
     * absent they default to 0.25 for confidence and 0.5 for IoU.
     */
    private fun handleYOLODetection(call: MethodCall, result: MethodChannel.Result) {
        try {
            val imageBytes = call.argument<ByteArray>("imageBytes")
            val confidenceThreshold = call.argument<Double>("confidenceThreshold")?.toFloat() ?: 0.25f
            val iouThreshold = call.argument<Double>("iouThreshold")?.toFloat() ?: 0.5f
            
            if (imageBytes == null) {
                result.error("INVALID_ARGUMENT", "imageBytes is required", null)
                return
            }
            
            // 在后台线程调用Flutter侧的YOLO检测功能
            Thread {
                try {
                    // 将字节数组转换为Bitmap
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    if (bitmap == null) {
                        runOnUiThread {
                            result.error("DECODE_ERROR", "Failed to decode image bytes", null)
                        }
                        // Returns from the thread lambda only, after the error has been queued for
                        // the main thread.
                        return@Thread
                    }
                    
                    // 在主线程交给Flutter侧执行YOLO检测
                    runOnUiThread {
                        performFlutterYOLODetection(bitmap, confidenceThreshold, iouThreshold, result)
                    }
                    
                } catch (e: Exception) {
                    runOnUiThread {
                        result.error("PROCESSING_ERROR", "Error processing YOLO detection", e.message)
                    }
                }
            }.start()
            
        } catch (e: Exception) {
            result.error("ERROR", "Failed to handle YOLO detection", e.message)
        }
    }
    
    /**
     * The decoded bitmap is encoded again as JPEG at quality 90 and sent to Dart as detectImage on
     * the flutter_yolo_detector channel. The Dart reply is relayed to the original caller.
     */
    private fun performFlutterYOLODetection(bitmap: Bitmap, confidenceThreshold: Float, iouThreshold: Float, result: MethodChannel.Result) {
        try {
            // 将Bitmap转换为字节数组
            val stream = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            val imageBytes = stream.toByteArray()
            
            // 这里我们需要确保Flutter侧的YOLO检测被调用
            // 由于我们在Android侧，需要通过MethodChannel调用Flutter的方法
            
            // 发送请求到Flutter侧进行YOLO检测
            val messenger: BinaryMessenger = flutterEngine!!.dartExecutor.binaryMessenger
            val flutterChannel = MethodChannel(messenger, "flutter_yolo_detector")
            flutterChannel.invokeMethod("detectImage", mapOf(
                "imageBytes" to imageBytes,
                "confidenceThreshold" to confidenceThreshold,
                "iouThreshold" to iouThreshold
            ), object : MethodChannel.Result {
                override fun success(result_data: Any?) {
                    result.success(result_data)
                }
                
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    result.error(errorCode, errorMessage, errorDetails)
                }
                
                // A missing Dart handler is turned into an error, so the original caller always
                // receives either success or error.
                override fun notImplemented() {
                    result.error("NOT_IMPLEMENTED", "Flutter YOLO detection not implemented", null)
                }
            })
            
        } catch (e: Exception) {
            result.error("FLUTTER_CALL_ERROR", "Failed to call Flutter YOLO detection", e.message)
        }
    }
    
    /**
     * Unregisters the receiver in case Dart never cancelled its stream before the activity goes
     * away.
     */
    override fun onDestroy() {
        super.onDestroy()
        cleanupRecognitionReceiver()
    }
}
