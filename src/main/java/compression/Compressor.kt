/*
 * Decodes in two passes, a bounds-only pass that picks a power-of-two inSampleSize and then a real
 * decode at that size, followed by an exact scale to fit. The output overwrites any same-named
 * file in the compressed folder.
 */
package compression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The image compressor that both camera modules use: decodes an image file, scales it down to fit
 * [MAX_WIDTH] x [MAX_HEIGHT] and writes it as a JPEG at [QUALITY] into the app's cache.
 */
class Compressor(context: Context?) {

    /**
     * A null context throws here, in the constructor.
     */
    private val destinationDirectory = File(context!!.cacheDir, "compressed")

    @JvmOverloads
    @Throws(IOException::class)
    fun compressToFile(imageFile: File?, compressedFileName: String? = imageFile?.name): File {
        val source = imageFile ?: throw IOException("No image to compress")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        var sampleSize = 1
        // Doubles the sample size while halving again would leave both sides at or above the
        // limits. Example: 3000x4000 gives 2, then 4 (750x1000); 8 would give 375x500, which is
        // below the limits, so 4 is used.
        while (bounds.outWidth / (sampleSize * 2) >= MAX_WIDTH && bounds.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(source.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IOException("Cannot decode $source")
        // minOf with 1 keeps smaller images at their size; 750x1000 gives a scale of about 0.816,
        // so the result is about 612x816.
        val scale = minOf(1f, MAX_WIDTH.toFloat() / decoded.width, MAX_HEIGHT.toFloat() / decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, maxOf(1, (decoded.width * scale).toInt()), maxOf(1, (decoded.height * scale).toInt()), true)
        } else {
            decoded
        }
        destinationDirectory.mkdirs()
        val compressed = File(destinationDirectory, compressedFileName ?: source.name)
        FileOutputStream(compressed).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return compressed
    }

    companion object {
        const val MAX_WIDTH = 612
        const val MAX_HEIGHT = 816
        const val QUALITY = 75
    }
}
