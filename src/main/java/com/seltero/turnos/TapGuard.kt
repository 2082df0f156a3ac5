package com.seltero.turnos

/**
 * Freno a pulsaciones repetidas: por cada clave recuerda la hora del último clic aceptado
 * y conserva como mucho [eMaxKeys] claves, descartando las más antiguas.
 */
class TapGuard(
    private val eWindowMs: Long = 2_500,
    private val eMaxKeys: Int = 16
) {

    private val last = LinkedHashMap<String, Long>()

    /** Acepta salvo que la misma clave se aceptara hace menos de [eWindowMs] (diferencia no negativa). */
    @Synchronized
    fun accept(eKey: String, eNowMs: Long): Boolean {
        // An unknown key gets Long.MAX_VALUE and is accepted. A clock moving backwards gives a
        // negative age, which is also accepted.
        val age = last[eKey]?.let { eNowMs - it } ?: Long.MAX_VALUE
        if (age in 0 until eWindowMs) return false
        // Removing and reinserting moves the key to the end of insertion order, so the first key
        // is the oldest accepted.
        last.remove(eKey)
        last[eKey] = eNowMs
        while (last.size > eMaxKeys) last.remove(last.keys.first())
        return true
    }
}
