package eltanor.core

/**
 * Resultado completo del análisis de un frame.
 *
 * @param minimap imagen del minimapa analizada
 * @param enemies iconos enemigos puntuados
 * @param jungler mejor candidato aceptado, o null si no hay evidencia suficiente
 * @param estimatedSide bando inferido, o null si aún no se conoce
 * @param elapsedMs duración del análisis
 */
data class Analysis(
    val minimap: RgbImage,
    val enemies: List<ScoredIcon>,
    val jungler: Sighting?,
    val estimatedSide: Side?,
    val elapsedMs: Long,
)
