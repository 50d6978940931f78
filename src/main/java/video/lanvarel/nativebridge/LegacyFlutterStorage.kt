/*
 * Reads data left by an earlier Flutter build of the app so it can be carried over. snapshot
 * copies selected entries from the Flutter shared-preferences file and adds the auth session that
 * readSession decrypts from the secure-storage files. readSession reads the recorded algorithm
 * choices and unwraps an AES key with an RSA key from the Android keystore. It then decrypts the
 * stored session, whose leading bytes hold the IV.
 */
package video.lanvarel.nativebridge

import android.content.Context
import android.util.Base64
import java.security.KeyStore
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object LegacyFlutterStorage {
    /**
     * These names are matched after the "flutter." prefix has been removed.
     */
    private val allowed = setOf(
        "privacy_consent_version",
        "privacy_consent_time",
        "video_copy_installation_id_v1",
    )

    fun snapshot(context: Context): Map<String, Any?> {
        val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val values = linkedMapOf<String, Any>()
        for ((key, value) in preferences.all) {
            // Flutter's preferences plugin stores its keys with this prefix, and other entries in
            // the file are skipped.
            if (!key.startsWith("flutter.")) continue
            val name = key.removePrefix("flutter.")
            // Besides the fixed names, every entry under the pending_operation_v1/ namespace is
            // copied.
            if (name in allowed || name.startsWith("pending_operation_v1/")) {
                // A non-string value under a selected key aborts the whole snapshot with
                // IllegalStateException rather than being dropped.
                values[name] = value as? String ?: error("Unsupported legacy preference format")
            }
        }
        // authSession is null when no session was stored.
        return mapOf("preferences" to values, "authSession" to readSession(context))
    }

    private fun readSession(context: Context): String? {
        val preferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
        val encoded = preferences.getString(
            "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_video_copy_auth_session_v1",
            null,
        ) ?: return null

        // The defaults apply when no algorithm name was written; any stored value other than the
        // listed ones fails the checks below.
        val keyAlgorithm = preferences.getString("FlutterSecureSAlgorithmKey", "RSA_ECB_PKCS1Padding")
        val storageAlgorithm = preferences.getString("FlutterSecureSAlgorithmStorage", "AES_CBC_PKCS7Padding")
        check(
            keyAlgorithm == "RSA_ECB_PKCS1Padding" ||
                keyAlgorithm == "RSA_ECB_OAEPwithSHA_256andMGF1Padding",
        )
        check(storageAlgorithm == "AES_CBC_PKCS7Padding" || storageAlgorithm == "AES_GCM_NoPadding")

        val useOaep = keyAlgorithm == "RSA_ECB_OAEPwithSHA_256andMGF1Padding"
        val useGcm = storageAlgorithm == "AES_GCM_NoPadding"
        // The alias depends on the padding mode; with OAEP it is the package name followed by
        // ".FlutterSecureStoragePluginKeyOAEP".
        val keyAlias = context.packageName + if (useOaep) ".FlutterSecureStoragePluginKeyOAEP" else ".FlutterSecureStoragePluginKey"
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val rsaKey = keyStore.getKey(keyAlias, null) ?: error("Legacy storage key unavailable")

        // In GCM mode the preference name of the wrapped key carries an "AES" prefix.
        val prefix = if (useGcm) "AES" else ""
        val wrapped = checkNotNull(
            context.getSharedPreferences("FlutterSecureKeyStorage", Context.MODE_PRIVATE)
                .getString(prefix + "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null),
        )

        val keyCipher = Cipher.getInstance(
            if (useOaep) "RSA/ECB/OAEPPadding" else "RSA/ECB/PKCS1Padding",
            "AndroidKeyStoreBCWorkaround",
        )
        if (useOaep) {
            // These OAEP parameters must match the ones used when the key was wrapped, or unwrap
            // fails.
            keyCipher.init(
                Cipher.UNWRAP_MODE,
                rsaKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT,
                ),
            )
        } else {
            keyCipher.init(Cipher.UNWRAP_MODE, rsaKey)
        }
        val aesKey = keyCipher.unwrap(Base64.decode(wrapped, Base64.DEFAULT), "AES", Cipher.SECRET_KEY)

        val messageBytes = Base64.decode(encoded, Base64.DEFAULT)
        // For example, a 60-byte GCM message splits into a 12-byte IV and 48 bytes of ciphertext
        // with tag; CBC uses a 16-byte IV.
        val ivSize = if (useGcm) 12 else 16
        // At least one byte must follow the IV.
        check(messageBytes.size > ivSize)
        val sessionCipher = Cipher.getInstance(if (useGcm) "AES/GCM/NoPadding" else "AES/CBC/PKCS7Padding")
        val iv = messageBytes.copyOfRange(0, ivSize)
        if (useGcm) {
            // 128 is the GCM tag length in bits, so doFinal throws if the stored data was altered.
            sessionCipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        } else {
            sessionCipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
        }
        return String(sessionCipher.doFinal(messageBytes.copyOfRange(ivSize, messageBytes.size)), Charsets.UTF_8)
    }
}
