/*
 * Runs a floating overlay window near the top-right of the screen that shows the latest
 * recognition names and a frame count. Other code starts or stops the overlay through startDisplay
 * and stopDisplay, which deliver an action to onStartCommand, and pushes results with
 * sendRecognitionResult as an app broadcast. The receiver registered in onCreate turns each
 * broadcast into updateResultDisplay. That method builds the overlay on demand if it is missing,
 * then rewrites both text views on the view's UI thread. removeResultDisplay clears the view
 * fields, so a later start can build the overlay again.
 */
package com.example.af_flutter_ceshi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别结果显示服务
 * 在屏幕右上角显示实时识别结果
 */
public class ResultDisplayService extends Service {
    private static final String TAG = "ResultDisplayService";
    
    // Actions
    public static final String ACTION_START_DISPLAY = "START_DISPLAY";
    public static final String ACTION_STOP_DISPLAY = "STOP_DISPLAY";
    public static final String ACTION_UPDATE_RESULT = "UPDATE_RESULT";
    
    // Broadcast for receiving results
    public static final String BROADCAST_RECOGNITION_RESULT = "com.example.af_flutter_ceshi.RECOGNITION_RESULT";
    
    // Extras
    public static final String EXTRA_DETECTIONS = "detections";
    public static final String EXTRA_FRAME_COUNT = "frameCount";
    
