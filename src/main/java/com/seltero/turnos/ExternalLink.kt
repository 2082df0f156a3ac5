package com.seltero.turnos

// Allowlist de aperturas a apps externas: web + esquemas de contacto. Todo lo demás queda
// afuera por NO estar en la tabla. Sin scheme no se permite.
object ExternalLink {
    private val cWebSchemes = setOf("https", "http")
    private val cOtherSchemes = setOf("tel", "mailto", "sms", "smsto", "whatsapp")

    fun isAllowed(eScheme: String?): Boolean {
        val bLower = eScheme?.lowercase() ?: return false
        return bLower in cWebSchemes || bLower in cOtherSchemes
    }

    fun isWeb(eScheme: String?): Boolean = eScheme?.lowercase() in cWebSchemes
}
