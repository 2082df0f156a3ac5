/*
 * Checks an HTTPS base for a newer published build, downloads its APK into the app cache and hands
 * it to the system installer. fetchNewer reads a small version manifest and yields a Published
 * entry or null, download streams that entry's APK to a fixed file and accepts it only when
 * isWhole passes, and offerInstall opens the result through a FileProvider URI. isWhole requires
 * all three checks together: exact byte length, SHA-256 hash, and a signer set equal to the
 * installed app's. The only state shared across calls is the "update" cache folder.
 */
package com.seltero.turnos

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.seltero.turnos.UpdateManifest.Published
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Actualizador: baja el manifest, verifica la firma del APK, y sugiere instalar.
 *  Son consultas GET anónimas; no se envía nada del usuario. El tope de lectura
 *  del manifest es defensa en profundidad. */
object Updater {

    private const val cConnectTimeoutMs = 4000
    private const val cReadTimeoutMs = 8000

    private fun endpoint(eUrl: String): HttpURLConnection =
        (URL(eUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = cConnectTimeoutMs
            readTimeout = cReadTimeoutMs
            // Redirects are not followed, so a 3xx reply is not 200 and the caller treats it as
            // failure.
            instanceFollowRedirects = false
            useCaches = false
        }

    /** Consulta el manifest y devuelve el APK publicado si es más nuevo que el
     *  instalado; null si no hay red, no hay manifest, es inválido o no es mayor. */
    fun fetchNewer(eBase: String, eInstalledCode: Int): Published? {
        // A non-HTTPS base returns null before any connection is opened.
        if (!eBase.startsWith("https://")) return null
        var result: Published? = null
        var connection: HttpURLConnection? = null
        try {
            connection = endpoint("$eBase/app/version.json")
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // The manifest is capped at 16 KiB; longer bodies reach the parser cut off at that
                // length.
                val text = connection.inputStream.use { readBounded(it, 16 * 1024) }
                result = UpdateManifest.parse(text, eBase, eInstalledCode)
            }
        } catch (_: Exception) {
            result = null  // sin red o endpoint caído: en silencio
        } finally {
            connection?.disconnect()
        }
        return result
    }

    /** Lee como mucho eMax bytes. */
    private fun readBounded(eIn: InputStream, eMax: Int): String {
        val buffer = ByteArray(eMax)
        var n = 0
        // The loop fills until eMax or end of stream, since one read may return fewer bytes; for
        // example, reads of 10000 and 6384 bytes fill the 16384-byte buffer.
        while (n < eMax) {
            val read = eIn.read(buffer, n, eMax - n)
            if (read <= 0) break
            n += read
        }
        return String(buffer, 0, n, Charsets.UTF_8)
    }

    /** Baja el APK a caché, streaming con tope de tamaño, y lo verifica
     *  (tamaño, hash y firma). Devuelve el archivo listo para instalar
     *  o null si algo no cuadra (se borra lo bajado). Limpia versiones viejas. */
    fun download(eCtx: Context, ePublished: Published): File? {
        val dir = File(eCtx.cacheDir, "update").apply { mkdirs() }
        // The name ties the file to version and hash, e.g. versionCode 42 gives
        // "seltero-turnos-42-" plus the first 16 hash characters and ".apk".
        val target = File(dir, "seltero-turnos-${ePublished.versionCode}-" +
                               "${ePublished.sha256.take(16)}.apk")
        // Every other file in the folder is deleted, so only the current target can remain cached.
        dir.listFiles()?.forEach { if (it.name != target.name) it.delete() }
        // A cached copy is reused only if it still verifies; otherwise it is removed and
        // downloaded again.
        if (target.exists()) {
            if (isWhole(eCtx, target, ePublished)) return target
            target.delete()
        }
        val connection = try { endpoint(ePublished.url) } catch (_: Exception) { return null }
        try {
            // The APK read timeout is raised to 180 s for the large body, replacing the 8 s
            // manifest value.
            connection.readTimeout = 180_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.use { input ->
                var total = 0L
                FileOutputStream(target).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        total += n
                        // Writing stops once the running total passes the announced size, so the
                        // file on disk is never larger than ePublished.bytes.
                        if (total > ePublished.bytes) break   // más grande de lo anunciado
                        out.write(buf, 0, n)
                    }
                }
            }
            // Any mismatch in length, hash or signer deletes the file, so a returned File has
            // always passed isWhole.
            if (!isWhole(eCtx, target, ePublished)) { target.delete(); return null }
        } catch (_: Exception) {
            target.delete()
            return null
        } finally {
            connection.disconnect()
        }
        return target
    }

    private fun isWhole(eCtx: Context, eFile: File, ePublished: Published): Boolean =
        eFile.length() == ePublished.bytes &&
        sha256(eFile) == ePublished.sha256 &&
        sameSignature(eCtx, eFile)

    /** El APK debe estar firmado con el MISMO certificado que la app instalada
     *  (mismo conjunto de huellas SHA-256 de los firmantes). */
    fun sameSignature(eCtx: Context, eApk: File): Boolean {
        return try {
            // From API 28 the signing-certificates flag is used; older versions read the
            // deprecated signatures field.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
            val fresh = eCtx.packageManager.getPackageArchiveInfo(eApk.absolutePath, flags)
                          .signaturesOf()
            val installed = eCtx.packageManager
                          .getPackageInfo(eCtx.packageName, flags).signaturesOf()
            // Both sets must be non-empty, so an archive whose signers cannot be read never
            // matches; set equality ignores order.
            fresh.isNotEmpty() && installed.isNotEmpty() && fresh == installed
        } catch (_: Exception) { false }
    }

    private fun PackageInfo?.signaturesOf(): Set<String> {
        if (this == null) return emptySet()
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") signatures
        return signers?.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }?.toSet() ?: emptySet()
    }

    private fun sha256(eFile: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        eFile.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Output is lowercase two-digit hex, 64 characters, compared to the published hash by
        // exact string equality.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hand-off al instalador del sistema vía FileProvider. El sistema confirma
     *  con el usuario; no es instalación silenciosa. */
    fun offerInstall(eCtx: Context, eApk: File) {
        // The authority must equal a FileProvider declared for packageName plus ".archivos", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(eCtx, eCtx.packageName + ".archivos", eApk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        eCtx.startActivity(intent)
    }
}
