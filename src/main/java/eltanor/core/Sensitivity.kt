package eltanor.core

/**
 * Sensibilidad de detección. Cada nivel lleva su umbral; un umbral menor acepta más candidatos.
 */
enum class Sensitivity(val threshold: Double) {
    /**
     * Thresholds fall from LOW to HIGH, one fixed value per level.
     */
    LOW(0.48),
    NORMAL(0.42),
    HIGH(0.39),
}
