package eltanor.core

/** Un candidato de icono con su puntuación. */
data class ScoredIcon(val icon: EnemyIcon, val score: Double)
