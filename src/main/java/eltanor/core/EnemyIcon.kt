package eltanor.core

/** Un ícono circular de campeón encontrado en el mapa. */
data class EnemyIcon(val x: Double, val y: Double, val radius: Double, val coverage: Double, val thinness: Double)
