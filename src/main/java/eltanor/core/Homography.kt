/*
 * Maps points through a 3x3 projective matrix and builds that matrix from four point
 * correspondences. fromPoints turns each pair into two rows of an 8x9 augmented system, solves it
 * by Gauss-Jordan elimination, and fixes the ninth entry to 1. unitSquareTo and quadToUnitSquare
 * are fromPoints with the unit square as source or target.
 */
package eltanor.core

import kotlin.math.abs

/**
 * Homografía proyectiva 3x3.
 */
class Homography(internal val m: DoubleArray) {
    init { require(m.size == 9) }

    fun map(x: Double, y: Double): Point {
        val w = m[6] * x + m[7] * y + m[8]
        return Point(
            (m[0] * x + m[1] * y + m[2]) / w,
            (m[3] * x + m[4] * y + m[5]) / w,
        )
    }

    companion object {
        /** H tal que H(src[i]) = dst[i] para las 4 correspondencias (sistema de 8x8). */
        fun fromPoints(src: List<Point>, dst: List<Point>): Homography {
            require(src.size == 4 && dst.size == 4)
            val a = Array(8) { DoubleArray(9) }
            for (i in 0 until 4) {
                val (x, y) = src[i]
                val (u, v) = dst[i]
                // Each row multiplies out u = (h0·x + h1·y + h2)/(h6·x + h7·y + 1), and likewise
                // for v, with u or v as the right-hand column.
                a[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
                a[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
            }
            val h = solve(a)
            return Homography(doubleArrayOf(h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0))
        }

        /** Del cuadrado unidad (0,0)(1,0)(1,1)(0,1) a las esquinas dadas. */
        fun unitSquareTo(quad: Quad): Homography = fromPoints(
            listOf(Point(0.0, 0.0), Point(1.0, 0.0), Point(1.0, 1.0), Point(0.0, 1.0)),
            quad.corners,
        )

        /** De las esquinas dadas al cuadrado unidad (inversa). */
        fun quadToUnitSquare(quad: Quad): Homography = fromPoints(
            quad.corners,
            listOf(Point(0.0, 0.0), Point(1.0, 0.0), Point(1.0, 1.0), Point(0.0, 1.0)),
        )

        /** Eliminación gaussiana con pivoteo parcial. aug es n x (n+1). */
        @Suppress("SameParameterValue")
        private fun solve(aug: Array<DoubleArray>): DoubleArray {
            val n = aug.size
            for (col in 0 until n) {
                var pivot = col
                for (r in col + 1 until n) if (abs(aug[r][col]) > abs(aug[pivot][col])) pivot = r
                // A pivot near zero even after taking the largest candidate means no unique
                // solution, such as three collinear corners.
                require(abs(aug[pivot][col]) > 1e-12) { "Esquinas degeneradas (colineales)" }
                aug[col] = aug[pivot].also { aug[pivot] = aug[col] }
                // Every other row is cleared, not only those below, so the matrix ends diagonal
                // and the final division yields each unknown.
                for (r in 0 until n) {
                    if (r == col) continue
                    val f = aug[r][col] / aug[col][col]
                    if (f == 0.0) continue
                    for (c in col..n) aug[r][c] -= f * aug[col][c]
                }
            }
            return DoubleArray(n) { aug[it][n] / aug[it][it] }
        }
    }
}
