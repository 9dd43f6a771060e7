/*
 * Finds enemy icon rings in a minimap image by brute-force circle testing. It builds a red mask,
 * dilates it by one pixel for tolerance, and uses an integral image of the mask to reject centres
 * with too little red nearby. Each surviving centre keeps its best-scoring radius. Candidates are
 * then taken best first, merged with equally scored neighbours into one centre, and suppressed
 * when they fall inside a ring already accepted. Each result also carries how empty the ring's
 * inside is.
 */
package eltanor.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Busca los anillos rojos de los íconos enemigos en el minimapa canónico: cada centro y radio
 * del rango se prueba contando qué parte del círculo cae sobre rojo enemigo.
 */
class RingDetector(val config: RingDetectorConfig) {

    /**
     * score is coverage on the dilated mask plus coverage on the exact mask, so it runs from 0 to
     * 2.
     */
    private class Candidate(val x: Int, val y: Int, val r: Int, val coverage: Double, val score: Double)

    /** Un [EnemyIcon] por anillo, con centro y radio en píxeles de [mm]. */
    fun detect(mm: RgbImage): List<EnemyIcon> {
        val w = mm.width
        val h = mm.height
        val red = BooleanArray(w * h) {
            val px = mm.pixels[it]
            Hsv.isEnemyRed(RgbImage.red(px), RgbImage.green(px), RgbImage.blue(px))
        }
        // The ring drawn on the minimap is thin and the warp blurs it, so a circle point counts when
        // red lies within one pixel of it.
        val near = BooleanArray(w * h)
        /**
         * Dilation: every red pixel marks its 3×3 neighbourhood, clipped at the image border.
         */
        for (y in 0 until h) for (x in 0 until w) {
            if (!red[y * w + x]) continue
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx
                val ny = y + dy
                if (nx in 0 until w && ny in 0 until h) near[ny * w + nx] = true
            }
        }
        // Integral of the red mask: a centre without enough red around it is skipped at once.
        val sum = IntArray((w + 1) * (h + 1))
        for (y in 0 until h) for (x in 0 until w) {
            sum[(y + 1) * (w + 1) + x + 1] = (if (red[y * w + x]) 1 else 0) +
                sum[y * (w + 1) + x + 1] + sum[(y + 1) * (w + 1) + x] - sum[y * (w + 1) + x]
        }
        /**
         * Red count in the half-open box [x0, x1) × [y0, y1), with the box clipped to the image.
         */
        fun redIn(x0: Int, y0: Int, x1: Int, y1: Int): Int {
            val a = x0.coerceIn(0, w); val b = y0.coerceIn(0, h)
            val c = x1.coerceIn(0, w); val d = y1.coerceIn(0, h)
            return sum[d * (w + 1) + c] - sum[b * (w + 1) + c] - sum[d * (w + 1) + a] + sum[b * (w + 1) + a]
        }

        /**
         * Radii in pixels from the image width, at least 2; for w = 200 the defaults give minR 6
         * and maxR 10.
         */
        val minR = maxOf(2, ceil(config.minRadiusFrac * w).toInt())
        val maxR = maxOf(minR, floor(config.maxRadiusFrac * w).toInt())
        /**
         * Circle offsets for each radius are computed once and reused for every centre.
         */
        val circles = (minR..maxR).associateWith { r -> offsets(r.toDouble()) }
        val candidates = ArrayList<Candidate>()
        for (cy in 0 until h) for (cx in 0 until w) {
            // Cheap rejection: the box of side 2·maxR+3 around the centre must hold at least
            // edgeFrac·4·minR red pixels; with the defaults and minR 6 that is 14.4, so 15.
            if (redIn(cx - maxR - 1, cy - maxR - 1, cx + maxR + 2, cy + maxR + 2) < config.edgeFrac * 4 * minR) continue
            var best: Candidate? = null
            for (r in minR..maxR) {
                val circle = circles.getValue(r)
                var hitNear = 0
                var hitExact = 0
                for (o in circle) {
                    val x = cx + o.first
                    val y = cy + o.second
                    // Samples outside the image are skipped but still count in circle.size, so a
                    // ring cut by the border scores lower.
                    if (x !in 0 until w || y !in 0 until h) continue
                    if (near[y * w + x]) hitNear++
                    if (red[y * w + x]) hitExact++
                }
                // Coverage uses the dilated mask, so a ring blurred one pixel off still counts; a
                // radius below edgeFrac is rejected.
                val coverage = hitNear.toDouble() / circle.size
                if (coverage < config.edgeFrac) continue
                // Exact hits rank the candidates, so the radius and centre that sit on the ring win.
                val score = coverage + hitExact.toDouble() / circle.size
                // The strict comparison keeps the smaller radius when two tie.
                if (best == null || score > best.score) best = Candidate(cx, cy, r, coverage, score)
            }
            best?.let { candidates += it }
        }

        // Best first; a candidate whose centre falls inside an accepted ring belongs to that ring.
        candidates.sortByDescending { it.score }
        val icons = ArrayList<EnemyIcon>()
        for (c in candidates) {
            // Candidate centres are pixel indices, so 0.5 is added to compare them with icon
            // centres, which are in pixel-centre coordinates.
            if (icons.any { hypot(it.x - (c.x + 0.5), it.y - (c.y + 0.5)) < it.radius }) continue
            // Neighbouring centres that score the same lie on one plateau: its middle is the centre.
            val peers = candidates.filter { it.score >= c.score - 1e-9 && hypot((it.x - c.x).toDouble(), (it.y - c.y).toDouble()) < c.r }
            val x = peers.sumOf { it.x } / peers.size.toDouble() + 0.5
            val y = peers.sumOf { it.y } / peers.size.toDouble() + 0.5
            // Radius and coverage come from the best candidate; the centre comes from the plateau
            // average.
            icons += EnemyIcon(x, y, c.r.toDouble(), c.coverage, thinness(red, w, h, x, y, c.r.toDouble()))
        }
        return icons
    }

    /** 1 − parte roja del interior del anillo (hasta 0.6 del radio): ~1 en un aro, ~0 en un disco relleno. */
    private fun thinness(red: BooleanArray, w: Int, h: Int, cx: Double, cy: Double, r: Double): Double {
        var total = 0
        var hits = 0
        // Three inner circles at 0.2, 0.4 and 0.6 of the radius, up to 144 samples in all; samples
        // outside the image are left out of both counts.
        for (k in 1..3) {
            for (o in offsets(0.2 * k * r)) {
                val x = floor(cx + o.first).toInt()
                val y = floor(cy + o.second).toInt()
                if (x !in 0 until w || y !in 0 until h) continue
                total++
                if (red[y * w + x]) hits++
            }
        }
        // With no sample inside the image the result is 0, the same as for a filled disc.
        return if (total == 0) 0.0 else 1.0 - hits.toDouble() / total
    }

    companion object {
        /**
         * Points per circle. At small radii several round to one offset: at r = 2, angles 0° and
         * 7.5° both give (2, 0), and such points count twice.
         */
        private const val SAMPLES = 48

        /** Desplazamientos enteros de [SAMPLES] puntos del círculo de radio [r]. */
        private fun offsets(r: Double): List<Pair<Int, Int>> = List(SAMPLES) {
            val a = 2 * PI * it / SAMPLES
            Pair((r * cos(a)).roundToInt(), (r * sin(a)).roundToInt())
        }
    }
}
