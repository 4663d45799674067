/*
 * Runs a draggable floating window over other apps that shows a status line and tile-image panels.
 * onCreate inflates the layout, adds it to the window manager, wires touch and click handling, and
 * registers a broadcast receiver for recognition results and status texts. It then publishes
 * itself in the static instance field. Start intents deliver screen-capture permission data
 * through onStartCommand, and a tap on the ball uses that data to start ScreenshotService
 * recording and, a second later, to request a screenshot. Static helpers let other code start,
 * stop or query the service and push permission, debug mode and per-model tile lists into the
 * running instance; onDestroy undoes onCreate.
 */
package com.example.af_flutter_ceshi;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 悬浮窗服务
 * 在屏幕上显示悬浮窗，点击时进行截图和YOLO识别
 */
public class NativeOverlayService extends Service {
    
    private static final String TAG = "NativeOverlayService";
    /**
     * Broadcasts with this action carry a "status" string extra, which the receiver shows as the
     * result text; a broadcast without the extra is ignored.
     */
    public static final String ACTION_UPDATE_OVERLAY_STATUS = "com.example.af_flutter_ceshi.UPDATE_OVERLAY_STATUS";
    
    /**
     * The running overlay, from onCreate to onDestroy. The static helpers below hand their data to
     * it directly, so a new grant or new results never start an overlay by themselves.
     */
    private static NativeOverlayService instance;
    // 调试模式：YOLOBridge把它作为isDebugMode传给Dart
    private static boolean debugMode = false;
    
    /**
     * Set in onCreate before createOverlayView, which needs it to add the window; drag updates and
     * onDestroy use the same instance.
     */
    private WindowManager windowManager;
    /**
     * Root of the inflated overlay. The drag listener reads and writes its window layout params,
     * and onDestroy removes it from the window manager.
     */
    private View overlayView;
    /**
     * Kept so that onDestroy can unregister the same object that onCreate registered.
     */
    private BroadcastReceiver resultReceiver;
    
    /**
     * RESULT_CANCELED together with null data means no capture permission data has arrived yet
     * (an accepted grant carries RESULT_OK, which is -1). handleOverlayClick checks both.
     */
    private int screenCaptureResultCode = Activity.RESULT_CANCELED;
    private Intent screenCaptureData = null;
    
