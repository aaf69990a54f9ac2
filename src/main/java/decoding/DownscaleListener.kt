/*
 * Sizes an ImageDecoder decode from its header: the target size comes from the plugin's fitSize
 * for the wanted longest side, and the software allocator keeps the bitmap drawable on a Canvas.
 */
package decoding

import android.graphics.ImageDecoder
import com.cybetix.image_tools.BubbleImageToolsPlugin

class DownscaleListener(
    private val plugin: BubbleImageToolsPlugin,
    private val maxDimension: Float,
) : ImageDecoder.OnHeaderDecodedListener {

    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        val (width, height) = plugin.fitSize(maxDimension, info.size.width, info.size.height)
        decoder.setTargetSize(width, height)
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
