// Stand-in for androidx.exifinterface's ExifInterface that hands on to the platform's
// android.media.ExifInterface: getAttributeInt reads a tag such as the orientation code.
package androidx.exifinterface.media

import android.media.ExifInterface as PlatformExifInterface

/**
 * The library class parses Exif data itself on every API level; this stub relies on the platform
 * parser.
 */
class ExifInterface(path: String) {
  private val exif = PlatformExifInterface(path)

  fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)

  companion object {
    const val TAG_ORIENTATION = PlatformExifInterface.TAG_ORIENTATION
    const val ORIENTATION_NORMAL = PlatformExifInterface.ORIENTATION_NORMAL
    const val ORIENTATION_FLIP_HORIZONTAL = PlatformExifInterface.ORIENTATION_FLIP_HORIZONTAL
    const val ORIENTATION_ROTATE_180 = PlatformExifInterface.ORIENTATION_ROTATE_180
    const val ORIENTATION_FLIP_VERTICAL = PlatformExifInterface.ORIENTATION_FLIP_VERTICAL
    const val ORIENTATION_TRANSPOSE = PlatformExifInterface.ORIENTATION_TRANSPOSE
    const val ORIENTATION_ROTATE_90 = PlatformExifInterface.ORIENTATION_ROTATE_90
    const val ORIENTATION_TRANSVERSE = PlatformExifInterface.ORIENTATION_TRANSVERSE
    const val ORIENTATION_ROTATE_270 = PlatformExifInterface.ORIENTATION_ROTATE_270
  }
}
