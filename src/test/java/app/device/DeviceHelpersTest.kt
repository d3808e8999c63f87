/*
 * Tests the device helpers against Robolectric's shadows. computeSha256 must hash only files in
 * the app's cache, files or external cache directory. getApkInfo reads the package, version and
 * signer digests from the package manager's archive info. getDisplayInfo combines display modes
 * with the limits of hardware decoders, and isDevLauncherAvailable stays false.
 */
package app.device

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.Display
import java.io.File
import java.io.FileNotFoundException
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class DeviceHelpersTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun sha256Hex(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun file(dir: File, name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

  @Test
  fun computeSha256HashesAppFilesOnly() {
    // Each byte is its index times 31, cut to a byte, so the content is not uniform and a digest
    // of wrong or reordered data would not match.
    val bytes = ByteArray(200_000) { (it * 31).toByte() }
    for (dir in listOf(app.cacheDir, app.filesDir, app.externalCacheDir!!)) {
      assertEquals(sha256Hex(bytes), ApkSignatureInfo.instance.computeSha256(app, "file://" + file(dir, "data.bin", bytes).path))
    }
    // The data directory contains filesDir and cacheDir but is not itself allowed, so a file
    // directly in it is refused.
    val outside = file(app.dataDir, "outside.bin", bytes).path
    assertThrows(SecurityException::class.java) { ApkSignatureInfo.instance.computeSha256(app, outside) }
    assertThrows(SecurityException::class.java) {
      // This path starts inside cacheDir but .. climbs out of it, so the check must resolve the
      // path before comparing directories.
      ApkSignatureInfo.instance.computeSha256(app, app.cacheDir.path + "/../outside.bin")
    }
    val folder = File(app.filesDir, "folder").apply { mkdirs() }.path
    // A directory in an allowed place passes the location check and then fails as a missing file.
    assertThrows(FileNotFoundException::class.java) { ApkSignatureInfo.instance.computeSha256(app, folder) }
  }

  @Test
  fun getApkInfoReportsPackageVersionAndSigners() {
    val keys = KeyPairGenerator.getInstance("EC").generateKeyPair()
    val name = X500Principal("CN=Signer")
    val certificate = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(), name, keys.public)
      .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)).encoded
    // The real archive bytes come from target/app.ap_, relative to the working directory, so the
    // build must have produced that file.
    val apk = file(app.cacheDir, "update.apk", File("target/app.ap_").readBytes()).path
    val signature = Signature(certificate)
    // The platform's answer for that file: Robolectric reads no APK signatures itself.
    shadowOf(app.packageManager).setPackageArchiveInfo(apk, PackageInfo().apply {
      packageName = "com.ralrarex.app"
      longVersionCode = 7
      signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    })
    val info = ApkSignatureInfo.instance.getApkInfo(app, apk)
    assertEquals("com.ralrarex.app", info["packageName"])
    // Version codes come back as Double, so 7 arrives as 7.0.
    assertEquals(7.0, info["versionCode"])
    // Each signer is the SHA-256 hex of the certificate's DER encoding.
    assertEquals(listOf(sha256Hex(certificate)), info["signers"])
    assertEquals(app.packageName, info["selfPackage"])
    assertEquals(1.0, info["selfVersionCode"])

    val notApk = file(app.cacheDir, "notes.apk", "hello".toByteArray()).path
    // A file named .apk with no archive info behind it fails with this message.
    assertEquals("arquivo não é um APK válido",
      assertThrows(IllegalStateException::class.java) { ApkSignatureInfo.instance.getApkInfo(app, notApk) }.message)
    // A path outside the app's directories raises SecurityException rather than the archive error,
    // so the location is checked first.
    assertThrows(SecurityException::class.java) { ApkSignatureInfo.instance.getApkInfo(app, "/system/app/x.apk") }
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-xxhdpi")
  fun getDisplayInfoReadsDisplayModesAndHardwareDecoders() {
    assertEquals(mapOf("displayHeight" to 1080, "hevcMaxHeight" to 0, "avcMaxHeight" to 0),
      DeviceDisplayInfo.instance.getDisplayInfo(app))

    ShadowMediaCodecList.reset() // the platform reads its codec list once
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
      Display.Mode(1, 1080, 2400, 60f), Display.Mode(2, 1440, 3200, 60f))
    // Adds one video codec. softwareOnly also clears hardware acceleration, and encoder marks both
    // the codec and its capabilities.
    fun codec(mime: String, width: Int, height: Int, softwareOnly: Boolean = false, encoder: Boolean = false) =
      ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.$mime.$height.$encoder")
        .setIsEncoder(encoder).setIsSoftwareOnly(softwareOnly).setIsHardwareAccelerated(!softwareOnly)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
          .setMediaFormat(MediaFormat.createVideoFormat(mime, width, height))
          .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build())
        .build())
    codec("video/hevc", 3840, 2160)
    codec("video/avc", 1280, 720)
    codec("video/avc", 1920, 1080, softwareOnly = true)
    // Only hardware decoders count. The 1080 software AVC decoder and the 2160 AVC encoder are
    // ignored, so avcMaxHeight is 720.
    codec("video/avc", 3840, 2160, encoder = true)
    assertEquals(mapOf("displayHeight" to 1440, "hevcMaxHeight" to 2160, "avcMaxHeight" to 720),
      DeviceDisplayInfo.instance.getDisplayInfo(app))
  }

  @Test
  fun isDevLauncherAvailableIsFalseForThisBuildEvenWhenDebuggable() {
    assertFalse(DevLauncherDetector.instance.isDevLauncherAvailable(app))
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    // Setting the debuggable flag alone does not make the dev launcher available in this build.
    assertFalse(DevLauncherDetector.instance.isDevLauncherAvailable(app))
  }
}
