package eltanor.core

/**
 * Un avistamiento en el minimapa: posición, puntuación e icono.
 */
data class Sighting(val x: Double, val y: Double, val score: Double, val icon: EnemyIcon)
