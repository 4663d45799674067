/*
 * Sends screen bitmaps to Dart-side YOLO detection over a Flutter MethodChannel and turns the
 * answers into YOLOResult boxes. One shared instance is set up with initialize, which records the
 * engine and marks the bridge ready. detectAsync and detectAndAnnotate refuse to run until that
 * has happened. Each detection letterboxes the bitmap to 640x640, JPEG-encodes it, and invokes
 * detectImage with the sizes and thresholds. The reply map then reaches YOLOCallback as a parsed
 * list or as an error string. release clears the engine and the ready flag, so detection fails
 * again until the next initialize.
 */
package com.example.af_flutter_ceshi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YOLO Bridge - 实现与Flutter YOLO检测的桥接
 */
public class YOLOBridge {
    private static final String TAG = "YOLOBridge";
    /**
     * Name of the channel built in initialize. The detection call itself goes through a separately
     * named channel created inside performRealYOLODetection.
     */
    private static final String CHANNEL = "yolo_bridge";
    
    /**
     * Lazily created singleton, shared by all callers of getInstance.
     */
    private static YOLOBridge instance;
    private FlutterEngine flutterEngine;
    private MethodChannel methodChannel;
    private Context context;
    /**
     * Set only by initialize and cleared by release. Together with methodChannel being non-null,
     * it gates every detection entry point.
     */
    private boolean isInitialized = false;
    
    private YOLOBridge() {}
    
