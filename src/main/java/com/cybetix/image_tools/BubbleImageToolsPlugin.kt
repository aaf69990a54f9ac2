/*
 * Answers a Flutter method channel with three image jobs: reading an image's size, orientation and
 * frame count; cutting a region out of a very large image; and rendering an edited still image.
 * Rendering decodes at reduced resolution, applies the EXIF orientation and quarter turns, crops
 * and scales into the output, draws strokes, blurred areas and a watermark, and then saves the
 * result. Every call runs on one background thread and is answered on the main thread. Bitmaps are
 * recycled in finally blocks, so a failed step does not hold image memory.
 */
package com.cybetix.image_tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.exifinterface.media.ExifInterface

import decoding.DownscaleListener

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The same instance is the plugin and the channel's call handler, so the channel field is set only
 * once the engine attaches.
 */
class BubbleImageToolsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * A single worker thread runs calls one after another, so two heavy renders never hold their
     * bitmaps at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts replies back to the main looper, because Flutter expects a method channel Result to be
     * answered on the platform thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Reports the size as it would be displayed. The EXIF orientation code is read, and normal
     * orientation is assumed if reading it throws.
     */
    internal fun getImageInfo(path: String): Map<String, Int> {
        val bounds = readImageBounds(path)
        val orientation = try {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Codes 5 to 8 are the transpose and quarter-turn orientations, so width and height are
        // swapped. For example, a 4000x3000 sensor image tagged with code 6 is reported as
        // 3000x4000.
        val rotated = orientation in 5..8
        return mapOf(
            "width" to if (rotated) bounds.outHeight else bounds.outWidth,
            "height" to if (rotated) bounds.outWidth else bounds.outHeight,
            "orientation" to orientation,
            "frames" to countFrames(path, bounds.outMimeType),
        )
    }

    /**
     * GIF files are always reported as two frames without being read. Any value above 1 only means
     * "animated" to callers, and render rejects anything other than 1.
     */
    private fun countFrames(path: String, mimeType: String?): Int = when (mimeType) {
        "image/gif" -> 2
        "image/png" -> RandomAccessFile(path, "r").use(::countPngFrames)
        "image/webp" -> RandomAccessFile(path, "r").use(::countWebpFrames)
        else -> 1
    }

    /**
     * Decodes only the header and fails for files that BitmapFactory cannot size. Its outMimeType
     * later picks the frame counter.
     */
    private fun readImageBounds(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, this)
    }.also { require(it.outWidth > 0 && it.outHeight > 0) { "無法讀取圖片，請重新選擇" } }

    /**
     * Reads the file as PNG chunks (length, type, data, CRC) and stops at the first chunk that
     * settles whether the image is animated. It scans at most 4096 chunks, so a crafted file
     * cannot keep it looping.
     */
    private fun countPngFrames(file: RandomAccessFile): Int {
        require(file.length() >= 8 && file.readInt() == 0x89504e47.toInt() && file.readInt() == 0x0d0a1a0a) { "PNG 圖片標頭無效" }
        // Each chunk needs at least 12 bytes: a 4-byte length, a 4-byte type and a 4-byte CRC.
        repeat(4096) {
            require(file.length() - file.filePointer >= 12) { "PNG 圖片區塊不完整" }
            val length = file.readUnsignedInt(bigEndian = true)
            val type = file.readInt()
            val dataOffset = file.filePointer
            // The length is unsigned. The extra 4 bytes are the CRC, which must also lie inside
            // the file before the code seeks past it.
            require(length <= Int.MAX_VALUE && length + 4 <= file.length() - dataOffset) { "PNG 圖片區塊不完整" }
            when (type) {
                // acTL: animation control chunk carrying the frame count
                0x6163544c -> {
                    require(length == 8L) { "PNG 動畫標頭無效" }
                    val frames = file.readUnsignedInt(bigEndian = true)
                    require(frames > 0) { "PNG 動畫標頭無效" }
                    // Any acTL chunk counts as animated, so a declared count of 1 is raised to 2.
                    // Very large counts are capped at Int.MAX_VALUE.
                    return frames.coerceIn(2, Int.MAX_VALUE.toLong()).toInt()
                }
                // IDAT, IEND: image data reached without animation control
                0x49444154, 0x49454e44 -> return 1
                // fcTL, fdAT: frame chunks
                0x6663544c, 0x66644154 -> return 2
            }
            // Skips the data and the trailing CRC to land on the next chunk header.
            file.seek(dataOffset + length + 4)
        }
        error("圖片標頭過於複雜，請重新選擇")
    }

    /**
     * Walks the chunks of the RIFF WebP container up to the size that RIFF declares, not up to the
     * file length, so trailing bytes are ignored.
     */
    private fun countWebpFrames(file: RandomAccessFile): Int {
        require(file.length() >= 12 && file.readInt() == 0x52494646) { "WebP 圖片標頭無效" }
        // The RIFF size field is little-endian and excludes the first 8 bytes. A field of 1000
        // therefore ends the container at offset 1008.
        val riffEnd = file.readUnsignedInt(bigEndian = false) + 8
        require(file.readInt() == 0x57454250 && riffEnd >= 12 && riffEnd <= file.length()) { "WebP 圖片標頭無效" }
        repeat(4096) {
            // Reaching the exact end of the RIFF data without seeing any animation marker means a
            // single still frame.
            if (file.filePointer == riffEnd) return 1
            require(riffEnd - file.filePointer >= 8) { "WebP 圖片區塊不完整" }
            val type = file.readInt()
            val length = file.readUnsignedInt(bigEndian = false)
            val dataOffset = file.filePointer
            // chunks are padded to an even size
            val alignedLength = length + (length and 1)
            require(alignedLength <= riffEnd - dataOffset) { "WebP 圖片區塊不完整" }
            // ANIM, ANMF
            if (type == 0x414e494d || type == 0x414e4d46) return 2
            // VP8X: animation flag in the first byte
            if (type == 0x56503858) {
                require(length >= 10) { "WebP 圖片標頭無效" }
                // This reads one byte and moves the file pointer, but the seek below moves it
                // again from dataOffset, so the pointer does not drift.
                if (file.readUnsignedByte() and 0x02 != 0) return 2
            }
            // Odd-length chunks carry one pad byte. A chunk of length 5 therefore advances 6
            // bytes.
            file.seek(dataOffset + alignedLength)
        }
        error("圖片標頭過於複雜，請重新選擇")
    }

    /**
     * Reads four bytes and returns them as an unsigned value. Little-endian input is reversed with
     * Integer.reverseBytes, so bytes 01 00 00 00 give 1. The 32-bit mask stops high lengths from
     * turning negative.
     */
    private fun RandomAccessFile.readUnsignedInt(bigEndian: Boolean): Long {
        val value = readInt()
        return (if (bigEndian) value else Integer.reverseBytes(value)).toLong() and 0xffff_ffffL
    }

    /**
     * Picks the tightest of three limits: the wanted longest side, 16380 pixels per side and 16
     * million pixels in total. For example, maxDimension 20000 on 8000x6000 gives the scales 2.5,
     * 2.0475 and 0.577, so the result is 4618x3464. Each side is at least 1.
     */
    internal fun fitSize(maxDimension: Float, width: Int, height: Int): Pair<Int, Int> {
        val scale = minOf(
            maxDimension.toDouble() / maxOf(width, height),
            16_380.0 / maxOf(width, height),
            sqrt(16_000_000.0 / (width.toDouble() * height.toDouble())),
        )
        return max(1, floor(width * scale).toInt()) to max(1, floor(height * scale).toInt())
    }

    /**
     * The output pixel size comes from width and height. The recipe holds the normalized crop,
     * quarterTurns, strokes and watermark. Reference dimensions set the coordinate space for the
     * watermark only.
     */
    internal fun renderImage(args: Map<*, *>): Map<String, Any> {
        val path = args["path"] as String
        val outputWidth = args.getDouble("width", 0.0).toInt()
        val outputHeight = args.getDouble("height", 0.0).toInt()
        // The same per-side and total pixel limits as fitSize, checked here for the requested
        // canvas before any decoding.
        require(
            outputWidth > 0 && outputHeight > 0 && maxOf(outputWidth, outputHeight) <= 16_380 &&
                outputWidth.toLong() * outputHeight <= 16_000_000,
        ) { "圖片超出處理範圍" }
        val referenceWidth = args.getDouble("referenceWidth", outputWidth.toDouble()).toInt()
        val referenceHeight = args.getDouble("referenceHeight", outputHeight.toDouble()).toInt()
        require(referenceWidth in 1..<16381 && referenceHeight in 1..<16381) { "浮水印尺寸無效" }
        val recipe = args["recipe"] as? Map<*, *> ?: emptyMap<String, Any>()
        // Crop is a list of left, top, width and height as fractions of the oriented and rotated
        // image. The default covers the whole image.
        val crop = (recipe["crop"] as? List<*>)?.map { (it as Number).toFloat() } ?: listOf(0f, 0f, 1f, 1f)
        require(crop.size == 4 && crop[2] > 0f && crop[3] > 0f) { "裁剪範圍無效" }
        val original = readImageBounds(path)
        // Animated PNG, WebP and every GIF fail here, so only single-frame images are rendered.
        require(countFrames(path, original.outMimeType) == 1) { "請選擇靜態圖片" }
        // This is how many output pixels one full source width or height would span. For example,
        // an output 1000 wide with a crop width of 0.5 means 2000 across the full image. The
        // larger axis sets the decode size.
        val outputScaleX = outputWidth.toFloat() / crop[2]
        val outputScaleY = outputHeight.toFloat() / crop[3]
        var bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(File(path)),
                DownscaleListener(this, maxOf(outputScaleX, outputScaleY)),
            )
        } else {
            // Pre-P path: this decodes by hand in tiles, using the stored width and height before
            // any EXIF orientation is applied.
            val target = fitSize(maxOf(outputScaleX, outputScaleY), original.outWidth, original.outHeight)
            var sampleSize = 1
            // Doubles the sample size while halving still meets the target on both axes. For
            // example, 4000x3000 with a target of 1000x750 tries 2 and then 4, and stops before 8,
            // so the sample size is 4.
            while (original.outWidth / (sampleSize * 2) >= target.first && original.outHeight / (sampleSize * 2) >= target.second) {
                sampleSize *= 2
            }
            val decoder = BitmapRegionDecoder.newInstance(path, false) ?: error("無法解碼圖片")
            val decoded = Bitmap.createBitmap(target.first, target.second, Bitmap.Config.ARGB_8888)
            try {
                // decode in tiles with a small overlap so edges are filtered without seams
                val canvas = Canvas(decoded)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // The tile is 1024 pixels after subsampling, so each decoded tile bitmap stays
                // about 1024 pixels square whatever the sample size.
                val tile = 1024 * sampleSize
                var y = 0
                while (y < original.outHeight) {
                    var x = 0
                    while (x < original.outWidth) {
                        val right = min(original.outWidth, x + tile)
                        val bottom = min(original.outHeight, y + tile)
                        // Widens the tile by one sample step on each side. Filtering at the tile's
                        // edge then reads real neighbouring pixels, and the clip below trims the
                        // extra back off.
                        val safeBounds = Rect(
                            maxOf(0, x - sampleSize),
                            maxOf(0, y - sampleSize),
                            minOf(original.outWidth, right + sampleSize),
                            minOf(original.outHeight, bottom + sampleSize),
                        )
                        val tileBitmap = decoder.decodeRegion(
                            safeBounds,
                            BitmapFactory.Options().apply {
                                inSampleSize = sampleSize
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                            },
                        ) ?: error("無法解碼圖片區域")
                        try {
                            decoded.setHasAlpha(tileBitmap.hasAlpha())
                            canvas.save()
                            // Clips to the unwidened tile, mapped into target coordinates.
                            // Neighbouring tiles then meet exactly, with no overlap drawn twice.
                            canvas.clipRect(
                                x * target.first.toFloat() / original.outWidth,
                                y * target.second.toFloat() / original.outHeight,
                                right * target.first.toFloat() / original.outWidth,
                                bottom * target.second.toFloat() / original.outHeight,
                            )
                            canvas.drawBitmap(
                                tileBitmap,
                                null,
                                RectF(
                                    safeBounds.left * target.first.toFloat() / original.outWidth,
                                    safeBounds.top * target.second.toFloat() / original.outHeight,
                                    safeBounds.right * target.first.toFloat() / original.outWidth,
                                    safeBounds.bottom * target.second.toFloat() / original.outHeight,
                                ),
                                paint,
                            )
                            canvas.restore()
                        } finally {
                            tileBitmap.recycle()
                        }
                        x = right
                    }
                    // x and y always advance to the clamped right or bottom edge, so the last tile
                    // in a row or column may be narrower than the others.
                    y = min(original.outHeight, y + tile)
                }
            } catch (error: Throwable) {
                decoded.recycle()
                throw error
            } finally {
                decoder.recycle()
            }
            val orientation = try {
                ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            // Turns the orientation code into the transform that shows the image upright.
            // Transpose and transverse are a quarter turn followed by a horizontal mirror.
            val matrix: Matrix? = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> Matrix().apply { setRotate(90f) }
                ExifInterface.ORIENTATION_ROTATE_180 -> Matrix().apply { setRotate(180f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> Matrix().apply { setRotate(-90f) }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Matrix().apply { setScale(-1f, 1f) }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> Matrix().apply { setScale(1f, -1f) }
                ExifInterface.ORIENTATION_TRANSPOSE -> Matrix().apply {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> Matrix().apply {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
                else -> null
            }
            if (matrix == null) decoded else {
                val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                // createBitmap may return its source unchanged, so the decoded bitmap is recycled
                // only when a new one was made.
                if (oriented != decoded) decoded.recycle()
                oriented
            }
        }
        // Normalizes any integer into 0 to 3. For example, -1 becomes (-1 + 4) % 4 = 3, which
        // means three clockwise quarter turns.
        val rotations = ((recipe.getDouble("quarterTurns", 0.0).toInt() % 4) + 4) % 4
        if (rotations != 0) {
            val rotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                Matrix().apply { setRotate(rotations * 90f) },
                true,
            )
            if (rotated != bitmap) bitmap.recycle()
            bitmap = rotated
        }
        val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        // The alpha state of the source decides both the output's alpha and, later, PNG instead of
        // JPEG.
        val hasAlpha = bitmap.hasAlpha()
        output.setHasAlpha(hasAlpha)
        var blurred: Bitmap? = null
        try {
            // Converts the fractional crop to pixels, clamped into the bitmap. For example, crop
            // [0.25, 0, 0.5, 1] on a 2000-wide image gives columns 500 to 1500. The require below
            // rejects crops that collapse to nothing.
            val left = (crop[0] * bitmap.width).roundToInt().coerceIn(0, bitmap.width - 1)
            val top = (crop[1] * bitmap.height).roundToInt().coerceIn(0, bitmap.height - 1)
            val right = ((crop[0] + crop[2]) * bitmap.width).roundToInt().coerceIn(1, bitmap.width)
            val bottom = ((crop[1] + crop[3]) * bitmap.height).roundToInt().coerceIn(1, bitmap.height)
            require(right > left && bottom > top) { "裁剪範圍無效" }
            val canvas = Canvas(output)
            canvas.drawBitmap(bitmap, Rect(left, top, right, bottom), Rect(0, 0, outputWidth, outputHeight), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            val strokes = recipe["strokes"] as? List<*> ?: emptyList<Any>()
            // The blurred copy is built only when at least one stroke asks for blur, because
            // drawAnnotations fails on a blur stroke without it.
            if (strokes.any { (it as? Map<*, *>)?.get("shape") == "blur" }) {
                blurred = blurRegion(bitmap, Rect(left, top, right, bottom))
            }
            // Strokes are drawn in output pixels. Source sizes are passed so that stroke widths
            // follow the image's own size.
            drawAnnotations(strokes, canvas, outputWidth, outputHeight, bitmap.width, bitmap.height, crop, blurred)
            canvas.save()
            // Scales the canvas so the watermark can be laid out in reference units. A reference
            // of 1080 with an output of 2160 doubles every watermark size.
            canvas.scale(outputWidth.toFloat() / referenceWidth, outputHeight.toFloat() / referenceHeight)
            drawWatermark(recipe["watermark"] as? Map<*, *> ?: emptyMap<Any, Any>(), canvas, referenceWidth, referenceHeight)
            canvas.restore()
            // The source is freed before encoding, which lowers peak memory. The finally block
            // checks isRecycled so it is not recycled twice.
            bitmap.recycle()
            val destination = args["destination"] as String
            // Images with alpha are saved as PNG and the rest as JPEG. The size cap defaults to 8
            // MiB.
            return saveBitmap(output, destination, hasAlpha, args.getDouble("maxFileBytes", 8_388_608.0).toLong())
        } finally {
            blurred?.recycle()
            if (!bitmap.isRecycled) bitmap.recycle()
            output.recycle()
        }
    }

    /**
     * Draws nothing unless enabled is exactly true. An enabled watermark with blank text fails the
     * render instead of being skipped.
     */
    private fun drawWatermark(args: Map<*, *>, canvas: Canvas, width: Int, height: Int) {
        if (args["enabled"] != true) return
        val text = args["text"] as? String ?: ""
        require(text.isNotBlank()) { "無法取得浮水印文字" }
        val base = min(width, height).toFloat()
        val diagonal = args["style"] == "diagonalRepeat"
        // Text size follows the shorter reference side. For example, a base of 1080 gives 54 for
        // the diagonal style and 37.8 otherwise, always clamped to 8 through 64.
        val size = (base * if (diagonal) 0.05f else 0.035f).coerceIn(8f, 64f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // For the diagonal style, opacity is clamped to 0.04 through 0.30 of 255. The default
            // 0.12 gives alpha 30. The stamp styles use a near-opaque 240.
            alpha = if (diagonal) (args.getDouble("opacity", 0.12).coerceIn(0.04, 0.30) * 255).toInt() else 240
        }
        val textWidth = paint.measureText(text)
        val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
        if (!diagonal) {
            val inset = max(6f, base * 0.025f)
            // The box hugs the text plus one inset but never grows wider than the canvas minus its
            // margins. Longer text is cut off by the clip below.
            val boxWidth = minOf(width - inset * 2f, textWidth + inset)
            val box = RectF(width - boxWidth - inset, height - textHeight - inset * 2f, width - inset, height - inset)
            val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(122, 0, 0, 0)
                if (args["style"] == "cornerStamp") {
                    val colors = (args["gradientColors"] as? List<*>)?.map { (it as Number).toLong().toInt() }?.toIntArray()
                    if (colors != null && colors.size >= 2) shader = LinearGradient(box.left, box.top, box.right, box.bottom, colors, null, Shader.TileMode.CLAMP)
                }
            }
            canvas.drawRoundRect(box, max(4f, size * 0.35f), max(4f, size * 0.35f), background)
            canvas.save()
            canvas.clipRect(box)
            canvas.drawText(text, box.left + inset / 2f, box.top + inset / 2f - paint.fontMetrics.ascent, paint)
            canvas.restore()
            return
        }
        val density = args.getDouble("density", 1.0).toFloat().coerceIn(0.6f, 1.8f)
        // Higher density shrinks the gaps but never below four text sizes. For example, density
        // 1.8 with text 300 wide gives max(4 * size, 333) across.
        val stepX = max(size * 4f, textWidth * 2f / density)
        val stepY = max(size * 4f, textHeight * 5f / density)
        // The grid starts and ends one text width outside the canvas. Text rotated by -30 degrees
        // therefore still covers the corners.
        var y = -textWidth
        var row = 0
        while (y < height + textWidth) {
            // odd rows are shifted by half a step
            var x = -textWidth + if (row % 2 == 0) 0f else stepX / 2f
            while (x < width + textWidth) {
                canvas.save()
                canvas.translate(x, y)
                canvas.rotate(-30f)
                canvas.drawText(text, 0f, -paint.fontMetrics.ascent, paint)
                canvas.restore()
                x += stepX
            }
            y += stepY
            row += 1
        }
    }

    private fun drawAnnotations(
        items: List<*>,
        canvas: Canvas,
        width: Int,
        height: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        crop: List<Float>,
        blurred: Bitmap?,
    ) {
        // Entries that are not maps, or that have no points list, are skipped silently. Point
        // pairs of the wrong size are dropped.
        items.forEach { value ->
            val item = value as? Map<*, *> ?: return@forEach
            val rawPoints = item["points"] as? List<*> ?: return@forEach
            // Points are fractions of the whole rotated image and are moved into crop space. With
            // crop left 0.25 and crop width 0.5, x = 0.5 lands at the output's centre.
            val points = rawPoints.mapNotNull {
                val pair = it as? List<*>
                if (pair == null || pair.size != 2) null else
                PointF(
                    ((pair[0] as Number).toFloat() - crop[0]) / crop[2] * width,
                    ((pair[1] as Number).toFloat() - crop[1]) / crop[3] * height,
                )
            }
            if (points.isEmpty()) return@forEach
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = (item["colorARGB"] as? Number)?.toLong()?.toInt() ?: Color.WHITE
                // The width is a fraction of the image's shorter side, converted to output pixels.
                // For example, 0.006 of 1500 is 9 source pixels; with an output of 500 and a crop
                // width of 0.5 of 2000, that gives 4.5. It is never thinner than 1.
                val baseWidth = item.getDouble("widthFraction", 0.006).toFloat() * min(sourceWidth, sourceHeight)
                strokeWidth = max(
                    1f,
                    baseWidth * width / (crop[2] * sourceWidth),
                )
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val start = points.first()
            val end = points.last()
            val left = min(start.x, end.x)
            val top = min(start.y, end.y)
            val right = max(start.x, end.x)
            val bottom = max(start.y, end.y)
            val rect = RectF(left, top, right, bottom)
            when (item["shape"]) {
                "line", "arrow" -> {
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint)
                    if (item["shape"] == "arrow") {
                        val angle = atan2(end.y - start.y, end.x - start.x)
                        // The arrowhead's two barbs are four stroke widths long, at 30 degrees on
                        // each side of the line's direction.
                        val head = paint.strokeWidth * 4f
                        listOf(-Math.PI / 6, Math.PI / 6).forEach {
                            canvas.drawLine(end.x, end.y, end.x - head * cos(angle + it).toFloat(), end.y - head * sin(angle + it).toFloat(), paint)
                        }
                    }
                }
                "rectangle", "rect" -> canvas.drawRect(rect, paint)
                "circle", "oval" -> canvas.drawOval(rect, paint)
                "blur" -> {
                    // The blurred copy covers exactly the cropped area. Its shader is stretched to
                    // the output size, and SRC mode replaces the pixels under the stroke with the
                    // blurred ones.
                    val source = blurred ?: error("無法套用模糊，請重試")
                    paint.color = Color.WHITE
                    paint.isFilterBitmap = true
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                    paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                        setLocalMatrix(Matrix().apply {
                            setScale(width.toFloat() / source.width, height.toFloat() / source.height)
                        })
                    }
                    if (points.size == 1) {
                        canvas.drawPoint(start.x, start.y, paint)
                    } else {
                        val path = Path().apply {
                            moveTo(start.x, start.y)
                            points.drop(1).forEach { lineTo(it.x, it.y) }
                        }
                        canvas.drawPath(path, paint)
                    }
                }
                else -> if (points.size == 1) canvas.drawPoint(start.x, start.y, paint) else {
                    val path = Path().apply {
                        moveTo(start.x, start.y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    canvas.drawPath(path, paint)
                }
            }
        }
    }

    /**
     * Shrinks the region so its short side is at most 96 pixels, its long side at most 1024 and
     * its area at most 65536. For example, 1000x800 gives a scale of 0.12, which is 120x96. A
     * cheap box blur then runs on that small copy, and it is stretched back up when drawn.
     */
    private fun blurRegion(bitmap: Bitmap, bounds: Rect): Bitmap {
        val scale = minOf(96.0 / min(bounds.width(), bounds.height()), 1024.0 / maxOf(bounds.width(), bounds.height()), sqrt(65_536.0 / (bounds.width().toDouble() * bounds.height())))
        val width = max(1, floor(bounds.width() * scale).toInt())
        val height = max(1, floor(bounds.height() * scale).toInt())
        val small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return try {
            Canvas(small).drawBitmap(bitmap, bounds, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
            val first = IntArray(width * height)
            val second = IntArray(first.size)
            small.getPixels(first, 0, width, 0, 0, width, height)
            // Each round is a horizontal pass into the second buffer and a vertical pass back. Two
            // rounds leave the result in the first buffer.
            repeat(2) {
                blurPixels(first, second, width, height, horizontal = true)
                blurPixels(second, first, width, height, horizontal = false)
            }
            small.setPixels(first, 0, width, 0, 0, width, height)
            small
        } catch (error: Throwable) {
            small.recycle()
            throw error
        }
    }

    /**
     * A 7-tap box average along one axis. Samples beyond the edge repeat the edge pixel, so
     * borders do not darken.
     */
    private fun blurPixels(source: IntArray, target: IntArray, width: Int, height: Int, horizontal: Boolean) {
        for (y in 0 until height) for (x in 0 until width) {
            var alpha = 0; var red = 0; var green = 0; var blue = 0
            for (sample in -3..3) {
                val sourceX = if (horizontal) (x + sample).coerceIn(0, width - 1) else x
                val sourceY = if (horizontal) y else (y + sample).coerceIn(0, height - 1)
                val color = source[sourceY * width + sourceX]
                alpha += Color.alpha(color); red += Color.red(color); green += Color.green(color); blue += Color.blue(color)
            }
            // Integer division by 7 rounds each channel down.
            target[y * width + x] = Color.argb(alpha / 7, red / 7, green / 7, blue / 7)
        }
    }

    /**
     * Cuts one rectangle out of a large image, optionally subsampled, and saves it as PNG. The
     * region is clamped to the image's right and bottom edges.
     */
    internal fun exportRegion(args: Map<*, *>): Map<String, Any> {
        val destination = args["destination"] as String
        // If the PNG for this destination already exists, its metadata is returned without
        // decoding anything.
        File(destination + ".png").takeIf(File::exists)?.let { file ->
            val bounds = readImageBounds(file.path)
            return mapOf(
                "path" to file.path,
                "filename" to file.name,
                "mimeType" to "image/png",
                "width" to bounds.outWidth,
                "height" to bounds.outHeight,
                "byteSize" to file.length(),
            )
        }
        val decoder = BitmapRegionDecoder.newInstance(args["path"] as String, false) ?: error("無法讀取長圖")
        return try {
            val left = args.getDouble("x", 0.0).toInt()
            val top = args.getDouble("y", 0.0).toInt()
            // The sample size must be at least 1. The decoded region may be at most 2048 pixels on
            // each side after sampling, so 8192 tall with sample 4 passes.
            val sampleSize = maxOf(1, args.getDouble("sample", 1.0).toInt())
            val right = min(decoder.width, left + args.getDouble("width", 0.0).toInt())
            val bottom = min(decoder.height, top + args.getDouble("height", 0.0).toInt())
            require(left >= 0 && top >= 0 && right - left > 0 && bottom - top > 0 &&
                (right - left) / sampleSize <= 2048 && (bottom - top) / sampleSize <= 2048) { "長圖預覽範圍無效" }
            val region = decoder.decodeRegion(
                Rect(left, top, right, bottom),
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            ) ?: error("無法解碼長圖區域")
            try {
                // Always lossless, with a 16 MiB cap.
                saveBitmap(region, destination, true, 16L * 1024 * 1024)
            } finally {
                region.recycle()
            }
        } finally {
            decoder.recycle()
        }
    }

    /**
     * Encodes to a .part file first and renames it only when it fits maxBytes, so a rejected
     * encode never replaces the target. PNG is tried once, at quality 100.
     */
    private fun saveBitmap(bitmap: Bitmap, destination: String, lossless: Boolean, maxBytes: Long): Map<String, Any> {
        val file = File(destination + (if (lossless) ".png" else ".jpg"))
        val temporary = File(file.path + ".part")
        try {
            // lower the JPEG quality step by step until the file fits
            for (quality in if (lossless) listOf(100) else listOf(92, 88, 84)) {
                temporary.outputStream().use {
                    require(bitmap.compress(
                        if (lossless) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                        quality,
                        it,
                    )) { "圖片編碼失敗" }
                }
                // The first JPEG quality that fits stops the loop. Otherwise the last, smallest
                // attempt stays and fails the check below.
                if (temporary.length() <= maxBytes) break
            }
            require(temporary.length() <= maxBytes) { "圖片超過 8 MiB，請調整圖片後重試" }
            // After a successful rename the .part file no longer exists, so the delete in the
            // finally block only cleans up after failures.
            require(temporary.renameTo(file)) { "圖片儲存失敗，請重試" }
            return mapOf(
                "path" to file.path,
                "filename" to file.name,
                "mimeType" to if (lossless) "image/png" else "image/jpeg",
                "width" to bitmap.width,
                "height" to bitmap.height,
                "byteSize" to file.length(),
            )
        } finally {
            temporary.delete()
        }
    }

    /**
     * Accepts any numeric type from the channel, such as Integer or Double, and falls back when
     * the value is missing or not a number.
     */
    private fun Map<*, *>.getDouble(key: String, fallback: Double): Double =
        (this[key] as? Number)?.toDouble() ?: fallback

    /**
     * The channel name must match the one used on the Dart side.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "bubble/image_tools").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    /**
     * Non-map arguments are rejected at once on the calling thread. Otherwise the work runs on the
     * executor, and any thrown error, including a failed cast or require, becomes a PHOTO_FAILURE
     * whose message is the exception message.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *>
            ?: return result.error("PHOTO_ARGUMENTS", "圖片參數無效", null)
        executor.execute {
            runCatching {
                when (call.method) {
                    "readInfo" -> getImageInfo(args["path"] as String)
                    "exportRegion" -> exportRegion(args)
                    "render" -> renderImage(args)
                    else -> error("圖片功能無效")
                }
            }.onSuccess { value ->
                handler.post { result.success(value) }
            }.onFailure { error ->
                handler.post {
                    result.error("PHOTO_FAILURE", error.message ?: "圖片處理失敗", null)
                }
            }
        }
    }
}
