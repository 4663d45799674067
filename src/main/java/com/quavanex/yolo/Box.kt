/*
 * Holds one detection's class label, confidence and index, with its box both in pixels and
 * normalized.
 */
package com.quavanex.yolo

import android.graphics.RectF

data class Box(
    var index: Int,
    var cls: String,
    var conf: Float,
    val xywh: RectF,  // 像素坐标
    val xywhn: RectF  // 归一化坐标 [0-1]
)
