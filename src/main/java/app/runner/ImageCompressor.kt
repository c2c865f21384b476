/*
 * Shrinks an encoded image so its longer side is at most 1280 pixels, never enlarging it, then
 * re-encodes it as JPEG at quality 0.7; unreadable input yields null rather than an exception.
 */
package app.runner

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max
import kotlin.math.min

object ImageCompressor {

    fun compress(bytes: ByteArray): ByteArray? {
        // ImageIO.read returns null when no installed reader recognises the bytes, so the elvis
        // below handles that case and IOException alike.
        val image = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: IOException) {
            null
        } ?: return null
        // Example: 2560x1440 gives scale 0.5, so 1280x720; 800x600 gives 1.6, capped to 1.0, so it
        // stays 800x600.
        val scale = min(1.0, MAX_DIMENSION / max(image.width, image.height).toDouble())
        // Clamping to 1 keeps very thin images drawable: 5000x2 scales by 0.256 to 1280x0.512,
        // stored as 1280x1.
        val width = max(1, (image.width * scale).toInt())
        val height = max(1, (image.height * scale).toInt())
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = scaled.createGraphics()
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.drawImage(image, 0, 0, width, height, null)
        } finally {
            graphics.dispose()
        }
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            ImageIO.createImageOutputStream(out).use { output ->
                writer.output = output
                val param: ImageWriteParam = writer.defaultWriteParam
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = 0.7f
                writer.write(null, IIOImage(scaled, null, null), param)
            }
        } finally {
            writer.dispose()
        }
        return out.toByteArray()
    }

    private const val MAX_DIMENSION = 1280.0
}
