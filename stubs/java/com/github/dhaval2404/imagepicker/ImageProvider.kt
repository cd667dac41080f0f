package com.github.dhaval2404.imagepicker

/**
 * Where ImagePicker takes the image from (stand-in, see ImagePicker).
 */
enum class ImageProvider { GALLERY }
