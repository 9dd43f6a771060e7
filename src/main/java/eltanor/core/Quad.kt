/*
 * Holds four corner points and converts them to and from a compact text form for storage. corners
 * fixes the order that maps onto the unit square. parse reads exactly what serialize writes, and
 * rect builds the axis-aligned case.
 */
package eltanor.core

import kotlin.math.hypot

/**
 * Cuadrilátero del minimapa: esquinas arriba-izquierda, arriba-derecha, abajo-derecha y
 * abajo-izquierda, en ese orden.
 */
data class Quad(val tl: Point, val tr: Point, val br: Point, val bl: Point) {

    /** Esquinas en el orden del cuadrado unidad (0,0), (1,0), (1,1), (0,1). */
    val corners: List<Point> = listOf(tl, tr, br, bl)

    /** Largo medio de los cuatro lados. */
    val meanSide: Double
        get() = (0 until 4).sumOf { i ->
            val a = corners[i]
            // The modulo joins the last corner back to the first; the unit rectangle has four
            // sides of 1, so its meanSide is 1.0.
            val b = corners[(i + 1) % 4]
            hypot(b.x - a.x, b.y - a.y)
        } / 4

    /** Texto "x,y;x,y;x,y;x,y" que [parse] lee de vuelta. */
    fun serialize(): String = corners.joinToString(";") { "${it.x},${it.y}" }

    companion object {
        /** Lee el texto de [serialize]; null sin texto, excepción si está mal formado. */
        fun parse(s: String?): Quad? {
            if (s == null) return null
            val p = s.split(";").map { c ->
                val (x, y) = c.split(",").map { it.trim().toDouble() }
                Point(x, y)
            }
            require(p.size == 4) { "Quad inválido: $s" }
            return Quad(p[0], p[1], p[2], p[3])
        }

        /** Rectángulo alineado a los ejes de (x0, y0) a (x1, y1). */
        fun rect(x0: Double, y0: Double, x1: Double, y1: Double): Quad =
            Quad(Point(x0, y0), Point(x1, y0), Point(x1, y1), Point(x0, y1))
    }
}
