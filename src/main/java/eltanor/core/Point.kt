package eltanor.core

/** Un punto 2D (píxeles o coordenadas normalizadas, según quien lo use). */
data class Point(val x: Double, val y: Double)
