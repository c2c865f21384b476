/*
 * Checks ImageCompressor.compress on blank PNGs made in memory. The result is a JPEG whose longer
 * side is at most 1280, with the aspect ratio kept and the image never enlarged. Bytes that are
 * not a picture give null.
 */
package app.runner

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ImageCompressorTest {
    private fun png(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()

    /** The JPEG's size, or a failure when [compress][ImageCompressor.compress] did not give a JPEG. */
    private fun jpegSize(width: Int, height: Int): Pair<Int, Int> {
        val jpeg = ImageCompressor.compress(png(width, height))!!
        // The first two bytes must be the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        return ImageIO.read(ByteArrayInputStream(jpeg)).let { it.width to it.height }
    }

    @Test
    fun `pictures shrink to 1280 on the long side, never grow, keep at least a pixel, and non-pictures give null`() {
        // 2560 × 1440 halves to 1280 × 720.
        assertEquals(1280 to 720, jpegSize(2560, 1440))
        assertEquals(100 to 50, jpegSize(100, 50))
        // 2 × 1280 / 5000 = 0.512, and the height comes out as 1 pixel.
        assertEquals(1280 to 1, jpegSize(5000, 2))
        assertNull(ImageCompressor.compress("not a picture".toByteArray()))
    }
}
