// Stand-in for the ImagePicker library (see README, "Stand-ins").
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import java.io.File

/**
 * Stand-in for the ImagePicker library (not served by any registry here). start() opens
 * ImagePickerActivity, which lets the user pick an image from the gallery and returns it as a
 * file, cropped and scaled as asked.
 */
class ImagePicker {
    class Builder(private val activity: Activity) {
        private var cropSquare = false
        private var maxWidth = 0
        private var maxHeight = 0
        private var interceptor: ((ImageProvider) -> Unit)? = null

        fun cropSquare() = apply { cropSquare = true }

        fun maxResultSize(width: Int, height: Int) = apply {
            maxWidth = width
            maxHeight = height
        }

        fun setImageProviderInterceptor(interceptor: (ImageProvider) -> Unit) = apply { this.interceptor = interceptor }

        fun start(reqCode: Int) {
            interceptor?.invoke(ImageProvider.GALLERY)
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(EXTRA_CROP_SQUARE, cropSquare)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, reqCode)
        }
    }

    companion object {
        const val RESULT_ERROR = 64
        internal const val EXTRA_CROP_SQUARE = "extra.crop_square"
        internal const val EXTRA_MAX_WIDTH = "extra.max_width"
        internal const val EXTRA_MAX_HEIGHT = "extra.max_height"
        internal const val EXTRA_FILE_PATH = "extra.file_path"
        internal const val EXTRA_ERROR = "extra.error"

        fun with(activity: Activity) = Builder(activity)

        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

        fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"
    }
}
