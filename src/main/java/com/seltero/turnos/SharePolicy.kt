package com.seltero.turnos

/**
 * Reglas del puente de compartir: formato del mensaje, origen permitido y validación del PNG.
 *
 * Cada respuesta devuelve el id para que el puente resuelva solo el intento suyo.
 */
object SharePolicy {

    /** Un mensaje al panel: el id del turno y el código de resultado. */
    fun reply(eId: String, eCode: String): String = "$eId\n$eCode"

    /** Fallo genérico: mensaje mal formado o datos ausentes. */
    const val cError = "ERR"

    /** La imagen supera las cuotas de compartir. */
    const val cTooBig = "BIG"

    /** El teléfono ya tiene un reparto abierto. */
    const val cBusy = "BUSY"

    /** No es una imagen PNG. */
    const val cBadType = "MIME"

    const val cOk = "OK"

    /** Edad máxima de un reparto. */
    const val cMaxAgeMs: Long = 10 * 60 * 1000L

    /** Identificador del turno: corto y seguro. El centinela vacío del puente nunca casa. */
    private val cIdPattern = Regex("[A-Za-z0-9_-]{1,40}")

    /** Único tipo admitido al compartir. */
    const val cMime = "image/png"

    /** Cabecera binaria del PNG: los bytes reales deben sostener al tipo declarado. */
    private val cPngSignature = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    )

    /**
     * ¿Puede el turno leer el puente de compartir? Solo desde el marco principal y con
     * el mismo origen que la web del panel.
     */
    fun isOriginAllowed(eSourceOrigin: String?, eIsMainFrame: Boolean, ePanelUrl: String): Boolean =
        eIsMainFrame && PanelOrigin.isSame(eSourceOrigin, ePanelUrl)

    sealed class Parsed {
        data class Ok(val request: Request) : Parsed()

        /** Rechazo con el id, si se pudo leer, y el código de resultado. */
        data class Rejected(val id: String?, val code: String) : Parsed()
    }

    data class Request(val id: String, val name: String, val base64: String)

    /**
     * Espera cuatro líneas: id, tipo MIME, nombre y contenido en base64. Un mensaje
     * demasiado grande se rechaza con "BIG", un tipo distinto de PNG con "MIME" y el
     * resto de fallos con "ERR"; el id solo acompaña al rechazo si es válido.
     */
    fun parse(eRaw: String?): Parsed {
        if (eRaw.isNullOrEmpty()) return Parsed.Rejected(null, cError)
        /**
         * Size is checked before splitting, so an oversized message is never split; its id comes
         * only from a short prefix.
         */
        if (!DownloadPolicy.fitsBridge(eRaw.length)) {
            return Parsed.Rejected(readId(eRaw), cTooBig)
        }
        /**
         * With limit 4, any further newlines stay inside the base64 part. Fewer than four parts
         * gives "ERR".
         */
        val bParts = eRaw.split('\n', limit = 4)
        if (bParts.size != 4) return Parsed.Rejected(null, cError)
        val bId = bParts[0]
        /**
         * An unreadable id is not echoed back, so the rejection carries null.
         */
        if (!cIdPattern.matches(bId)) return Parsed.Rejected(null, cError)
        if (DownloadPolicy.normalizeMime(bParts[1]) != cMime) {
            return Parsed.Rejected(bId, cBadType)
        }
        /**
         * Base64 is only checked to be non-empty here; decoding happens elsewhere.
         */
        if (bParts[3].isEmpty()) return Parsed.Rejected(bId, cError)
        return Parsed.Ok(Request(bId, bParts[2], bParts[3]))
    }

    /** Tope de tamaño y firma PNG en los bytes; null si todo es válido. */
    fun checkBytes(eBytes: ByteArray): String? = when {
        // Size is checked before the signature, so an oversized non-PNG reports "BIG".
        !DownloadPolicy.fitsBytes(eBytes.size.toLong()) -> cTooBig
        !isPng(eBytes) -> cBadType
        else -> null
    }

    /**
     * Only the first eight bytes are compared. Shorter input is false.
     */
    fun isPng(eBytes: ByteArray): Boolean =
        eBytes.size >= cPngSignature.size &&
            cPngSignature.indices.all { eBytes[it] == cPngSignature[it] }

    /** Nombre de archivo saneado para una imagen PNG. */
    fun fileName(eRaw: String?): String =
        DownloadPolicy.sanitizeFileName(eRaw, cMime)

    /** Lee el id de la primera línea; null si no tiene un formato válido. */
    private fun readId(eRaw: String): String? {
        // The 41 characters are a 40-character id plus its newline. For example, "ab\nimage/png…"
        // gives "ab". The rest of a large message is never scanned.
        val bCandidate = eRaw.substring(0, minOf(eRaw.length, 41)).substringBefore('\n')
        return bCandidate.takeIf { cIdPattern.matches(it) }
    }
}
