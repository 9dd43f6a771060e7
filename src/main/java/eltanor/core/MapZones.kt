package eltanor.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Geometría abstracta del mapa (cuadrado normalizado, x hacia la derecha,
 * y hacia abajo). Las "calles" son los carriles de lane y los dos pasillos del río;
 * todo lo que no esté en una calle ni en una base se considera jungla.
 */
object MapZones {

    /** Carriles como polilíneas (de azul a rojo). */
    private val lanePaths: Map<Role, List<Point>> = mapOf(
        Role.TOP to listOf(Point(0.08, 0.55), Point(0.08, 0.08), Point(0.55, 0.08)),
        Role.MID to listOf(Point(0.28, 0.72), Point(0.72, 0.28)),
        Role.BOT to listOf(Point(0.45, 0.92), Point(0.92, 0.92), Point(0.92, 0.45)),
    )

    fun classify(x: Double, y: Double): Zone {
        // n flips y so that it grows upward. Blue base is the low-x, low-n corner: (0.1, 0.9)
        // gives n = 0.1 and x + n = 0.2 < 0.42, so BLUE_BASE.
        val n = 1 - y
        if (x < 0.26 && n < 0.26 && x + n < 0.42) return Zone.BLUE_BASE
        if (x > 0.74 && n > 0.74 && x + n > 1.58) return Zone.RED_BASE
        // Order matters: the base corners also satisfy these edge tests, so bases must be checked
        // first.
        if (x < 0.14 || n > 0.86) return Zone.TOP_LANE       // lateral izquierdo
        if (n < 0.14 || x > 0.86) return Zone.BOT_LANE       // lateral derecho
        // Mid is checked before the river, so the point where the mid diagonal crosses the river
        // diagonal is MID_LANE.
        if (abs(x - n) < 0.09) return Zone.MID_LANE          // diagonal de mid
        val aboveNw = n > x   // lado noroeste (top) frente a sureste (bot) de la diagonal
        val d = x + n         // 1 = diagonal de río, >1 = nordeste, <1 = sudoeste
        if (abs(d - 1) < 0.08) return if (aboveNw) Zone.RIVER_TOP else Zone.RIVER_BOT
        val southwest = d < 1
        return when {
            southwest && aboveNw -> Zone.JUNGLE_BLUE_TOP
            southwest -> Zone.JUNGLE_BLUE_BOT
            aboveNw -> Zone.JUNGLE_RED_TOP
            else -> Zone.JUNGLE_RED_BOT
        }
    }

    /**
     * SUPPORT shares the BOT path. Roles without an entry return null.
     */
    fun lanePath(role: Role): List<Point>? =
        lanePaths[if (role == Role.SUPPORT) Role.BOT else role]

    /** Distancia del punto al carril del rol (null si el rol no tiene carril). */
    fun distanceToLane(x: Double, y: Double, role: Role): Double? {
        val path = lanePath(role) ?: return null
        var best = Double.MAX_VALUE
        // A path with fewer than two points skips the loop and returns Double.MAX_VALUE.
        for (i in 0 until path.lastIndex) best = min(best, segmentDistance(x, y, path[i], path[i + 1]))
        return best
    }

    fun isOwnJungle(zone: Zone, side: Side): Boolean = when (side) {
        Side.BLUE -> zone == Zone.JUNGLE_BLUE_TOP || zone == Zone.JUNGLE_BLUE_BOT
        Side.RED -> zone == Zone.JUNGLE_RED_TOP || zone == Zone.JUNGLE_RED_BOT
    }

    private fun segmentDistance(x: Double, y: Double, a: Point, b: Point): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // Clamping t measures to the segment, not the infinite line. A zero-length segment
        // measures to a.
        val t = if (len2 == 0.0) 0.0 else (((x - a.x) * dx + (y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(x - (a.x + t * dx), y - (a.y + t * dy))
    }
}
