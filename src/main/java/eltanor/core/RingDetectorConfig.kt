package eltanor.core

/**
 * Parámetros del detector de anillos.
 *
 * @param minRadiusFrac radio mínimo del anillo, como fracción del lado del minimapa
 * @param maxRadiusFrac radio máximo del anillo, como fracción del lado del minimapa
 * @param edgeFrac parte mínima del círculo que debe verse roja para reportar el anillo
 */
data class RingDetectorConfig(
    val minRadiusFrac: Double = 0.03,
    val maxRadiusFrac: Double = 0.05,
    val edgeFrac: Double = 0.6,
)
