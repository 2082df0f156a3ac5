package com.seltero.turnos

/** A published release. */
data class Published(
    val versionCode: Int,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val url: String,
)