    // 右侧结果显示相关
    private TextView resultText;
    private View resultContainer;
    private LinearLayout handCardsContainer;       // 结果显示面板中的手牌容器
    private LinearLayout pengGangCardsContainer;   // 结果显示面板中的碰杠牌容器
    private LinearLayout otherCardsContainer;      // 结果显示面板中的其他牌容器
    
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createOverlayView();
        setupResultReceiver();
        // Published last, so the static helpers only ever see an instance whose views and receiver
        // are already in place.
        instance = this;
    }
    
    private void createOverlayView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the window manager, not a view hierarchy, holds it;
        // its layout params are supplied at addView.
        overlayView = inflater.inflate(R.layout.overlay_layout, null);
        
        // 设置悬浮窗参数 - UFO球样式
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 
                    WindowManager.LayoutParams.TYPE_PHONE,
                // FLAG_NOT_FOCUSABLE 使悬浮窗不获取焦点，让底层应用可以接收触摸
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        
        // With TOP|START gravity, x and y are pixel offsets from the screen's top-left corner, so
        // the ball starts at the left edge 100 px down. The drag listener moves it by changing
        // these same fields.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;
        
        // 添加悬浮窗到窗口管理器
        windowManager.addView(overlayView, params);
        
        // 设置UFO球点击事件 - 点击开始截图
        ImageView overlayButton = overlayView.findViewById(R.id.overlay_button);
        // This listener fires when the drag listener's ACTION_UP branch calls performClick after a
        // near-stationary press.
        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOverlayClick();
            }
        });
        
        // 设置UFO球拖动功能
        setupDragFunctionality();
        
        // 初始化右侧结果显示相关View
        resultText = overlayView.findViewById(R.id.result_text);
        resultContainer = overlayView.findViewById(R.id.result_container);
        handCardsContainer = overlayView.findViewById(R.id.hand_cards_container);
        pengGangCardsContainer = overlayView.findViewById(R.id.peng_gang_cards_container);
        otherCardsContainer = overlayView.findViewById(R.id.other_cards_container);
        
        // 显示启动提示
        updateResultText("🔄 悬浮窗已启动");
    }
    
    /**
     * 设置UFO球拖动功能
     */
    private void setupDragFunctionality() {
        // Positions use raw screen coordinates, because the view's own coordinates move with the
        // window during a drag. The clickable ball consumes its own touches, so it gets the same
        // listener, and a press on it that barely moves is its click.
        View.OnTouchListener dragListener = new View.OnTouchListener() {
            // Per-gesture state written on ACTION_DOWN. The ball and the background share this one
            // listener object, so a gesture on either overwrites the same fields.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录初始位置和触摸点
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                        // Window position at press time. Each move is applied as an offset from it
                        // rather than added step by step, so truncation does not build up over a
                        // drag.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                        
                    case MotionEvent.ACTION_MOVE:
                        // 计算移动距离
                        float deltaX = event.getRawX() - initialTouchX;
                        float deltaY = event.getRawY() - initialTouchY;
                        
                        // 更新悬浮窗位置
                        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) overlayView.getLayoutParams();
                        // The casts truncate: starting from x 0, a finger move of 37.8 px gives x
                        // 37, and one of -2.6 px gives -2.
                        layoutParams.x = initialX + (int) deltaX;
                        layoutParams.y = initialY + (int) deltaY;
                        
                        // 更新悬浮窗位置
                        windowManager.updateViewLayout(overlayView, layoutParams);
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                        // The slop is scaled for the display. For example, with a slop of 16 px, a
                        // release 10 px right and 3 px down from the press counts as a tap; one 20
                        // px away on either axis is only a drag.
                        int touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (Math.abs(event.getRawX() - initialTouchX) < touchSlop
                                && Math.abs(event.getRawY() - initialTouchY) < touchSlop) {
                            v.performClick();
                        }
                        // Falls through to return false, so the view's own handling still sees the
                        // release.
                        break;
                }
                return false;
            }
        };
        overlayView.setOnTouchListener(dragListener);
        overlayView.findViewById(R.id.overlay_button).setOnTouchListener(dragListener);
    }
    
    private void setupResultReceiver() {
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The result action is matched by its literal string, which must equal the first
                // action in the filter below.
                if ("com.example.af_flutter_ceshi.YOLO_RESULT".equals(intent.getAction())) {
                    handleYOLOResult(intent);
                } else if (ACTION_UPDATE_OVERLAY_STATUS.equals(intent.getAction())) {
                    String status = intent.getStringExtra("status");
                    if (status != null) {
                        updateResultText(status);
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("com.example.af_flutter_ceshi.YOLO_RESULT");
        filter.addAction(ACTION_UPDATE_OVERLAY_STATUS);
        // Without a scheduler argument, onReceive runs on the main thread, so handleYOLOResult and
        // updateResultText can touch views directly.
        registerReceiver(resultReceiver, filter);
    }
    
    private void handleOverlayClick() {
        // 更新状态为"正在截图"
        updateResultText("📸 正在截图...");
        
        System.out.println("悬浮窗被点击，开始截图");
        
        // 开始截图
        if (screenCaptureResultCode != Activity.RESULT_CANCELED && screenCaptureData != null) {
            // Each tap starts recording again with the stored grant; the fields are not cleared
            // here, so later taps reuse the same grant.
            ScreenshotService.startRecording(this, screenCaptureResultCode, screenCaptureData);
            
            // 延迟后进行截图
            new Handler().postDelayed(() -> {
                // Runs 1000 ms later on the looper of the thread that created the Handler, here
                // the main thread where clicks arrive. The status is reset right after the
                // request, and a later result broadcast overwrites it.
                ScreenshotService.takeScreenshot(this);
                updateResultText("🔄 悬浮窗 - 点击截图");
            }, 1000);
        } else {
            updateResultText("❌ 截图权限未初始化");
            System.out.println("截图失败：权限未初始化");
        }
    }
    
    private void handleYOLOResult(Intent intent) {
        // A broadcast with no "result" extra leaves the current text unchanged.
        String result = intent.getStringExtra("result");
        if (result != null) {
            updateResultText("🎯 识别结果: " + result);
        }
    }
    
    /**
     * 更新结果文本
     */
    private void updateResultText(String text) {
        // findViewById returns null when the layout has no result_text view, and status updates
        // are then dropped.
        if (resultText != null) {
            resultText.setText(text);
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every start intent overwrites both values. One without these extras sets them back
            // to RESULT_CANCELED and null, which disables capture.
            screenCaptureResultCode = intent.getIntExtra("screenCaptureResultCode", Activity.RESULT_CANCELED);
            screenCaptureData = intent.getParcelableExtra("screenCaptureData");
            
            System.out.println("NativeOverlayService received screenshot permission data: " + screenCaptureResultCode);
        }
        
        // After a restart the intent is null and the fields start at RESULT_CANCELED and null. Capture stays
        // off until a new start intent brings permission data.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before teardown, so the static helpers stop using this instance while its
        // receiver and window are removed.
        instance = null;
        
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        
        if (overlayView != null && windowManager != null) {
            windowManager.removeView(overlayView);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only started and stopped through intents.
        return null;
    }
    
    /**
     * 在结果面板的容器中显示麻将牌图片；没有图片的牌名被跳过
     */
    private void showCards(LinearLayout container, String[] cards) {
        // Clears the panel first, so each call replaces the previous tiles rather than adding to
        // them.
        container.removeAllViews();
        // 24 dp converted to pixels and rounded. At density 2.0 each tile is 48 px wide and 48 * 4
        // / 3 = 64 px tall; at 1.5 it is 36 by 48.
        int width = Math.round(24 * getResources().getDisplayMetrics().density);
        // cards must not be null; an empty array leaves the panel empty.
        for (String card : cards) {
            int imageResource = MahjongImageManager.getMahjongImageResource(this, card);
            // Unknown names add no view, so {"1条", "x", "2条"} shows two tiles side by side.
            if (imageResource == 0) {
                Log.w(TAG, "No image for tile: " + card);
                continue;
            }
            ImageView tile = new ImageView(this);
            tile.setImageResource(imageResource);
            tile.setContentDescription(card);
            container.addView(tile, new LinearLayout.LayoutParams(width, width * 4 / 3));
        }
    }
    
    // 静态方法：带截图权限启动悬浮窗
    public static void startOverlayWithPermission(Context context, int resultCode, Intent resultData) {
        // The extra keys must match the ones onStartCommand reads. startService delivers the
        // intent to onStartCommand whether or not the service is already running.
        Intent intent = new Intent(context, NativeOverlayService.class);
        intent.putExtra("screenCaptureResultCode", resultCode);
        intent.putExtra("screenCaptureData", resultData);
        context.startService(intent);
    }
    
    // 静态方法：不带截图权限启动悬浮窗
    public static void startOverlay(Context context) {
        // The intent carries no extras, so if the overlay is already running, this wipes its
        // stored capture grant, as onStartCommand describes.
        context.startService(new Intent(context, NativeOverlayService.class));
    }
    
    // 静态方法：停止悬浮窗
    public static void stopOverlay(Context context) {
        // Leads to onDestroy, which removes the window and clears instance.
        context.stopService(new Intent(context, NativeOverlayService.class));
    }
    
    public static boolean isOverlayRunning() {
        // True from the end of onCreate until the start of onDestroy.
        return instance != null;
    }
    
    // 静态方法：把新的截图权限交给正在运行的悬浮窗，不启动悬浮窗
    public static void updateScreenshotPermission(Context context, int resultCode, Intent resultData) {
        // With no running overlay, the grant is dropped rather than kept for a later start.
        if (instance != null) {
            instance.screenCaptureResultCode = resultCode;
            instance.screenCaptureData = resultData;
        }
    }
    
    // 静态方法：切换调试模式
    public static void toggleDebugMode(Context context) {
        // The flag is static, so it flips even with no overlay running and keeps its value across
        // stop and start within the same process.
        debugMode = !debugMode;
        Log.d(TAG, "Debug mode: " + debugMode);
        if (instance != null) {
            instance.updateResultText(debugMode ? "🐞 调试模式: 开启" : "🐞 调试模式: 关闭");
        }
    }
    
    public static boolean isDebugMode() {
        return debugMode;
    }
    
    // 静态方法：显示两个模型识别的手牌和对比结果
    public static void updateDualModelResults(Context context, String[] model1Cards, String[] model2Cards, String comparison) {
        // Results that arrive before onCreate or after onDestroy are logged and lost.
        if (instance == null) {
            Log.w(TAG, "Overlay not running, dual model results dropped");
            return;
        }
        // Model 1 fills the hand panel and model 2 the other panel; the peng_gang panel is left as
        // it was. This touches views, so callers must be on the main thread.
        instance.showCards(instance.handCardsContainer, model1Cards);
        instance.showCards(instance.otherCardsContainer, model2Cards);
        // The comparison text replaces whatever status was shown.
        instance.updateResultText(comparison);
    }
}
