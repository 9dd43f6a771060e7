package eltanor.core

/** Resultado de procesar un cuadro (o un minimapa ya recortado). */
data class FrameUpdate(
    val analysis: Analysis,
    val alerts: List<Alert>,
    val status: JunglerStatus,
    /** Lado efectivo usado (manual o estimado). */
    val side: Side?,
)
