/*
 * Exercises the image plugin through its channel from start to finish. Each test writes a small
 * image with known pixels, calls readInfo, exportRegion or render through the Host, and then
 * checks the answer map, the pixels of the written file or the error message. The test pictures
 * are red on the left half and blue on the right, so the color found at a sampled pixel shows
 * whether a turn, flip or crop was applied. Every output is written to one temporary path per test
 * instance.
 */
package com.cybetix.image_tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import example.Host
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ImageToolsTest {
  private val host = Host()
  private val out = File.createTempFile("out", "").path

  /**
   * The cast fails on an error reply, whose value is null, so use this only for calls that are
   * expected to succeed.
   */
  @Suppress("UNCHECKED_CAST")
  private fun answer(method: String, args: Map<String, Any?>) = host.image(method, args).value as Map<String, Any>

  private fun failure(method: String, args: Map<String, Any?>) = host.image(method, args).message

  private fun info(file: File) = answer("readInfo", mapOf("path" to file.path))

  /**
   * Extra pairs are added after the base keys and replace any of them with the same name.
   */
  private fun render(file: File, width: Int, height: Int, vararg extra: Pair<String, Any?>) =
    mapOf("path" to file.path, "destination" to out, "width" to width, "height" to height) + extra

  private fun pixels(result: Map<String, Any>) = BitmapFactory.decodeFile(result["path"] as String)

  /**
   * The thresholds leave room for JPEG's lossy colors, which never come back as exact red or blue.
   */
  private fun isRed(color: Int) = Color.red(color) > 200 && Color.blue(color) < 60

  private fun isBlue(color: Int) = Color.blue(color) > 200 && Color.red(color) < 60

  @Test fun readInfoReportsTheShownSizeAndFrames() {
    for (orientation in 1..8) {
      val result = info(jpeg(4, 2, orientation))
      // EXIF orientations 5 to 8 swap the axes. A 4×2 JPEG with orientation 6 is therefore
      // expected to report a width of 2 and a height of 4.
      val swapped = orientation >= 5
      assertEquals(listOf(if (swapped) 2 else 4, if (swapped) 4 else 2, orientation, 1),
        listOf(result["width"], result["height"], result["orientation"], result["frames"]))
    }
    val oneFrame = ByteBuffer.allocate(8).putInt(1).putInt(0).array()
    assertEquals(1, info(png())["frames"])
    // An acTL chunk that declares a single frame, or a bare fcTL chunk, is still expected to
    // report 2 frames.
    assertEquals(2, info(png(pngChunk("acTL", oneFrame)))["frames"])
    assertEquals(2, info(png(pngChunk("fcTL", ByteArray(26))))["frames"])
    assertEquals(2, info(file(gif, ".gif"))["frames"])
    assertEquals(1, info(webp(listOf(stillWebpChunk())))["frames"])
  }

  @Test fun frameCountingErrors() {
    // These acTL chunks hold 4 bytes, which is too short, and 8 zero bytes, which declare zero
    // frames. Both are expected to be rejected with the same message.
    assertEquals("PNG 動畫標頭無效", failure("readInfo", mapOf("path" to png(pngChunk("acTL", ByteArray(4))).path)))
    assertEquals("PNG 動畫標頭無效", failure("readInfo", mapOf("path" to png(pngChunk("acTL", ByteArray(8))).path)))
    val many = png(*Array(4096) { pngChunk("tEXt", "a\u0000b".toByteArray()) })
    assertEquals("圖片標頭過於複雜，請重新選擇", failure("readInfo", mapOf("path" to many.path)))
    // Adding 10 to the RIFF size makes it claim more bytes than the file holds.
    assertEquals("WebP 圖片標頭無效", failure("readInfo", mapOf("path" to webp(listOf(stillWebpChunk()), extra = 10).path)))
    assertEquals("無法讀取圖片，請重新選擇", failure("readInfo", mapOf("path" to file(ByteArray(20), ".png").path)))
  }

  @Test fun exportRegionClampsSubsamplesAndReusesTheFile() {
    val image = file(halves(64, 48).encode(Bitmap.CompressFormat.PNG), ".png")
    val region = mapOf("path" to image.path, "destination" to out, "x" to 48, "y" to 0, "width" to 32, "height" to 16, "sample" to 2)
    // Worked example on a 64×48 image: x 48 plus width 32 runs past the right edge, so the width
    // clamps to 16. Sample 2 then halves both sides, 16×16 becoming 8×8.
    val result = answer("exportRegion", region)
    assertEquals(listOf("image/png", 8, 8), listOf(result["mimeType"], result["width"], result["height"]))
    assertEquals(8, pixels(result).width)
    // A second call to the same destination with a different width is expected to return the first
    // map unchanged.
    assertEquals(result, answer("exportRegion", region + ("width" to 2)))
    val wide = file(halves(2100, 1).encode(Bitmap.CompressFormat.PNG), ".png")
    // Each bad case uses its own destination, so neither can be answered from the file written
    // above.
    for (bad in listOf(region + ("destination" to "$out-empty") + ("width" to 0), region + ("path" to wide.path) + ("destination" to "$out-wide") + ("x" to 0) + ("width" to 2100) + ("sample" to 1))) {
      assertEquals("長圖預覽範圍無效", failure("exportRegion", bad))
    }
  }

  @Test fun renderCropsTurnsDrawsAndEncodes() {
    // One quarter turn of a 40×20 picture gives 20×40, moving red to the top and blue to the
    // bottom.
    val result = answer("render", render(jpeg(40, 20), 20, 40, "recipe" to mapOf("quarterTurns" to 1)))
    assertEquals(listOf("image/jpeg", 20, 40), listOf(result["mimeType"], result["width"], result["height"]))
    val turned = pixels(result)
    assertEquals(true, isRed(turned.getPixel(10, 5)) && isBlue(turned.getPixel(10, 35)))
    // The crop keeps the right half, which is all blue.
    val cropped = pixels(answer("render", render(jpeg(40, 20), 10, 10, "recipe" to mapOf("crop" to listOf(0.5, 0, 0.5, 1)))))
    assertEquals(true, isBlue(cropped.getPixel(1, 5)))
    val strokes = listOf("line", "arrow", "rectangle", "oval", "blur", "path").map {
      mapOf("shape" to it, "points" to listOf(listOf(0.1, 0.5), listOf(0.5, 0.5), listOf(0.9, 0.5)), "colorARGB" to 0xFF00FF00, "widthFraction" to 0.2)
    }
    for (style in listOf("diagonalRepeat", "cornerStamp", "stamp")) {
      val watermark = mapOf("enabled" to true, "text" to "bubble", "style" to style, "gradientColors" to listOf(0xFF000000, 0xFFFFFFFF))
      val drawn = pixels(answer("render", render(jpeg(40, 20), 40, 20, "recipe" to mapOf("strokes" to strokes, "watermark" to watermark))))
      // The green strokes run across the middle row, so pixel (4, 10) lies under them whichever
      // watermark style is drawn on top.
      assertEquals(true, Color.green(drawn.getPixel(4, 10)) > 200 && Color.red(drawn.getPixel(4, 10)) < 60)
    }
    val alpha = file(halves(8, 8, alpha = true).encode(Bitmap.CompressFormat.PNG), ".png")
    // The source's top row is transparent, and a PNG answer is expected for it.
    assertEquals("image/png", answer("render", render(alpha, 8, 8))["mimeType"])
  }

  @Test fun renderChecks() {
    val image = jpeg(40, 20)
    val cases = mapOf(
      render(image, 0, 10) to "圖片超出處理範圍",
      render(image, 16_381, 1) to "圖片超出處理範圍",
      render(image, 5000, 5000) to "圖片超出處理範圍",
      render(image, 10, 10, "referenceWidth" to 0) to "浮水印尺寸無效",
      render(image, 10, 10, "recipe" to mapOf("crop" to listOf(0, 0, 1))) to "裁剪範圍無效",
      render(image, 10, 10, "recipe" to mapOf("crop" to listOf(0.5, 0, 0.00001, 1))) to "裁剪範圍無效",
      render(image, 10, 10, "recipe" to mapOf("watermark" to mapOf("enabled" to true, "text" to " "))) to "無法取得浮水印文字",
      render(png(pngChunk("fcTL", ByteArray(26))), 10, 10) to "請選擇靜態圖片",
      render(image, 40, 20, "maxFileBytes" to 10) to "圖片超過 8 MiB，請調整圖片後重試",
    )
    // Each argument map must fail with the message it is paired with.
    for ((args, message) in cases) assertEquals(message, failure("render", args))
    // No failed render may leave a finished or partial file at the destination.
    assertFalse(File("$out.jpg").exists() || File("$out.jpg.part").exists())
  }

  @Test fun preP_decodeAppliesTheExifOrientation() {
    val sdk = Build.VERSION.SDK_INT
    // Setting SDK_INT to 27 sends decoding down the path used before ImageDecoder existed, which
    // came with API 28.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
    try {
      // Orientation 6 turns the picture clockwise, putting red on top. Orientation 3 turns it half
      // a turn, putting red on the right.
      val rotated = pixels(answer("render", render(jpeg(40, 20, 6), 20, 40)))
      assertEquals(true, isRed(rotated.getPixel(10, 5)) && isBlue(rotated.getPixel(10, 35)))
      val flipped = pixels(answer("render", render(jpeg(40, 20, 3), 40, 20)))
      assertEquals(true, isBlue(flipped.getPixel(5, 10)) && isRed(flipped.getPixel(35, 10)))
    } finally {
      // SDK_INT is restored so that later tests see the real value.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test fun badArgumentsAndUnknownMethods() {
    // A list instead of a map fails with PHOTO_ARGUMENTS, and an unknown method gets PHOTO_FAILURE
    // with a null value.
    assertEquals("PHOTO_ARGUMENTS", host.image("render", listOf(1)).code)
    val reply = host.image("blur", emptyMap<String, Any>())
    assertEquals(listOf("PHOTO_FAILURE", "圖片功能無效"), listOf(reply.code, reply.message))
    assertNull(reply.value)
  }
}
