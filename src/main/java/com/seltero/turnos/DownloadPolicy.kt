package com.seltero.turnos

import java.net.URI

object DownloadPolicy {
    const val cMaxBytes: Long = 8L * 1024 * 1024 // tope duro de descarga
    const val cBridgeSlackChars: Long = 1024 // margen extra de chars del puente

    // Señal "demasiado grande" del JS.
    const val cTooBigSignal: String = "BIG"

    // MIME -> extensión SERVIDA. Si un MIME no está acá, no se baja (allowlist).
    private val cMimeExtension = mapOf(
        "image/png" to "png",
        "text/csv" to "csv",
        "text/calendar" to "ics",
    )

    // Chars MÁXIMOS del base64 del puente para aceptar un archivo de eMaxBytes (4 chars por cada
    // 3 bytes, redondeado para arriba, más slack).
    fun maxBridgeChars(eMaxBytes: Long = cMaxBytes): Long =
        4 * ((eMaxBytes + 2) / 3) + cBridgeSlackChars

    // Un archivo cabe si su base64 tiene entre 1 y maxBridgeChars(eMaxBytes) chars.
    fun fitsBridge(eChars: Int, eMaxBytes: Long = cMaxBytes): Boolean =
        eChars in 1..maxBridgeChars(eMaxBytes)

    // ¿El puente devolvió la señal de "demasiado grande"?
    fun isTooBigSignal(eRaw: String?): Boolean = eRaw == cTooBigSignal

    // Forma base (sin parámetros) en minúsculas: "APPLICATION/PDF; charset=x" -> "application/pdf".
    fun normalizeMime(eMime: String?): String = (eMime ?: "").substringBefore(';').trim().lowercase()

    fun isAllowedMime(eMime: String?): Boolean = normalizeMime(eMime) in cMimeExtension

    fun extensionFor(eMime: String?): String? = cMimeExtension[normalizeMime(eMime)]

    enum class Source { BLOB, HTTP, REJECTED }

    // La URL entera tiene que ser same-origin con el panel; si no, REJECTED.
    fun classify(eUrl: String?, ePanelUrl: String): Source {
        if (eUrl.isNullOrBlank()) return Source.REJECTED
        return when {
            eUrl.startsWith("blob:", ignoreCase = true) ->
                if (PanelOrigin.isSame(eUrl.substring(5), ePanelUrl)) Source.BLOB else Source.REJECTED
            else -> if (PanelOrigin.isSame(eUrl, ePanelUrl)) Source.HTTP else Source.REJECTED
        }
    }

    // Regla de origen para el puente blob (scheme://host:port), null si el panel no parsea.
    fun originRule(ePanelUrl: String): String? {
        return try {
            val bUrl = URI(ePanelUrl)
            val bScheme = bUrl.scheme ?: return null
            val bHost = bUrl.host ?: return null
            if (bUrl.port == -1) "$bScheme://$bHost" else "$bScheme://$bHost:${bUrl.port}"
        } catch (_: Exception) {
            null
        }
    }

    // Mensaje del puente: mime, nombre y contenido en base64.
    data class Message(val mime: String, val name: String, val base64: String)

    fun parseMessage(eRaw: String?): Message? {
        if (eRaw.isNullOrEmpty()) return null
        val bParts = eRaw.split('\n', limit = 3)
        if (bParts.size != 3) return null
        val bMime = normalizeMime(bParts[0])
        if (bMime.isEmpty() || bParts[2].isEmpty()) return null
        return Message(bMime, bParts[1], bParts[2])
    }

    const val cFallbackName: String = "ejemplo-turnos"

    // Nombre seguro: sin path, sin la extensión del MIME (se agrega al final), caracteres limpios,
    // máximo 80 chars.
    fun sanitizeFileName(eRaw: String?, eMime: String?): String {
        val bExt = extensionFor(eMime) ?: "bin"
        var bName = (eRaw ?: "").substringAfterLast('/').substringAfterLast('\\')
        bName = bName.replace(Regex("[\\x00-\\x1F\\x7F\\\\/:*?\"<>|]"), "_")
        bName = bName.replace(Regex("\\s+"), " ")
        bName = bName.replace(Regex("\\.+"), ".").trim('.', ' ')
        if (bName.endsWith(".$bExt", ignoreCase = true)) bName = bName.dropLast(bExt.length + 1).trim('.', ' ')
        bName = bName.take(80).trim('.', ' ')
        if (bName.all { it == '_' }) bName = cFallbackName
        return "$bName.$bExt"
    }

    // Tamaño en bytes dentro de 1..eMaxBytes.
    fun fitsBytes(eBytes: Long, eMaxBytes: Long = cMaxBytes): Boolean = eBytes in 1..eMaxBytes
}
