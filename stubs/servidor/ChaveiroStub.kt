/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider of
 * that name whose key store keeps secret keys in memory, and whose AES key generator stores each
 * new key under the alias of its KeyGenParameterSpec, as the device does. The tests' RegraServidor
 * installs it.
 */
package br.com.sellefen.vpmgourmet.stub

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class ChaveiroStub : Provider("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Chaves::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
    }

    class Chaves : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            chaves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys)
        override fun engineSize() = chaves.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class GeradorAes : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        /**
         * The key is always 32 random bytes, whatever key size the KeyGenParameterSpec sets, and
         * it is a plain SecretKeySpec whose getEncoded returns those raw bytes; the purposes,
         * block modes and padding in the spec are not enforced. On a device, AndroidKeyStore keys
         * use the spec's settings and getEncoded returns null.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { chaves[alias!!] = it }
    }

    private companion object {
        /**
         * This map lives in the companion object, so every Chaves and GeradorAes instance in the
         * process shares the same keys.
         */
        val chaves = ConcurrentHashMap<String, Key>()
    }
}
