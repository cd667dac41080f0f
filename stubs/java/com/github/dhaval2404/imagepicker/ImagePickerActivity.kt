// Part of the stand-in for the ImagePicker library (see README, "Stand-ins").
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import java.io.File

/**
 * Part of the ImagePicker stand-in: asks the system for an image, then writes it as a JPEG file
 * in the cache, cropped to its centre square and scaled down to the maximum size when asked, and
 * returns that file's path.
 */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalArgumentException("Not an image")
                if (intent.getBooleanExtra(ImagePicker.EXTRA_CROP_SQUARE, false)) {
                    val side = minOf(bitmap.width, bitmap.height)
                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
                }
                val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
                val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
                if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
                    val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
                    bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
                }
                val file = File(File(cacheDir, "ImagePicker").apply { mkdirs() }, "IMG_" + System.currentTimeMillis() + ".jpg")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath))
            } catch (e: Exception) {
                setResult(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, e.toString()))
            }
        }
        finish()
    }

    private companion object {
        const val PICK = 1
    }
}