    /**
     * Obtained once in onCreate and used both to add and to remove the overlay view.
     */
    private WindowManager windowManager;
    /**
     * Non-null from inflation until removeResultDisplay succeeds; createResultDisplay uses it as
     * the "already shown" guard.
     */
    private View resultView;
    private TextView resultText;
    private TextView countText;
    /**
     * Registered in onCreate and unregistered in onDestroy, so results arrive for as long as the
     * service lives, even while no overlay is shown.
     */
    private BroadcastReceiver resultReceiver;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setupResultReceiver();
        Log.d(TAG, "ResultDisplayService created");
    }
    
    /**
     * Builds the receiver and registers it. From Android 13 (TIRAMISU) an export flag is required,
     * and NOT_EXPORTED keeps broadcasts from other apps out; older versions use the two-argument
     * form.
     */
    private void setupResultReceiver() {
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BROADCAST_RECOGNITION_RESULT.equals(intent.getAction())) {
                    // A missing list stays null and is passed on as null; updateResultDisplay
                    // shows the "nothing detected" text for it.
                    ArrayList<String> detections = intent.getStringArrayListExtra(EXTRA_DETECTIONS);
                    // sendFinalResult carries its names as allDetections instead.
                    if (detections == null) {
                        detections = intent.getStringArrayListExtra("allDetections");
                    }
                    // A missing frame count reads as 0.
                    final int frameCount = intent.getIntExtra(EXTRA_FRAME_COUNT, 0);
                    
                    updateResultDisplay(detections, frameCount);
                    
                    Log.d(TAG, "Received recognition result broadcast: " + 
                          (detections != null ? detections.size() : 0) + " detections");
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(BROADCAST_RECOGNITION_RESULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, filter);
        }
        Log.d(TAG, "Broadcast receiver registered");
    }
    
    /**
     * A null intent, which START_STICKY restarts deliver, is handled like a start request. Any
     * other action string is ignored and the service keeps running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand with action: " + action);
            
            if (ACTION_START_DISPLAY.equals(action)) {
                createResultDisplay();
            } else if (ACTION_STOP_DISPLAY.equals(action)) {
                removeResultDisplay();
                stopSelf();
            }
        } else {
            Log.d(TAG, "No action specified, creating result display by default");
            createResultDisplay();
        }
        
        // 返回START_STICKY确保服务被杀死后会重启
        return START_STICKY;
    }
    
    /**
     * Idempotent: a second start while the view exists only logs. A missing overlay permission
     * surfaces as the SecurityException below and is logged, not thrown.
     */
    private void createResultDisplay() {
        if (resultView != null) {
            Log.w(TAG, "Result display already exists");
            return;
        }
        
        try {
            // 创建布局
            LayoutInflater inflater = LayoutInflater.from(this);
            resultView = inflater.inflate(R.layout.result_display_layout, null);
            
            // 获取文本视图引用
            resultText = resultView.findViewById(R.id.result_text);
            countText = resultView.findViewById(R.id.count_text);
            
            // 设置初始文本
            resultText.setText("等待识别结果...");
            countText.setText("帧数: 0");
            
            // 创建窗口参数 - 定位在右上角
            int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE;
            
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            
            // With END gravity, x is measured inward from the right edge rather than from the
            // left.
            params.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            params.x = 20;  // 距离右边20像素
            params.y = 400; // 距离顶部400像素
            
            windowManager.addView(resultView, params);
            Log.d(TAG, "Result display created and added to window manager");
            
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException creating result display - overlay permission not granted", e);
        } catch (Exception e) {
            Log.e(TAG, "Error creating result display", e);
        }
    }
    
    /**
     * If the overlay is not built yet, it is created on the spot, so a result that arrives before
     * a start request still gets shown.
     */
    private void updateResultDisplay(final List<String> detections, final int frameCount) {
        if (resultView == null || resultText == null || countText == null) {
            Log.w(TAG, "Result display not initialized, creating it now");
            createResultDisplay();
            
            // 再次检查是否创建成功
            if (resultText == null || countText == null) {
                Log.e(TAG, "Failed to create result display");
                return;
            }
        }
        
        try {
            // Use post to ensure UI update happens on main thread
            resultView.post(new Runnable() {
                @Override
                public void run() {
                    // 更新帧数
                    countText.setText("帧数: " + frameCount);
                    
                    // 更新检测结果
                    if (detections != null && !detections.isEmpty()) {
                        StringBuilder resultBuilder = new StringBuilder("检测到: ");
                        // At most the first 10 names are listed. For example, 12 detections show
                        // names 0 to 9 joined by ", ", then "... (共12个)" with the full count.
                        int displayCount = Math.min(detections.size(), 10); // 最多显示10个
                        
                        for (int i = 0; i < displayCount; i++) {
                            if (i > 0) resultBuilder.append(", ");
                            resultBuilder.append(detections.get(i));
                        }
                        
                        if (detections.size() > 10) {
                            resultBuilder.append("... (共").append(detections.size()).append("个)");
                        }
                        
                        resultText.setText(resultBuilder.toString());
                    } else {
                        // Both a null list and an empty list end up here.
                        resultText.setText("未检测到麻将");
                    }
                    
                    Log.d(TAG, "Result display updated successfully: " + 
                          (detections != null ? detections.size() : 0) + " detections, frame " + frameCount);
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error updating result display", e);
        }
    }
    
    /**
     * Clearing all three view fields lets the guards in createResultDisplay and
     * updateResultDisplay treat the overlay as absent again. If removeView throws, the fields keep
     * their values.
     */
    private void removeResultDisplay() {
        if (resultView != null && windowManager != null) {
            try {
                windowManager.removeView(resultView);
                resultView = null;
                resultText = null;
                countText = null;
                Log.d(TAG, "Result display removed");
            } catch (Exception e) {
                Log.e(TAG, "Error removing result display", e);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (resultReceiver != null) {
            try {
                unregisterReceiver(resultReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver", e);
            }
        }
        
        removeResultDisplay();
        Log.d(TAG, "ResultDisplayService destroyed");
    }
    
    // 静态方法：启动显示
    public static void startDisplay(Context context) {
        try {
            Intent intent = new Intent(context, ResultDisplayService.class);
            intent.setAction(ACTION_START_DISPLAY);
            context.startService(intent);
            Log.d(TAG, "Starting result display service");
        } catch (Exception e) {
            Log.e(TAG, "Error starting display service", e);
        }
    }
    
    // 静态方法：停止显示
    public static void stopDisplay(Context context) {
        try {
            Intent intent = new Intent(context, ResultDisplayService.class);
            intent.setAction(ACTION_STOP_DISPLAY);
            context.startService(intent);
            Log.d(TAG, "Stopping result display service");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping display service", e);
        }
    }
    
    // 静态方法：发送识别结果
    public static void sendRecognitionResult(Context context, List<String> detections, int frameCount) {
        try {
            Intent intent = new Intent(BROADCAST_RECOGNITION_RESULT);
            intent.putStringArrayListExtra(EXTRA_DETECTIONS, new ArrayList<>(detections));
            intent.putExtra(EXTRA_FRAME_COUNT, frameCount);
            context.sendBroadcast(intent);
            
            Log.d(TAG, "Sent recognition result broadcast: " + detections.size() + " detections, frame " + frameCount);
        } catch (Exception e) {
            Log.e(TAG, "Error sending recognition result", e);
        }
    }
}
