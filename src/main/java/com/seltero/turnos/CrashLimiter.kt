package com.seltero.turnos

// Rate-limit de crashes para el auto-retry: se reintenta mientras no haya más de eMax en la ventana.
class CrashLimiter(private val eMax: Int, private val eWindowMs: Long) {
    private val iTimes = ArrayDeque<Long>()

    fun registerAndAllowRetry(eNowMs: Long): Boolean {
        iTimes.addLast(eNowMs)
        while (iTimes.isNotEmpty() && eNowMs - iTimes.first() > eWindowMs) {
            iTimes.removeFirst()
        }
        return iTimes.size <= eMax
    }

    fun reset() {
        iTimes.clear()
    }
}
