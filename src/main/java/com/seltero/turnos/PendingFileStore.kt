package com.seltero.turnos

import java.io.File
import java.io.IOException

/**
 * Single-slot store for one pending file: its bytes plus a small metadata file
 * holding the MIME type and the name. Saving a second file replaces the first.
 */
class PendingFileStore(private val eDir: File) {

    private val dataFile get() = File(eDir, "pendiente.bin")
    private val metaFile get() = File(eDir, "pendiente.meta")

    @Synchronized
    @Throws(IOException::class)
    fun save(eName: String, eMime: String, eBytes: ByteArray) {
        if (!eDir.isDirectory && !eDir.mkdirs()) throw IOException("carpeta")
        dataFile.writeBytes(eBytes)
        metaFile.writeText("$eMime\n$eName", Charsets.UTF_8)
    }

    /**
     * Drops the slot when either file is older than [eMaxAgeMs], or when only one of
     * the two files exists.
     */
    @Synchronized
    fun purgeStale(eMaxAgeMs: Long, eNowMs: Long = System.currentTimeMillis()) {
        // The age check runs first so that a stale pair is dropped even when both files exist. The
        // return skips a second clear.
        if (listOf(dataFile, metaFile).any { it.exists() && eNowMs - it.lastModified() > eMaxAgeMs }) {
            clear(); return
        }
        // take needs both files, so a lone data or metadata file could never be read and is
        // removed.
        if (dataFile.exists() != metaFile.exists()) clear()
    }

    /** A stored file with its name and MIME type. */
    class Pending(val name: String, val mime: String, val bytes: ByteArray)

    /** Returns the stored file and empties the slot; null when nothing valid is waiting. */
    @Synchronized
    @Throws(IOException::class)
    fun take(): Pending? {
        try {
            if (!dataFile.isFile || !metaFile.isFile) return null
            // With limit 2, a newline inside the name is kept. For example, "image/png\na\nb"
            // gives the MIME type "image/png" and the name "a\nb".
            val lines = metaFile.readText(Charsets.UTF_8).split('\n', limit = 2)
            if (lines.size != 2 || lines[0].isEmpty()) return null
            return Pending(lines[1], lines[0], dataFile.readBytes())
        } finally {
            // The slot is emptied however the call ends, so a rejected or unreadable pair is not
            // offered again.
            clear()
        }
    }

    @Synchronized
    fun clear() {
        dataFile.delete()
        metaFile.delete()
    }
}