    /**
     * Double-checked creation: the synchronized inner check stops two threads that both see null
     * from building two instances.
     */
    public static YOLOBridge getInstance() {
        if (instance == null) {
            synchronized (YOLOBridge.class) {
                if (instance == null) {
                    instance = new YOLOBridge();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化YOLO桥接器
     */
    public void initialize(FlutterEngine engine, Context ctx) {
        this.flutterEngine = engine;
        this.context = ctx;
        
        // Only an engine with a Dart executor marks the bridge ready. A null engine leaves it not
        // ready, but the null is still stored in flutterEngine.
        if (engine != null && engine.getDartExecutor() != null) {
            this.methodChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(), 
                CHANNEL
            );
            this.isInitialized = true;
            Log.d(TAG, "YOLO Bridge initialized with Flutter engine - REAL YOLO AVAILABLE");
        } else {
            Log.e(TAG, "Failed to initialize YOLO Bridge - Flutter engine is null");
            this.isInitialized = false;
        }
    }
    
    /**
     * 使用YOLO检测，检测失败时同时通知标注回调
     */
    public void detectAndAnnotate(Bitmap bitmap, int resultCount, YOLOCallback detectionCallback, AnnotationCallback annotationCallback) {
        // Forwards results unchanged. The annotation callback is notified only on the failure
        // paths: a detection error, or an uninitialized bridge.
        if (isInitialized && methodChannel != null) {
            // 正常YOLO模式：收集真实检测数据
            detectAsync(bitmap, new YOLOCallback() {
                @Override
                public void onResult(List<YOLOResult> yoloResults, long processingTime) {
                    if (detectionCallback != null) {
                        detectionCallback.onResult(yoloResults, processingTime);
                    }
                }
                
                @Override
                public void onError(String error) {
                    if (detectionCallback != null) {
                        detectionCallback.onError(error);
                    }
                    if (annotationCallback != null) {
                        annotationCallback.onAnnotationError("Detection failed: " + error);
                    }
                }
            });
        } else {
            // YOLO不可用：通知回调错误
            Log.e(TAG, "YOLO Bridge not initialized - cannot perform detection and annotation");
            if (detectionCallback != null) {
                detectionCallback.onError("YOLO Bridge not initialized - cannot perform detection and annotation");
            }
            if (annotationCallback != null) {
                annotationCallback.onAnnotationError("YOLO Bridge not initialized - cannot perform detection and annotation");
            }
        }
    }
    
    /**
     * 异步YOLO检测
     */
    public void detectAsync(Bitmap bitmap, YOLOCallback callback) {
        // The callback must be non-null here; it is called synchronously when the bridge is not
        // ready.
        if (!isInitialized || methodChannel == null) {
            Log.e(TAG, "YOLO Bridge not initialized - cannot perform real YOLO detection");
            callback.onError("YOLO Bridge not initialized - real YOLO detection unavailable");
            return;
        }
        
        // 真实YOLO检测
        performRealYOLODetection(bitmap, 0, callback);
    }
    
    /**
     * 创建优化的正方形图片 - 保持精度的同时优化处理速度
     */
    private Bitmap createOptimizedSquareBitmap(Bitmap originalBitmap, int targetSize) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        
        Log.d(TAG, "🎯 [PREPROCESS] 原始图片尺寸: " + originalWidth + "x" + originalHeight);
        
        // 如果已经是正方形，直接返回缩放版本
        if (originalWidth == originalHeight) {
            Bitmap result = Bitmap.createScaledBitmap(originalBitmap, targetSize, targetSize, false);
            Log.d(TAG, "🎯 [PREPROCESS] 图片已是正方形，直接缩放到: " + targetSize + "x" + targetSize);
            return result;
        }
        
        // 按长边等比缩放
        float scale = (float) targetSize / Math.max(originalWidth, originalHeight);
        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);
        
        Log.d(TAG, "🎯 [PREPROCESS] 缩放比例: " + scale + ", 缩放后尺寸: " + scaledWidth + "x" + scaledHeight);
        
        // 创建正方形画布，使用RGB_565以提高性能
        Bitmap squareBitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(squareBitmap);
        
        // 填充黑色背景
        canvas.drawColor(android.graphics.Color.BLACK);
        
        // 计算居中位置
        int offsetX = (targetSize - scaledWidth) / 2;
        int offsetY = (targetSize - scaledHeight) / 2;
        
        Log.d(TAG, "🎯 [PREPROCESS] 图片偏移: (" + offsetX + ", " + offsetY + ")");
        
        // 按比例居中绘制
        Rect srcRect = new Rect(0, 0, originalWidth, originalHeight);
        Rect dstRect = new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
        
        Paint paint = new Paint();
        paint.setFilterBitmap(false); // 禁用双线性过滤，提高速度
        canvas.drawBitmap(originalBitmap, srcRect, dstRect, paint);
        
        Log.d(TAG, "🎯 [PREPROCESS] 优化正方形预处理完成: " + targetSize + "x" + targetSize);
        return squareBitmap;
    }
    
    /**
     * 使用Flutter调用真实YOLO检测
     */
    public void performRealYOLODetection(Bitmap bitmap, int resultCount, YOLOCallback callback) {
        Log.d(TAG, "🚀 开始优化YOLO检测 (精度+性能平衡)");
        
        try {
            // 记录开始时间
            long startTime = System.currentTimeMillis();
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int fullScreenWidth = width;
            // The bitmap is treated as the lower third of the screen, so full height is three
            // times its height. For example, 1080x800 gives 1080x2400.
            int fullScreenHeight = height * 3; // 完整屏幕高度
            
            Log.d(TAG, "🎯 区域信息: 下方1/3区域=" + width + "x" + height + ", 完整屏幕=" + fullScreenWidth + "x" + fullScreenHeight);
            
            // 预处理为640x640正方形
            Bitmap processedBitmap = createOptimizedSquareBitmap(bitmap, 640);
            Log.d(TAG, "📏 优化正方形处理完成: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " → " + "640x640");
            
            // 使用高质量JPEG压缩，平衡文件大小和精度
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            processedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream); // 95%质量
            byte[] squareBytes = outputStream.toByteArray();
            outputStream.close();
            
            // The identity check keeps the caller's bitmap from being recycled when preprocessing
            // handed back the same object.
            if (processedBitmap != bitmap) {
                processedBitmap.recycle(); // 立即释放内存
            }
            
            // Measures preprocessing and encoding only; it is logged and not passed to the
            // callback.
            long compressTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "🎯 优化预处理完成，耗时: " + compressTime + "ms，JPEG数据大小: " + squareBytes.length + " bytes");
            
            // 使用Flutter MethodChannel调用YOLO检测
            if (flutterEngine == null) {
                Log.e(TAG, "Flutter engine is null");
                callback.onError("Flutter engine not available");
                return;
            }
            
            // 创建MethodChannel用于调用Flutter代码
            MethodChannel flutterChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.example.af_flutter_ceshi/yolo_bridge"
            );
            
            // 调用Flutter的YOLO检测方法
            Map<String, Object> arguments = new HashMap<>();
            // The image size sent is always the fixed 640x640 of the letterboxed JPEG. The
            // original and full-screen sizes go alongside it so the Dart side can relate boxes
            // back to the screen.
            arguments.put("imageBytes", squareBytes);  // JPEG压缩数据(640x640)
            arguments.put("imageWidth", 640);         // 图片宽度
            arguments.put("imageHeight", 640);        // 图片高度
            arguments.put("originalWidth", width);    // 原始区域宽度(下方1/3)
            arguments.put("originalHeight", height);  // 原始区域高度(下方1/3)
            arguments.put("fullScreenWidth", fullScreenWidth);   // 完整屏幕宽度
            arguments.put("fullScreenHeight", fullScreenHeight); // 完整屏幕高度
            // Confidence cutoff 0.21 and IoU 0.5 are passed as doubles for the Dart side to apply.
            arguments.put("confidenceThreshold", 0.21);
            arguments.put("iouThreshold", 0.5);  // IoU阈值
            arguments.put("isRgbData", false);  // 标记这是JPEG数据，不是RGB数据
            arguments.put("isDebugMode", NativeOverlayService.isDebugMode());  // 传递调试模式状态
            
            Log.d(TAG, "🎯 调用Flutter detectImage，JPEG数据: " + squareBytes.length + " bytes (640x640)");
            flutterChannel.invokeMethod("detectImage", arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    Log.d(TAG, "Flutter detection success: " + result);
                    
                    // 解析Flutter返回的结果
                    if (result instanceof Map) {
                        Map<String, Object> resultMap = (Map<String, Object>) result;
                        
                        // 检查是否成功
                        Boolean success = (Boolean) resultMap.get("success");
                        // Only a Boolean true counts as success; a missing or false flag goes to
                        // the error branch with the map's error text, which may print as "null".
                        if (success != null && success) {
                            // 获取检测结果
                            List<Map<String, Object>> detections = (List<Map<String, Object>>) resultMap.get("detections");
                            
                            if (detections != null && !detections.isEmpty()) {
                                Log.d(TAG, "Got " + detections.size() + " detections from Flutter");
                                List<YOLOResult> yoloResults = parseDetectionResults(detections);
                                callback.onResult(yoloResults, 0);
                            } else {
                                Log.d(TAG, "No detections found");
                                // 返回空结果而不是错误，这是正常的
                                callback.onResult(new ArrayList<>(), 0);
                            }
                        } else {
                            String errorMsg = (String) resultMap.get("error");
                            Log.e(TAG, "Flutter detection failed: " + errorMsg);
                            callback.onError("Detection failed: " + errorMsg);
                        }
                    } else {
                        Log.e(TAG, "Unexpected result type from Flutter: " + (result != null ? result.getClass() : "null"));
                        callback.onError("Unexpected result format");
                    }
                }
                
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    Log.e(TAG, "Flutter method call error: " + errorCode + " - " + errorMessage);
                    callback.onError("Flutter call failed: " + errorMessage);
                }
                
