/*
 * Reads an APK kept in the app's cache, files or external cache directory and reports its package
 * name, version code and SHA-256 certificate digests next to the same values for the running app,
 * and can also hash the whole file. Both public methods first pass the uri through resolveAppFile,
 * which canonicalizes the path and rejects anything outside those directories. Signer digests come
 * from getSignerHashes, which prefers SigningInfo on API 28+ and falls back to the legacy
 * signatures, and every digest is hex-encoded by toHex. Failures, checked ones included, leave
 * unwrapped through sneakyThrow.
 */
package app.device;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;

import kotlin.io.CloseableKt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * Pacote, versionCode e assinaturas (SHA-256) de um APK guardado nas pastas do
 * app e do próprio app em execução; também calcula o SHA-256 do arquivo.
 */
public final class ApkSignatureInfo {
	private ApkSignatureInfo() {
	}

	public static final ApkSignatureInfo instance = new ApkSignatureInfo();

	/**
	 * Returns a six-entry map. The archive's signers include its certificate history and the
	 * running app's do not. Version codes are cast to double, so the map holds them as Double
	 * rather than Long.
	 */
	public Map getApkInfo(Context context, String uri) {
		try {
			File appFile = resolveAppFile(context, uri);
			PackageManager packageManager = context.getPackageManager();
			// On API 28+ both flags are requested, so signingInfo is filled and the legacy
			// signatures array stays available for the fallback in getSignerHashes.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
					: PackageManager.GET_SIGNATURES;
			// getPackageArchiveInfo returns null when the file cannot be parsed as a package.
			PackageInfo archive = packageManager.getPackageArchiveInfo(appFile.getPath(), flags);
			if (archive == null) {
				throw new IllegalStateException("arquivo não é um APK válido");
			}
			Pair[] pairs = new Pair[6];
			PackageInfo self = packageManager.getPackageInfo(context.getPackageName(), flags);
			pairs[0] = TuplesKt.to("packageName", archive.packageName);
			pairs[1] = TuplesKt.to("versionCode", (double)getVersionCode(archive));
			pairs[2] = TuplesKt.to("signers", getSignerHashes(archive, true));
			pairs[3] = TuplesKt.to("selfPackage", context.getPackageName());
			pairs[4] = TuplesKt.to("selfVersionCode", (double)getVersionCode(self));
			pairs[5] = TuplesKt.to("selfSigners", getSignerHashes(self, false));
			return MapsKt.mapOf(pairs);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Streams the file in 64 KiB chunks, so memory use does not grow with the APK size; the result
	 * is 64 lowercase hex characters.
	 */
	public String computeSha256(Context context, String uri) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			FileInputStream inputStream = new FileInputStream(resolveAppFile(context, uri));
			try {
				byte[] buffer = new byte[65536];
				while (true) {
					int read = inputStream.read(buffer);
					// read returns -1 only at end of stream; a read of 0 bytes just loops again.
					if (read < 0) {
						break;
					}
					messageDigest.update(buffer, 0, read);
				}
			} catch (Throwable error) {
				// closeFinally closes the stream and, if closing also fails, attaches that failure
				// as suppressed to the original error.
				CloseableKt.closeFinally(inputStream, error);
				throw error;
			}
			CloseableKt.closeFinally(inputStream, null);
			byte[] digest = messageDigest.digest();
			return toHex(digest);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Aceita apenas arquivos existentes dentro do cache, da pasta de arquivos ou do cache externo do app.
	private File resolveAppFile(Context context, String uri) throws IOException {
		String path = Uri.parse(uri).getPath();
		if (path == null) {
			throw new IllegalArgumentException("endereço sem caminho");
		}
		// Canonicalizing resolves ".." and symlinks before the prefix check, so a path like
		// cache/../other is judged by where it really points.
		File canonicalFile = new File(path).getCanonicalFile();
		File[] appDirs = {context.getCacheDir(), context.getFilesDir(), context.getExternalCacheDir()};
		// getExternalCacheDir can be null when external storage is unavailable; filterNotNull
		// drops it.
		List<File> existingDirs = ArraysKt.filterNotNull(appDirs);
		ArrayList prefixes = new ArrayList(existingDirs.size());
		Iterator it = existingDirs.iterator();
		while (it.hasNext()) {
			// The trailing separator stops a sibling such as /data/x/cache2/a.apk from matching
			// the prefix /data/x/cache, and it also means a directory itself never matches.
			prefixes.add(((File)it.next()).getCanonicalPath() + File.separator);
		}
		if (prefixes.isEmpty()) {
			throw new SecurityException("arquivo fora do app");
		}
		Iterator prefixIterator = prefixes.iterator();
		while (prefixIterator.hasNext()) {
			String prefix = (String)prefixIterator.next();
			String canonicalPath = canonicalFile.getPath();
			if (canonicalPath.startsWith(prefix)) {
				// A path inside an allowed directory that is missing or is a directory gives
				// FileNotFoundException instead of SecurityException.
				if (!canonicalFile.isFile()) {
					throw new FileNotFoundException("arquivo não encontrado");
				}
				return canonicalFile;
			}
		}
		throw new SecurityException("arquivo fora do app");
	}

	/**
	 * Masks each byte to 0..255 and writes its two nibbles; for example byte -1 becomes 255 and
	 * "ff", and 0x0A becomes "0a".
	 */
	private String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			int i = b & 255;
			sb.append(Character.forDigit(i >>> 4, 16));
			sb.append(Character.forDigit(i & 15, 16));
		}
		String hex = sb.toString();
		return hex;
	}

	/**
	 * With a single signer, withHistory picks the rotation lineage over the current signers; with
	 * several signers only the current ones are read.
	 */
	private List getSignerHashes(PackageInfo packageInfo, boolean withHistory) throws NoSuchAlgorithmException {
		ArrayList signatures = new ArrayList();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			SigningInfo signingInfo = packageInfo.signingInfo;
			if (signingInfo != null) {
				if (!signingInfo.hasMultipleSigners()) {
					if (withHistory) {
						Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
						if (signingCertificateHistory != null) {
							Collections.addAll(signatures, signingCertificateHistory);
						}
					} else {
						Signature[] apkContentsSigners = signingInfo.getApkContentsSigners();
						if (apkContentsSigners != null) {
							Collections.addAll(signatures, apkContentsSigners);
						}
					}
				} else {
					Signature[] multipleSigners = signingInfo.getApkContentsSigners();
					if (multipleSigners != null) {
						Collections.addAll(signatures, multipleSigners);
					}
				}
			}
		}
		// Also reached below API 28, when signingInfo is null, or when it yields no certificates.
		if (signatures.isEmpty()) {
			Signature[] legacySignatures = packageInfo.signatures;
			if (legacySignatures != null) {
				Collections.addAll(signatures, legacySignatures);
			}
		}
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		ArrayList hashes = new ArrayList(signatures.size());
		Iterator it = signatures.iterator();
		while (it.hasNext()) {
			// digest() resets the MessageDigest, so one instance is reused for every signature.
			byte[] digest = messageDigest.digest(((Signature)it.next()).toByteArray());
			hashes.add(toHex(digest));
		}
		return hashes;
	}

	/**
	 * On API 28+ the long version code also carries versionCodeMajor in its upper 32 bits; older
	 * releases only have the int versionCode.
	 */
	private long getVersionCode(PackageInfo packageInfo) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
	}

	/**
	 * The unchecked cast to T is erased, so the original throwable is rethrown as is; the
	 * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
