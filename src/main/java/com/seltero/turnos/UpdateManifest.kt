package com.seltero.turnos

import org.json.JSONObject

/**
 * Valida el manifiesto de actualización publicado por el panel. No instala ni descarga.
 */
object UpdateManifest {

    /** A published release. */
    data class Published(
        val versionCode: Int,
        val versionName: String,
        val bytes: Long,
        val sha256: String,
        val url: String
    )

    /**
     * 60 MiB, which is 62,914,560 bytes.
     */
    const val cMaxApkBytes = 60L * 1024 * 1024
    private val cShaPattern = Regex("^[0-9a-fA-F]{64}$")

    /**
     * Null ante JSON roto, versión no mayor, tamaño fuera de rango, hash inválido,
     * origen distinto al del panel o URL que no acaba en ".apk".
     */
    fun parse(eText: String, eBase: String, eInstalledCode: Int): Published? = try {
        // A leading BOM would make JSONObject fail, so it is dropped first.
        val o = JSONObject(eText.removePrefix("\uFEFF"))
        val candidate = Published(
            o.getInt("versionCode"),
            o.getString("versionName"),
            o.getLong("bytes"),
            o.getString("sha256").lowercase(),
            o.getString("url")
        )
        // The URL must share the panel origin and end in ".apk". Size must be between 1 byte and
        // cMaxApkBytes.
        if (
            candidate.versionCode <= eInstalledCode ||
            candidate.bytes !in 1L..cMaxApkBytes ||
            !cShaPattern.matches(candidate.sha256) ||
            !PanelOrigin.isSame(candidate.url, eBase) ||
            !candidate.url.endsWith(".apk")
        ) null else candidate
    } catch (e: Exception) {
        // A missing key, a wrong type or malformed JSON all end here as null.
        null
    }
}
