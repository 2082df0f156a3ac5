package com.seltero.turnos

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Pool de descargas con backpressure y dedup.
class DownloadRunner(eThreads: Int = 2, eQueue: Int = 4) {
    enum class Result { ACCEPTED, DUPLICATE, BUSY }

    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val pool = ThreadPoolExecutor(
        eThreads,
        eThreads,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(eQueue),
        ThreadFactory { eTask -> Thread(eTask, "ejemplo-descargas").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    ).apply { allowCoreThreadTimeOut(true) }

    // Orden de chequeo: 1) dedup, 2) pool/cola. submit() solo admite o rechaza.
    // eKey == null omite el dedup.
    // eOnError recibe cualquier fallo del task; la clave se libera al terminar, falle o no.
    fun submit(eKey: String?, eTask: () -> Unit, eOnError: (Throwable) -> Unit): Result {
        if (eKey != null && !inFlight.add(eKey)) return Result.DUPLICATE
        return try {
            pool.execute {
                try {
                    eTask()
                } catch (bError: Throwable) {
                    try {
                        eOnError(bError)
                    } catch (_: Throwable) {
                        // un fallo del propio eOnError se ignora
                    }
                }
                if (eKey != null) inFlight.remove(eKey)
            }
            Result.ACCEPTED
        } catch (_: RejectedExecutionException) {
            if (eKey != null) inFlight.remove(eKey)
            Result.BUSY
        }
    }

    fun shutdown() {
        pool.shutdownNow()
    }
}
