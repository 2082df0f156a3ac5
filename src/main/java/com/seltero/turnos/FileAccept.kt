/*
 * Turns a file chooser's accept types into what the picker is sent. normalize splits comma lists,
 * lowercases, maps known dot-extensions to MIME types, keeps entries containing a slash and
 * removes duplicates; resolve then chooses a single type or a wildcard.
 */
package com.seltero.turnos

object FileAccept {
    // Extensión del atributo accept (".pdf") -> MIME concreto; lo que no mapee se tira.
    private val cExtensionMimes = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "gif" to "image/gif",
        "svg" to "image/svg+xml",
        "avif" to "image/avif",
        "heic" to "image/heic",
    )

    fun normalize(eAcceptTypes: Array<String>?): List<String> =
        (eAcceptTypes ?: emptyArray())
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .mapNotNull { bType ->
                when {
                    bType.isEmpty() -> null
                    // Unknown extensions such as ".docx" map to null and are dropped.
                    bType.startsWith(".") -> cExtensionMimes[bType.removePrefix(".")]
                    '/' in bType -> bType
                    else -> null
                }
            }
            .distinct()

    // Tipo enviado al picker + tipos extra cuando los MIMEs están mezclados.
    data class Resolved(val type: String, val extraTypes: List<String>)

    fun resolve(eAcceptTypes: Array<String>?): Resolved {
        val bTypes = normalize(eAcceptTypes)
        return when {
            bTypes.isEmpty() -> Resolved("*/*", emptyList())
            bTypes.size == 1 -> Resolved(bTypes[0], emptyList())
            bTypes.all { it.startsWith("image/") } -> Resolved("image/*", emptyList())
            else -> Resolved("*/*", bTypes)
        }
    }
}
