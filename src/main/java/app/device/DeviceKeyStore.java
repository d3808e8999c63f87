/*
 * Manages one EC P-256 signing key under a fixed alias in the Android KeyStore, plus a copy of its
 * public key in private preferences under "pub". createDeviceKey regenerates the key, trying
 * StrongBox and attestation options in turn; getPublicKey reads the key back and keeps the copy in
 * step; signMessage signs with the private key; deleteDeviceKey removes both. The stored copy acts
 * as a marker: if it is present while the KeyStore has no certificate for the alias,
 * createDeviceKey and getPublicKey throw instead of treating the key as absent. Public methods
 * rethrow failures unchecked through sneakyThrow.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

/**
 * Chave EC (secp256r1) do aparelho no AndroidKeyStore, com atestação e
 * StrongBox quando disponíveis. A chave privada não sai do KeyStore; a chave
 * pública fica copiada em preferências.
 */
public final class DeviceKeyStore {
	/**
	 * Result of createDeviceKey. hashCode calls hashCode on publicKey and attestation directly, so
	 * both must be non-null; createDeviceKey always passes a string and a list, possibly empty.
	 */
	public static final class GeneratedKey {
		private final List<String> attestation;
		private final boolean hardware;
		private final String publicKey;
		private final boolean strongBox;

		public GeneratedKey(String publicKey, List<String> attestation, boolean hardware, boolean strongBox) {
			this.publicKey = publicKey;
			this.attestation = attestation;
			this.hardware = hardware;
			this.strongBox = strongBox;
		}

		public final List<String> getAttestation() {
			return attestation;
		}

		public final boolean isHardware() {
			return hardware;
		}

		public final String getPublicKey() {
			return publicKey;
		}

