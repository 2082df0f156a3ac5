/*
 * Compares two URLs by origin: scheme and host must match ignoring case, and ports are compared
 * after filling in http/https defaults. Blank input, a parse failure or a missing scheme or host
 * in eUrl gives false.
 */
package com.seltero.turnos

import java.net.URI

object PanelOrigin {
    // Mismo origen = scheme + host + puerto efectivo (https->443), case-insensitive en scheme y host.
    fun isSame(eUrl: String?, eBase: String): Boolean {
        if (eUrl.isNullOrBlank() || eBase.isBlank()) return false
        return try {
            val bUrl = URI(eUrl)
            val bBase = URI(eBase)
            val bScheme = bUrl.scheme ?: return false
            val bHost = bUrl.host ?: return false
            bScheme.equals(bBase.scheme, ignoreCase = true) &&
                bHost.equals(bBase.host, ignoreCase = true) &&
                portOf(bUrl) == portOf(bBase)
        } catch (_: Exception) {
            false
        }
    }

    private fun portOf(eUri: URI): Int = when {
        eUri.port != -1 -> eUri.port
        eUri.scheme.equals("https", ignoreCase = true) -> 443
        eUri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }
}
