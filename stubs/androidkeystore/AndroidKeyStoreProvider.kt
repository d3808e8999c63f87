// Stand-in for the platform's AndroidKeyStore provider, the device's secure key storage, which
// Robolectric lacks. Whoever plays the platform installs it with Security.addProvider. Keys are
// software keys kept in memory for the life of the process; there is no StrongBox. A key made
// with an attestation challenge gets a leaf certificate carrying the challenge, signed by a
// stand-in attestation root; one without gets a single self-signed certificate.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    // Only EC key pairs can be made here, whereas the platform's AndroidKeyStore also generates
    // RSA key pairs and symmetric keys.
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  private class Entry(val key: PrivateKey, val chain: Array<Certificate>, val spec: KeyGenParameterSpec)

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }

    override fun engineGetCertificate(alias: String) = entries[alias]?.chain?.first()

    override fun engineGetCertificateChain(alias: String) = entries[alias]?.chain

    override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key

    /**
     * Alias listing, size, entry-type queries, key import and storing all throw here, where the
     * platform's AndroidKeyStore supports them.
     */
    override fun engineAliases() = unsupported()

    override fun engineSize() = unsupported()

    override fun engineIsKeyEntry(alias: String) = unsupported()

    override fun engineIsCertificateEntry(alias: String) = unsupported()

    override fun engineGetCertificateAlias(cert: Certificate) = unsupported()

    override fun engineGetCreationDate(alias: String) = unsupported()

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      unsupported()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
      val pair = ecKeyPair((spec.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1")
      // Only the spec's subject reaches the certificate; the spec's serial number and validity
      // dates are ignored for a random serial and one year from now, while the platform applies
      // them.
      val subject = spec.certificateSubject
      val challenge = spec.attestationChallenge
      val chain: Array<Certificate> =
        if (challenge == null) arrayOf(certificate(pair.public, subject, pair.private, subject, null))
        else arrayOf(certificate(pair.public, subject, root.private, ROOT_NAME, challenge), rootCertificate)
      entries[spec.keystoreAlias] = Entry(pair.private, chain, spec)
      return pair
    }
  }

  class Factory : KeyFactorySpi() {
    override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
      if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
      val entry = entries.values.firstOrNull { it.key == key } ?: throw InvalidKeySpecException("not an AndroidKeyStore key")
      val s = entry.spec
      // Key size falls back to 256 when the spec sets none, even for a larger curve, where the
      // platform reports the key's actual size.
      val info = KeyInfo(
        s.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, s.keySize.takeIf { it > 0 } ?: 256,
        s.keyValidityStart, s.keyValidityForConsumptionEnd, s.keyValidityForOriginationEnd, s.purposes,
        s.encryptionPaddings, s.signaturePaddings, s.digests, s.blockModes, s.isUserAuthenticationRequired,
        s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType, false,
        s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
        s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
        KeyProperties.SECURITY_LEVEL_SOFTWARE, -1,
      )
      return keySpec.cast(info)
    }

    override fun engineGeneratePublic(keySpec: KeySpec?) = unsupported()

    override fun engineGeneratePrivate(keySpec: KeySpec?) = unsupported()

    override fun engineTranslateKey(key: Key?) = unsupported()
  }

  private companion object {
    val entries = ConcurrentHashMap<String, Entry>()
    val ROOT_NAME = X500Principal("CN=AndroidKeyStore stand-in attestation root")
    val root by lazy { ecKeyPair("secp256r1") }
    val rootCertificate by lazy { certificate(root.public, ROOT_NAME, root.private, ROOT_NAME, null) }

    fun ecKeyPair(curve: String): KeyPair =
      KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    // An X.509 certificate for the key; a challenge goes into the key attestation extension.
    fun certificate(
      key: PublicKey,
      subject: X500Principal,
      signer: PrivateKey,
      issuer: X500Principal,
      challenge: ByteArray?,
    ): X509Certificate {
      val now = System.currentTimeMillis()
      val builder = JcaX509v3CertificateBuilder(
        issuer, BigInteger(64, SecureRandom()), Date(now), Date(now + 365L * 24 * 3600 * 1000), subject, key,
      )
      // The extension holds the bare challenge as an octet string, not the platform's
      // KeyDescription sequence, which carries the challenge as one field among others.
      challenge?.let { builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, DEROctetString(it)) }
      return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }

    fun unsupported(): Nothing = throw UnsupportedOperationException("not used by this app")
  }
}
