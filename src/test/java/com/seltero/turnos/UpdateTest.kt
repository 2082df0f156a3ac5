/*
 * Checks self-update. On a fresh launch the app reads the published version manifest and offers a
 * newer build in a dialog naming its version. After confirmation it downloads the APK, verifies it
 * and hands it to the installer through the app's FileProvider authority. UpdateManifest.parse
 * rules and Updater.download's size, hash and signer checks are pinned separately, while
 * PanelServer serves the manifest and APK under the panel's paths.
 */
package com.seltero.turnos

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val cApk = "apk de prueba de la versión 7".toByteArray()
    /**
     * Lowercase hex SHA-256 of the APK bytes: 64 characters, the form the manifest expects.
     */
    private val cSha = MessageDigest.getInstance("SHA-256").digest(cApk).joinToString("") { "%02x".format(it) }
    private val cApkUrl = "https://panel.example/app/turnos-7.apk"
    private val cContext = RuntimeEnvironment.getApplication()

    /**
     * The defaults make a valid manifest for version 7, and each parameter breaks one field.
     */
    private fun manifest(eCode: Int = 7, eBytes: Long = cApk.size.toLong(), eSha: String = cSha, eUrl: String = cApkUrl) =
        """{"versionCode":$eCode,"versionName":"0.4.0","bytes":$eBytes,"sha256":"$eSha","url":"$eUrl"}"""

    /** Firma la app instalada con "clave-app" y el APK bajado con [eKey]. */
    private fun sign(eKey: String) {
        // Signatures are built from plain strings; only whether the app's and the APK's signers
        // match matters.
        fun info(eSigner: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(eSigner.toByteArray()))) }
        val vPm = shadowOf(cContext.packageManager)
        vPm.getInternalMutablePackageInfo(cContext.packageName).signingInfo = info("clave-app")
        // The archive info is registered for this exact path, so the download must write the APK
        // here for the signer check to find it.
        val vApk = File(cContext.cacheDir, "update/seltero-turnos-7-${cSha.take(16)}.apk")
        vPm.setPackageArchiveInfo(vApk.absolutePath, PackageInfo().apply { signingInfo = info(eKey) })
    }

    @Test
    fun newerBuildIsOfferedAndHandedToTheInstaller() {
        PanelServer().use { vServer ->
            vServer.answer("/app/version.json", "application/json", manifest().toByteArray())
            vServer.answer("/app/turnos-7.apk", "application/vnd.android.package-archive", cApk)
            sign("clave-app")
            val vActivity = launch()
            waitFor { ShadowDialog.getLatestDialog() != null }
            val vDialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(vDialog.findViewById<TextView>(android.R.id.message)!!.text.contains("0.4.0"))
            vDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The download runs on a background thread, so the test waits for the installer
            // intent.
            waitFor { shadowOf(vActivity).peekNextStartedActivity() != null }
            val vInstall = shadowOf(vActivity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, vInstall.action)
            assertEquals("application/vnd.android.package-archive", vInstall.type)
            assertEquals("com.seltero.turnos.archivos", vInstall.data!!.authority)
            // Reading through the provider URI returns exactly the downloaded bytes.
            assertArrayEquals(cApk, vActivity.contentResolver.openInputStream(vInstall.data!!)!!.use { it.readBytes() })
        }
    }

    @Test
    fun manifestRules() {
        val vBase = BuildConfig.PANEL_URL
        // A leading BOM is tolerated.
        assertNotNull(UpdateManifest.parse("\uFEFF" + manifest(), vBase, 6))
        // A manifest with the installed version code (7) is not newer.
        assertNull(UpdateManifest.parse(manifest(), vBase, 7))
        // Zero bytes, a size over the limit, a hash that is not 64 hex characters, another host, a
        // non-.apk URL or truncated JSON each give null.
        assertNull(UpdateManifest.parse(manifest(eBytes = 0), vBase, 6))
        assertNull(UpdateManifest.parse(manifest(eBytes = UpdateManifest.cMaxApkBytes + 1), vBase, 6))
        assertNull(UpdateManifest.parse(manifest(eSha = "abc123"), vBase, 6))
        assertNull(UpdateManifest.parse(manifest(eUrl = "https://other.example/app/turnos-7.apk"), vBase, 6))
        assertNull(UpdateManifest.parse(manifest(eUrl = "https://panel.example/app/turnos-7.zip"), vBase, 6))
        assertNull(UpdateManifest.parse(manifest().dropLast(1), vBase, 6))
    }

    @Test
    fun downloadRefusesWrongSizeHashOrSigner() {
        PanelServer().use { vServer ->
            vServer.answer("/app/turnos-7.apk", "application/vnd.android.package-archive", cApk)
            val vGood = UpdateManifest.parse(manifest(), BuildConfig.PANEL_URL, 6)!!
            sign("clave-app")
            // A matching size, hash and signer yield a file.
            assertNotNull(Updater.download(cContext, vGood))
            // A declared size off by one byte is refused, as is a wrong hash.
            assertNull(Updater.download(cContext, vGood.copy(bytes = cApk.size + 1L)))
            assertNull(Updater.download(cContext, vGood.copy(sha256 = "0".repeat(64))))
            // Once the APK is signed by a different key than the installed app, the same download
            // is refused.
            sign("otra-clave")
            assertNull(Updater.download(cContext, vGood))
        }
    }
}
