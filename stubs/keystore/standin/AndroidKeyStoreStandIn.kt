// Stand-in for the Android keystore, which Robolectric lacks. install() adds the provider
// "AndroidKeyStore" (a KeyStore and an RSA KeyPairGenerator, keys held in memory under the alias
// of their KeyGenParameterSpec) and the provider "AndroidKeyStoreBCWorkaround" (the RSA ciphers,
// handed on to the JDK's), as the OS has them.
package keystore.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi

object AndroidKeyStoreStandIn {
    /**
     * Keys last only as long as the JVM, whereas the OS keystore keeps them across app restarts;
     * one map backs every Store instance.
     */
    private val keys = ConcurrentHashMap<String, KeyPair>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(
            object : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in") {}.apply {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
            },
        )
        if (Security.getProvider("AndroidKeyStoreBCWorkaround") == null) Security.addProvider(
            object : Provider("AndroidKeyStoreBCWorkaround", "1.0", "Android keystore cipher stand-in") {}.apply {
                put("Cipher.RSA/ECB/PKCS1Padding", Pkcs1Cipher::class.java.name)
                put("Cipher.RSA/ECB/OAEPPadding", OaepCipher::class.java.name)
            },
        )
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only keystoreAlias and keySize are read; the spec's purposes, paddings and
            // authentication rules are not enforced, as the OS keystore enforces them.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            return generator.generateKeyPair().also { keys[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The JDK's own private key is returned, so its encoded bytes are readable, unlike the OS
         * keystore's non-exportable keys.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        /**
         * No certificate exists, so the public key cannot be read back here; the OS keystore holds
         * a certificate for each generated pair.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing throws here; the OS keystore accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
    }

    open class JdkCipher(transformation: String) : CipherSpi() {
        private val cipher = Cipher.getInstance(transformation, "SunJCE")

        override fun engineSetMode(mode: String?) = Unit
        override fun engineSetPadding(padding: String?) = Unit
        override fun engineGetBlockSize() = cipher.blockSize
        override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = cipher.iv
        override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = cipher.init(opmode, key, random ?: SecureRandom())
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            cipher.init(opmode, key, params, random ?: SecureRandom())
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            cipher.init(opmode, key, params, random ?: SecureRandom())
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int): ByteArray? = cipher.update(input ?: ByteArray(0), offset, len)
        override fun engineUpdate(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outOffset: Int) =
            cipher.update(input ?: ByteArray(0), offset, len, output, outOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = cipher.doFinal(input ?: ByteArray(0), offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray?, outOffset: Int) =
            cipher.doFinal(input ?: ByteArray(0), offset, len, output, outOffset)
        override fun engineWrap(key: Key): ByteArray = cipher.wrap(key)
        override fun engineUnwrap(wrappedKey: ByteArray, wrappedKeyAlgorithm: String, wrappedKeyType: Int): Key =
            cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType)
    }

    class Pkcs1Cipher : JdkCipher("RSA/ECB/PKCS1Padding")

    class OaepCipher : JdkCipher("RSA/ECB/OAEPPadding")
}
