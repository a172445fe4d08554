package storage

import android.content.Context
import java.io.File
import java.io.InputStream

/** Where the offline KYC download (the Aadhaar XML zip) is written. */
object FileStore {
    fun outputFile(context: Context?): File? =
        context?.let { File(it.cacheDir, "okyc_${System.currentTimeMillis()}.zip") }

    fun write(input: InputStream, file: File?) {
        file?.outputStream()?.use { input.copyTo(it) }
    }
}
