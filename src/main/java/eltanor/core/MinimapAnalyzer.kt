package eltanor.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.time.TimeSource

/**
 * Pipeline: warp al cuadrado canónico → anillos → iconos. Apto para vídeo: guarda el
 * buffer de warp y la plantilla de campeón entre frames, y recalibra el rango de radios
 * del detector siguiendo el tamaño real de los anillos.
 */
class MinimapAnalyzer(
    /** Lado del cuadrado canónico. */
    val size: Int = 320,
    private val ringConfig: RingDetectorConfig = RingDetectorConfig(),
) {
    private var buffer: RgbImage? = null
    private var frames = 0

    @Volatile
    var template: ChampionTemplate? = null

    @Volatile
    var threshold = Sensitivity.NORMAL.threshold

    @Volatile
    private var detector = RingDetector(ringConfig)
    private val radiusSamples = ArrayDeque<Double>()
    private val matcher = IconMatcher()
    private val sideEstimator = SideEstimator()

    /** Rango de radios (fracción del minimapa) en el que se buscan los anillos. */
    val radiusRange: ClosedFloatingPointRange<Double>
        get() = detector.config.minRadiusFrac..detector.config.maxRadiusFrac

    /** Frame completo + cuadrilátero del minimapa → análisis del minimapa rectificado. */
    fun analyze(frame: RgbImage, quad: Quad): Analysis {
        // The previous output is passed back as the buffer so the warp can reuse it from frame to
        // frame.
        val mm = Warp.toSquare(frame, quad, size, buffer)
        buffer = mm
        return analyzeMinimap(mm)
    }

    /** Recorte ya rectificado; se reescala al cuadrado canónico si hace falta. */
    fun analyzeMinimap(minimap: RgbImage): Analysis {
        val t0 = TimeSource.Monotonic.markNow()
        val mm = if (minimap.width != size || minimap.height != size)
            Warp.toSquare(minimap, Quad.rect(0.0, 0.0, minimap.width.toDouble(), minimap.height.toDouble()), size)
        else minimap

        val icons = detector.detect(mm)
        // The volatile field is read once, so a template swapped mid-frame can't mix scores from
        // two templates.
        val tpl = template
        // Without a template, every icon scores 0.0 and no champion is reported.
        val enemies = icons.map { ScoredIcon(it, if (tpl != null) adjustedScore(it, matcher.score(mm, it, tpl)) else 0.0) }
        val jungler = if (tpl != null) enemies.maxByOrNull { it.score }
            ?.takeIf { it.score >= threshold }
            ?.let { Sighting(it.icon.x / mm.width, it.icon.y / mm.height, it.score, it.icon) } else null

        sideEstimator.add(mm)
        frames++
        if (frames <= 30 && frames % 3 == 0 || frames % 15 == 0) calibrateScale(mm)

        return Analysis(mm, enemies, jungler, sideEstimator.side(), t0.elapsedNow().inWholeMilliseconds)
    }

    fun resetSide() = sideEstimator.reset()

    private fun calibrateScale(mm: RgbImage) {
        // A fixed wide range, independent of the current detector, lets calibration find rings
        // outside the current range.
        val rings = RingDetector(
            ringConfig.copy(minRadiusFrac = 0.022, maxRadiusFrac = 0.075, edgeFrac = 0.95),
        ).detect(mm)
        for (ring in rings) {
            // Only thin rings are sampled. The window keeps the latest 40 radii.
            if (ring.thinness < 0.75) continue
            radiusSamples.addLast(ring.radius / mm.width)
            if (radiusSamples.size > 40) radiusSamples.removeFirst()
        }
        if (radiusSamples.size < 8) return
        val median = radiusSamples.sorted()[radiusSamples.size / 2]
        val cur = detector.config
        // Rebuilds only past 15% drift from the range centre. Range 0.03–0.05 has centre 0.04. A
        // median of 0.048 is 20% off, giving a new range of 0.0384–0.0576.
        if (abs(median - (cur.minRadiusFrac + cur.maxRadiusFrac) / 2) / ((cur.minRadiusFrac + cur.maxRadiusFrac) / 2) > 0.15) {
            detector = RingDetector(cur.copy(minRadiusFrac = median * 0.8, maxRadiusFrac = median * 1.2))
        }
    }

    companion object {
        /**
         * Penaliza la puntuación de cara cuando la cobertura del anillo baja de 0.8.
         */
        fun adjustedScore(icon: EnemyIcon, face: Double): Double =
            face - 0.75 * max(0.0, 0.8 - icon.coverage)
    }
}
