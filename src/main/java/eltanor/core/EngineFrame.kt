package eltanor.core

/** Resultado de un frame del motor, listo para la UI. */
class EngineFrame(
    val alerts: List<EngineAlert>,
    val enemies: List<EngineEnemy>,
    val junglerVisible: Boolean,
    val zoneText: String?,
    val lastSeenMs: Long,
    val side: String?,
    val bestScore: Double,
    val elapsedMs: Long,
)
