package com.example.af_flutter_ceshi

import android.graphics.RectF
import android.view.View
import com.alipay.sdk.m.helper.`b$$ExternalSyntheticApiModelOutline0` as Outline
import com.quavanex.yolo.Box
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest : AppTest() {
    private fun image(name: String?) = MahjongImageManager.getMahjongImageResource(app, name)

    @Test
    fun tileNamesMapToTheirDrawables() {
        val names = mapOf("1条" to "mj_1b", "9万" to "mj_9c", "5筒" to "mj_5d", "东" to "mj_ew", "北" to "mj_nw",
            "中" to "mj_rd", "发" to "mj_gd", "白" to "mj_wd", "红中" to "mj_rd", "发财牌" to "mj_gd", "白板" to "mj_wd")
        names.forEach { (tile, drawable) -> assertEquals(tile, drawable, app.resources.getResourceEntryName(image(tile))) }
        assertEquals(listOf(0, 0, 0), listOf(image("10条"), image(""), image(null)))
        assertTrue(MahjongImageManager.hasMahjongImage(app, "7条"))
        assertFalse(MahjongImageManager.hasMahjongImage(app, "花"))
    }

    @Test
    fun outlineWrappersHandBackPlatformObjects() {
        val task = Outline.m("麻将", 0, 0xFF112233.toInt())
        assertEquals("麻将" to 0xFF112233.toInt(), task.label to task.primaryColor)
        assertEquals("zh-cn", Outline.m("zh-CN").range)
        val view = FlutterView(activity)
        Outline.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        assertSame(activity.onBackInvokedDispatcher, Outline.m(activity))
    }

    @Test
    fun boxIsComparedByItsData() {
        val box = Box(0, "1条", 0.5f, RectF(1f, 2f, 3f, 4f), RectF(0f, 0f, 1f, 1f))
        box.conf = 0.9f
        assertEquals(Box(0, "1条", 0.9f, RectF(1f, 2f, 3f, 4f), RectF(0f, 0f, 1f, 1f)), box)
    }
}