		public final boolean isStrongBox() {
			return strongBox;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof GeneratedKey)) {
				return false;
			}
			GeneratedKey generatedKey = (GeneratedKey)obj;
			return Objects.equals(this.publicKey, generatedKey.publicKey) && Objects.equals(this.attestation, generatedKey.attestation) && this.hardware == generatedKey.hardware && this.strongBox == generatedKey.strongBox;
		}

		@Override
		public int hashCode() {
			return (((((this.publicKey.hashCode() * 31) + this.attestation.hashCode()) * 31) + Boolean.hashCode(this.hardware)) * 31) + Boolean.hashCode(this.strongBox);
		}

		@Override
		public String toString() {
			return "Generated(publicKey=" + this.publicKey + ", attestation=" + this.attestation + ", hardware=" + this.hardware + ", strongBox=" + this.strongBox + ")";
		}
	}

	private DeviceKeyStore() {
	}

	public static final DeviceKeyStore instance = new DeviceKeyStore();

	// Gera a chave do aparelho e devolve a chave pública (SPKI em DER, base64)
	// com a cadeia de certificados de atestação.
	public GeneratedKey createDeviceKey(Context ctx, byte[] challenge) {
		try {
			KeyStore keyStore = loadKeyStore();
			SharedPreferences prefs = getPrefs(ctx);
			// A stored copy without a KeyStore certificate stops generation here, rather than
			// replacing the key and overwriting the copy.
			if (prefs.getString("pub", null) != null && keyStore.getCertificate("ralrarex.device.key.v1") == null) {
				throw keystoreUnavailableError();
			}
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
			// This flag only reflects the API level; whether StrongBox hardware exists is learned
			// from whether its attempt succeeds.
			boolean strongBoxSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
			// Tentativas em ordem: StrongBox com challenge (API 28+), sem StrongBox
			// com challenge e, havendo challenge, sem challenge.
			List<Pair<Boolean, byte[]>> attempts = new ArrayList<>();
			if (strongBoxSupported) attempts.add(new Pair<>(Boolean.TRUE, challenge));
			attempts.add(new Pair<>(Boolean.FALSE, challenge));
			if (challenge != null) attempts.add(new Pair<>(Boolean.FALSE, null));
			// For example, API 28+ with a challenge gives three attempts, while API 26 without a
			// challenge gives one, (false, null).
			Throwable lastError = null;
			boolean strongBox = false;
			for (Pair<Boolean, byte[]> attempt : attempts) {
				strongBox = attempt.getFirst();
				byte[] attemptChallenge = attempt.getSecond();
				try {
					// Each attempt starts from an empty alias, so a successful generation always
					// replaces any earlier key, and a previously published public key stops
					// matching.
					if (keyStore.containsAlias("ralrarex.device.key.v1")) {
						keyStore.deleteEntry("ralrarex.device.key.v1");
					}
					generator.initialize(buildKeySpec(attemptChallenge, strongBox));
					generator.generateKeyPair();
					// The first success ends the loop, and strongBox keeps the value of that
					// attempt.
					lastError = null;
					break;
				} catch (Exception e) {
					lastError = e;
				}
			}
			// Reaching here with an error means every attempt failed and no key is left, so its stored
			// copy goes too. The message carries the last error and its cause.
			if (lastError != null) {
				getPrefs(ctx).edit().remove("pub").commit();
				Throwable cause = lastError.getCause();
				// The message reads "Type: message (CauseType: message)", with "sem detalhe" used
				// wherever a message is null.
				String exSuffix = cause != null ? " (" + cause.getClass().getSimpleName() + ": " + (cause.getMessage() != null ? cause.getMessage() : "sem detalhe") + ")" : "";
				throw new IllegalStateException(lastError.getClass().getSimpleName() + ": " + (lastError.getMessage() != null ? lastError.getMessage() : "sem detalhe") + exSuffix, lastError);
			}
			// Without a chain the attestation list is empty; otherwise each certificate is
			// DER-encoded and then base64-encoded, in chain order.
			Certificate[] certificateChain = keyStore.getCertificateChain("ralrarex.device.key.v1");
			List list;
			if (certificateChain != null) {
				list = new ArrayList(certificateChain.length);
				for (Certificate certificate : certificateChain) {
					byte[] encoded = certificate.getEncoded();
					list.add(encodeBase64(encoded));
				}
			} else {
				list = Collections.emptyList();
			}
			// Read from the certificate the KeyStore creates for the new key; getEncoded gives the
			// X.509 SubjectPublicKeyInfo form.
			byte[] encodedPublicKey = keyStore.getCertificate("ralrarex.device.key.v1").getPublicKey().getEncoded();
			String publicKey = encodeBase64(encodedPublicKey);
			getPrefs(ctx).edit().putString("pub", publicKey).commit();
			// StrongBox is reported only when the successful attempt was the StrongBox one, on API
			// 28+.
			return new GeneratedKey(publicKey, list, isKeyHardwareBacked(), strongBoxSupported && strongBox);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Chave pública atual. Atualiza a cópia em preferências quando difere e
	// falha se a cópia existe mas o KeyStore não entrega a chave.
	public String getPublicKey(Context ctx) {
		try {
			Certificate certificate = loadKeyStore().getCertificate("ralrarex.device.key.v1");
			byte[] encoded = null;
			Key publicKey = certificate != null ? certificate.getPublicKey() : null;
			if (publicKey != null) {
				encoded = publicKey.getEncoded();
			}
			String current = encoded != null ? encodeBase64(encoded) : null;
			String stored = getPrefs(ctx).getString("pub", null);
			// No key and no stored copy means no device key, so null is returned; a stored copy
			// alone raises the unavailable-KeyStore error.
			if (current == null) {
				if (stored != null) throw keystoreUnavailableError();
				return null;
			}
			// Rewrites the copy when it is missing or differs from the KeyStore's key.
			if (!Objects.equals(stored, current)) {
				getPrefs(ctx).edit().putString("pub", current).commit();
			}
			return current;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Remove a chave do KeyStore e a cópia da chave pública.
	public void deleteDeviceKey(Context ctx) {
		try {
			KeyStore keyStore = loadKeyStore();
			// Deleting is skipped when the alias is absent, but the preference copy is removed
			// either way.
			if (keyStore.containsAlias("ralrarex.device.key.v1")) keyStore.deleteEntry("ralrarex.device.key.v1");
			getPrefs(ctx).edit().remove("pub").commit();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Assina a mensagem (UTF-8) com SHA256withECDSA e devolve a assinatura em base64.
	public String signMessage(String message) {
		try {
			PrivateKey privateKey = getPrivateKey();
			// Signing without a prior createDeviceKey, or after deleteDeviceKey, fails here.
			if (privateKey == null) throw new IllegalStateException("Chave do aparelho ausente");
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(privateKey);
			signature.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] sign = signature.sign();
			return encodeBase64(sign);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The AndroidKeyStore instance must be loaded, with a null parameter, before use; a fresh
	 * instance is created on each call.
	 */
	private KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		return keyStore;
	}

	private SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("ralrarex.device.key", Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the alias is absent or holds no private key; AndroidKeyStore entries take
	 * no password, hence null.
	 */
	private PrivateKey getPrivateKey() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException {
		Key key = loadKeyStore().getKey("ralrarex.device.key.v1", null);
		if (key instanceof PrivateKey) {
			return (PrivateKey) key;
		}
		return null;
	}

	private KeyGenParameterSpec buildKeySpec(byte[] challenge, boolean strongBox) {
		// A signing key. The curve and digest must match the SHA256withECDSA used by
		// signMessage.
		KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("ralrarex.device.key.v1", KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
		// With a null challenge no attestation challenge is set on the spec.
		if (challenge != null) builder.setAttestationChallenge(challenge);
		// If the device lacks StrongBox, generation fails and the loop in createDeviceKey moves on
		// to the next attempt.
		if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(true);
		return builder.build();
	}

	/**
	 * Shared by createDeviceKey and getPublicKey for the case of a stored copy without a KeyStore
	 * key.
	 */
	private IllegalStateException keystoreUnavailableError() {
		return new IllegalStateException("KeyStore indisponível: a chave do aparelho existe, mas o cofre não a entregou");
	}

	/**
	 * From API 31 the key counts as hardware-backed at the TEE or StrongBox security level; before
	 * that, isInsideSecureHardware decides. Returns false when no private key exists.
	 */
	private boolean isKeyHardwareBacked() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
		Key privateKey = getPrivateKey();
		if (privateKey == null) {
			return false;
		}
		KeyInfo keySpec = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore").getKeySpec(privateKey, KeyInfo.class);
		// nível 1 = ambiente confiável (TEE), 2 = StrongBox
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? keySpec.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || keySpec.getSecurityLevel() == KeyProperties.SECURITY_LEVEL_STRONGBOX : keySpec.isInsideSecureHardware();
	}

	/**
	 * NO_WRAP keeps the base64 text on a single line with no newline characters.
	 */
	private String encodeBase64(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Same unchecked rethrow as in ApkSignatureInfo: the erased cast throws the original throwable
	 * without wrapping it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
