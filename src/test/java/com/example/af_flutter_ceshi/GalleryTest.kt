package com.example.af_flutter_ceshi

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest : AppTest() {
    @Test
    fun saveImageToGalleryStoresPngInPicturesFolder() {
        val resolver = shadowOf(app.contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        assertEquals("Image saved successfully: a.png",
            call(MAIN, "saveImageToGallery", mapOf("imageBytes" to png(8, 6), "fileName" to "a.png", "folderName" to "Tiles")))
        val values = resolver.insertStatements.single().contentValues
        assertEquals(listOf("a.png", "image/png", "Pictures/Tiles"), listOf(MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH).map { values.getAsString(it) })
        val png = written.toByteArray()
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        assertEquals(listOf<Byte>(-119, 'P'.code.toByte()), png.take(2))
    }

    @Test
    fun saveImageToGalleryErrorPaths() {
        assertEquals("INVALID_ARGUMENTS", (call(MAIN, "saveImageToGallery") as DartError).code)
        assertEquals("DECODE_ERROR", (call(MAIN, "saveImageToGallery", mapOf("imageBytes" to byteArrayOf(9))) as DartError).code)
    }
}
