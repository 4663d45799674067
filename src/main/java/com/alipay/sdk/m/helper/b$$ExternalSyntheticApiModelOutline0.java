/*
 * Static one-line wrappers around platform and Flutter APIs: each overload of m either builds an
 * object (a task description from label, icon and color, an ImageReader or SurfaceControl builder,
 * a Surface on a SurfaceControl, a SurfaceControl transaction, a locale language range) or
 * forwards to a Flutter view or activity to set autofill importance, read the root surface control
 * or get the back-invoked dispatcher. The wrappers keep no state, so call order does not matter.
 * The m overloads are told apart only by their parameter types, and m_3, m$1, m$2 and m$3 have
 * empty bodies.
 */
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

public final class b$$ExternalSyntheticApiModelOutline0 {
    public static ActivityManager.TaskDescription m(String label, int iconRes, int colorPrimary) {
        return new ActivityManager.TaskDescription(label, iconRes, colorPrimary);
    }

    public static void m_3() {
    }

    public static void m(FlutterView flutterView, int importantForAutofill) {
        flutterView.setImportantForAutofill(importantForAutofill);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    /**
     * Only the builder is created here, with width and height passed through unchanged; the caller
     * still sets any further options and calls build.
     */
    public static ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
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

    public static Locale.LanguageRange m(String range) {
        return new Locale.LanguageRange(range);
    }
}