                @Override
                public void notImplemented() {
                    Log.e(TAG, "Real YOLO detection method not implemented in Flutter");
                    callback.onError("YOLO detection method not implemented in Flutter");
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error in performRealYOLODetection: " + e.getMessage(), e);
            callback.onError("Detection error: " + e.getMessage());
        }
    }
    
    
    /**
     * 解析Flutter传来的检测结果
     */
    private List<YOLOResult> parseDetectionResults(List<Map<String, Object>> detections) {
        List<YOLOResult> results = new ArrayList<>();
        
        Log.d(TAG, "Parsing " + detections.size() + " detection results from Flutter");
        
        for (int i = 0; i < detections.size(); i++) {
            Map<String, Object> detection = detections.get(i);
            Log.d(TAG, "Detection " + i + " data: " + detection.toString());
            
            // 从Flutter传来的数据格式中提取信息
            String className = (String) detection.get("className");
            // Values are read as Number so that integer and floating results from the channel both
            // convert.
            Number confidence = (Number) detection.get("confidence");
            Number classIndex = (Number) detection.get("classIndex");
            
            // 获取边界框信息 - Flutter传来的是左上角和右下角坐标
            Number x1 = (Number) detection.get("x1");
            Number y1 = (Number) detection.get("y1");
            Number x2 = (Number) detection.get("x2");
            Number y2 = (Number) detection.get("y2");
            
            // 检查必需字段是否存在
            if (className == null || confidence == null || classIndex == null || 
                x1 == null || y1 == null || x2 == null || y2 == null) {
                Log.w(TAG, "Skipping incomplete detection data: " + detection.toString());
                continue;
            }
            
            // 转换坐标格式为宽高格式
            float left = x1.floatValue();
            float top = y1.floatValue();
            float width = x2.floatValue() - x1.floatValue();
            float height = y2.floatValue() - y1.floatValue();
            
            YOLOResult result = new YOLOResult(
                left,
                top,
                width,
                height,
                confidence.floatValue(),
                classIndex.intValue(),
                className
            );
            
            results.add(result);
            Log.d(TAG, String.format("Parsed detection: %s (%.3f) at [%.1f,%.1f,%.1fx%.1f]", 
                className, confidence.floatValue(), left, top, width, height));
        }
        
        Log.d(TAG, "Successfully parsed " + results.size() + " detection results");
        return results;
    }
    
    /**
     * 检查是否已初始化
     */
    public boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        if (methodChannel != null) {
            methodChannel = null;
        }
        flutterEngine = null;
        isInitialized = false;
        Log.d(TAG, "YOLO Bridge released");
    }
    
    /**
     * YOLO检测结果类
     */
    public static class YOLOResult {
        public float x;
        public float y;
        public float width;
        public float height;
        public float confidence;
        public int classId;
        public String className;
        
        public YOLOResult(float x, float y, float width, float height, 
                         float confidence, int classId, String className) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.confidence = confidence;
            this.classId = classId;
            this.className = className;
        }
    }
    
    /**
     * YOLO检测回调接口
     */
    public interface YOLOCallback {
        /**
         * processingTime is 0 for results delivered through performRealYOLODetection.
         */
        void onResult(List<YOLOResult> results, long processingTime);
        void onError(String error);
    }
    
    /**
     * 标注完成回调接口
     */
    public interface AnnotationCallback {
        void onAnnotationComplete(String annotationPath);
        void onAnnotationError(String error);
    }
}
