package com.alipay.sdk.m.helper;

import android.app.ActivityManager;
import android.media.ImageReader;
import android.view.AttachedSurfaceControl;
import android.view.Surface;
import android.view.SurfaceControl;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

/**
 * Each method wraps exactly one platform constructor or call and adds no logic. The empty methods
 * do nothing.
 */
public final class b$$ExternalSyntheticApiModelOutline0 {
    /**
     * The arguments are the label, the icon resource id and the primary color, in that order.
     */
    public static ActivityManager.TaskDescription m(String str, int i, int i2) {
        return new ActivityManager.TaskDescription(str, i, i2);
    }

    public static void m_3() {
    }

    public static void m(FlutterView flutterView, int i) {
        flutterView.setImportantForAutofill(i);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    /**
     * The arguments are the width and height in pixels.
     */
    public static ImageReader.Builder m(int i, int i2) {
        return new ImageReader.Builder(i, i2);
    }

    public static AttachedSurfaceControl m(FlutterView flutterView) {
        return flutterView.getRootSurfaceControl();
    }

    public static Surface m(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static SurfaceControl.Builder m() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction m_2() {
        return new SurfaceControl.Transaction();
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    public static Locale.LanguageRange m(String str) {
        return new Locale.LanguageRange(str);
    }
}
