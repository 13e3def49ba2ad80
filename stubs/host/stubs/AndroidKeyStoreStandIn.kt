/*
 * Stand-in for Android's hardware "AndroidKeyStore", which Robolectric lacks: a
 * java.security.Provider of that name with an in-memory KeyStore and an EC KeyPairGenerator that
 * takes a KeyGenParameterSpec, generating the key with the first other provider that has EC
 * (Conscrypt under Robolectric) and keeping it under the spec's alias with a certificate that
 * carries the public key. Only the host side (tests, the start runner) installs it, last, with
 * install(); the app never does.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStore::class.java.name)
        put("KeyPairGenerator.EC", EcKeyPairGenerator::class.java.name)
    }

    private class Entry(val privateKey: PrivateKey, val certificate: Certificate, val created: Date)

    /** Carries the generated public key, as the keystore's self-signed certificate would. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the raw public key encoding, not a DER certificate as the real keystore's
         * certificate does.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key, while a real X.509 certificate's verify throws when the signature does
         * not check.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class InMemoryKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key as PrivateKey, chain!!.first(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("wrapped keys are not supported")
        /**
         * Throws here, though the real AndroidKeyStore can hold trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("a KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val generator = KeyPairGenerator.getInstance("EC", Security.getProviders().first { it.name != "AndroidKeyStore" && it.getService("KeyPairGenerator", "EC") != null })
            spec.algorithmParameterSpec?.let { generator.initialize(it) } ?: generator.initialize(256)
            val pair = generator.generateKeyPair()
            // The stored private key is an ordinary software key whose encoded bytes can be read,
            // unlike an AndroidKeyStore private key, whose getEncoded gives null.
            entries[spec.keystoreAlias] = Entry(pair.private, PublicKeyCertificate(pair.public), Date())
            return pair
        }
    }

    companion object {
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Adds the provider last, once per process. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
