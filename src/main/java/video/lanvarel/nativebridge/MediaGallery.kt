/*
 * Copies a cached mp4 into the shared Movies collection through MediaStore, which needs Android 10
 * or later for relative paths and pending entries. The row is inserted as pending, filled, then
 * published. On any failure the row is deleted and the error rethrown.
 */
package video.lanvarel.nativebridge

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaGallery {
    fun saveVideo(context: Context, rawUri: String) {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        val uri = Uri.parse(rawUri)
        check(uri.scheme == "file")
        // Canonicalizing resolves ".." and symlinks before the prefix check, so a path such as
        // cache/../files/x.mp4 is rejected.
        val source = File(requireNotNull(uri.path)).canonicalFile
        // The trailing separator keeps a sibling directory such as "cache2" from matching the
        // prefix.
        val cacheDir = context.cacheDir.canonicalFile.path + File.separator
        // Only non-empty mp4 files inside the app cache may be exported.
        check(source.path.startsWith(cacheDir) && source.isFile && source.length() > 0 && source.extension == "mp4")

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/荔壳AI")
            // IS_PENDING hides the entry from other apps until the copy completes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val destination = checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values))
        try {
            resolver.openOutputStream(destination).use { output ->
                checkNotNull(output)
                source.inputStream().use { input -> input.copyTo(output) }
            }
            // Clearing IS_PENDING publishes the video, and the update must affect exactly one row.
            check(resolver.update(destination, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null) == 1)
        } catch (error: Exception) {
            // Removes the partly written row so no broken entry stays in the gallery.
            resolver.delete(destination, null, null)
            throw error
        }
    }
}
