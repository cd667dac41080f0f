// Part of the stand-in for the ImagePicker library (see README, "Stand-ins").
package com.github.dhaval2404.imagepicker

/**
 * Where ImagePicker takes the image from (stand-in, see ImagePicker).
 */
enum class ImageProvider { GALLERY }
