/*
 * Tests two calls against Robolectric's storage. saveVideoToGallery is checked against MediaStore.
 * readLegacySnapshot is checked against preferences and an encrypted session written the way the
 * earlier app wrote them.
 */
package com.lanvarel.youyang

import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

/** Saving videos to the gallery and reading the earlier app's data. */
class StorageTest : AppHarness() {
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    private fun save(file: File) = call("saveVideoToGallery", Uri.fromFile(file).toString())

    /**
     * Throws with the rejection's code and message, so a failed read shows why instead of a cast
     * error.
     */
    private fun snapshot() = call("readLegacySnapshot").let { it.value as Map<*, *>? ?: error("${it.code}: ${it.message}") }

    @Test
    fun savesCachedMp4UnderMovies() {
        // A six-byte clip is enough; the next test shows that only a non-empty .mp4 under the
        // cache is accepted.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116)) }
        assertNull(save(clip).code)
        app.contentResolver.query(videos, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // Any trailing slash MediaStore keeps on RELATIVE_PATH is trimmed before comparing.
            assertEquals("Movies/荔壳AI", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).trimEnd('/'))
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
            val uri = Uri.withAppendedPath(videos, it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)).toString())
            assertArrayEquals(clip.readBytes(), app.contentResolver.openInputStream(uri)!!.use { input -> input.readBytes() })
        }
    }

    @Test
    fun refusesAnythingButANonEmptyCachedMp4() {
        File(app.cacheDir, "empty.mp4").createNewFile()
        File(app.cacheDir, "clip.mov").writeBytes(byteArrayOf(1))
        val outside = File(app.filesDir, "clip.mp4").apply { writeBytes(byteArrayOf(1)) }
        // ../files/clip.mp4 resolves to an existing, non-empty file under filesDir, so it is
        // refused for where it lies, not for its contents.
        for (path in listOf("empty.mp4", "clip.mov", "../files/clip.mp4")) {
            assertEquals(path, "ERR_UNEXPECTED", save(File(app.cacheDir, path)).code)
        }
        // A content URI is refused too, and no refused save inserts a row.
        assertEquals("ERR_UNEXPECTED", call("saveVideoToGallery", "content://media/${outside.path}").code)
        assertEquals(0, app.contentResolver.query(videos, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun readsTheEarlierAppsPreferencesAndSession() {
        // With nothing written, preferences is an empty map and authSession is null rather than a
        // rejection.
        assertEquals(mapOf("preferences" to emptyMap<String, Any>(), "authSession" to null), snapshot())
        // Only some flutter.-prefixed keys survive, with the prefix stripped: theme is dropped,
        // and privacy_consent_time without the prefix is ignored.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.privacy_consent_version", "3")
            .putString("flutter.pending_operation_v1/upload", "{}")
            .putString("flutter.theme", "dark")
            .putString("privacy_consent_time", "1")
            .commit()
        writeEarlierAppSession("{\"token\":\"t-1\"}")
        assertEquals(
            mapOf(
                "preferences" to mapOf("privacy_consent_version" to "3", "pending_operation_v1/upload" to "{}"),
                "authSession" to "{\"token\":\"t-1\"}",
            ),
            snapshot(),
        )
        // Overwrites the session with an OAEP-wrapped key and a GCM message, which must read back
        // as well.
        writeEarlierAppSession("oaep-gcm", oaep = true, gcm = true)
        assertEquals("oaep-gcm", snapshot()["authSession"])
    }

    @Test
    fun rejectsLegacyDataItCannotRead() {
        val secure = app.getSharedPreferences("FlutterSecureStorage", 0)
        writeEarlierAppSession("s")
        // An unknown message cipher rejects the whole snapshot, not just the session.
        secure.edit().putString("FlutterSecureSAlgorithmStorage", "AES_CTR_NoPadding").commit()
        assertEquals("ERR_UNEXPECTED", call("readLegacySnapshot").code)
        // With the algorithm restored, a stored message other than the one written still rejects.
        secure.edit().putString("FlutterSecureSAlgorithmStorage", "AES_CBC_PKCS7Padding")
            .putString("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_video_copy_auth_session_v1", "AAAAAAAAAAAAAAAAAAAAAA==")
            .commit()
        assertEquals("ERR_UNEXPECTED", call("readLegacySnapshot").code)
        secure.edit().clear().commit()
        // The secure store is empty now, yet a preference stored as a Long instead of a String
        // still rejects the read.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putLong("flutter.privacy_consent_time", 1L).commit()
        assertEquals("ERR_UNEXPECTED", call("readLegacySnapshot").code)
    }
}
