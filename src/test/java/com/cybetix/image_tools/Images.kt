package com.cybetix.image_tools

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** A bitmap whose left half is red and right half blue, or transparent where alpha is asked. */
fun halves(width: Int, height: Int, alpha: Boolean = false): Bitmap =
  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
    for (x in 0 until width) for (y in 0 until height) {
      setPixel(x, y, if (alpha && y == 0) Color.TRANSPARENT else if (x < width / 2) Color.RED else Color.BLUE)
    }
  }

fun Bitmap.encode(format: Bitmap.CompressFormat): ByteArray =
  ByteArrayOutputStream().also { compress(format, 100, it) }.toByteArray()

fun file(bytes: ByteArray, suffix: String): File = File.createTempFile("image", suffix).apply { writeBytes(bytes) }

fun jpeg(width: Int, height: Int, orientation: Int = 1): File =
  file(halves(width, height).encode(Bitmap.CompressFormat.JPEG), ".jpg").also {
    ExifInterface(it.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
  }

fun pngChunk(type: String, data: ByteArray): ByteArray {
  val crc = CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()
  return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc).array()
}

/** A PNG with the given chunks placed right after its header chunk. */
fun png(vararg chunks: ByteArray): File {
  val bytes = halves(4, 4).encode(Bitmap.CompressFormat.PNG)
  return file(bytes.copyOfRange(0, 33) + chunks.fold(ByteArray(0)) { a, b -> a + b } + bytes.copyOfRange(33, bytes.size), ".png")
}

fun webpChunk(type: String, data: ByteArray): ByteArray =
  ByteBuffer.allocate(8 + data.size + data.size % 2).order(ByteOrder.LITTLE_ENDIAN)
    .put(type.toByteArray()).putInt(data.size).put(data).array()

/** A WebP of the given chunks, its RIFF size extra bytes off from their length. */
fun webp(chunks: List<ByteArray>, extra: Int = 0): File {
  val body = chunks.fold("WEBP".toByteArray()) { a, b -> a + b }
  return file(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(body.size + extra).array() + body, ".webp")
}

/** The image chunk of a lossless still WebP. */
fun stillWebpChunk(): ByteArray {
  val bytes = halves(4, 4).encode(Bitmap.CompressFormat.WEBP_LOSSLESS)
  return bytes.copyOfRange(12, bytes.size)
}

val gif = byteArrayOf(
  0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0, 0, 0, 0, -1, -1, -1,
  0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B,
)
