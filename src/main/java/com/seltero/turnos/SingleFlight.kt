package com.seltero.turnos

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Una sola operación a la vez, con rebote no bloqueante.
 *
 * Si ya hay una en curso, [tryAcquire] devuelve false y quien llama decide qué hacer.
 */
class SingleFlight {

    private val busy = AtomicBoolean(false)

    /**
     * Only one of several concurrent callers gets true. The holder must call release, even on
     * failure.
     */
    fun tryAcquire(): Boolean = busy.compareAndSet(false, true)

    fun release() {
        busy.set(false)
    }
}
