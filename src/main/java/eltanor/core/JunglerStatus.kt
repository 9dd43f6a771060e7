package eltanor.core

/**
 * A null lastSeenMs means never seen. GanklessEngine reports it as -1.
 */
data class JunglerStatus(
    val visible: Boolean,
    val x: Double?,
    val y: Double?,
    val zone: Zone?,
    /** Último instante (ms) en que se le vio. */
    val lastSeenMs: Long?,
)
