package com.seltero.turnos

import java.io.File
import java.io.IOException

/**
 * Carpeta temporal con el fichero que se comparte. Cada volcado borra los anteriores.
 */
class ShareFileStore(private val eDir: File) {

    /**
     * Escribe [eBytes] con el nombre saneado de [eName] y devuelve el fichero para
     * compartirlo. Antes vacía la carpeta.
     */
    @Synchronized
    @Throws(IOException::class)
    fun write(eName: String, eBytes: ByteArray): File {
        // Earlier shares are removed before the new file is written.
        clear()
        if (!eDir.isDirectory && !eDir.mkdirs()) throw IOException("carpeta")
        val vOut = File(eDir, DownloadPolicy.sanitizeFileName(eName, SharePolicy.cMime))
        // Contención: el nombre ya vino saneado, pero el fichero tiene que quedar
        // directamente dentro de la carpeta.
        if (vOut.canonicalFile.parentFile != eDir.canonicalFile) throw IOException("ruta")
        vOut.writeBytes(eBytes)
        return vOut
    }

    /** Borra todos los ficheros de la carpeta. */
    @Synchronized
    fun clear() {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        eDir.listFiles()?.forEach { it.delete() }
    }

    /** Borra los ficheros más antiguos que [eMaxAgeMs]. */
    @Synchronized
    fun purgeStale(eMaxAgeMs: Long, eNowMs: Long = System.currentTimeMillis()) {
        eDir.listFiles()?.forEach {
            // With a 600000 ms limit, a file modified 601000 ms ago is deleted and one modified
            // exactly 600000 ms ago is kept.
            if (eNowMs - it.lastModified() > eMaxAgeMs) it.delete()
        }
    }
}
