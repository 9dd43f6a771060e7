/*
 * Checks RingDetector's filters on drawn minimaps: how much of a ring must show, thinness to tell
 * a ring from a solid disc, the allowed radius as a fraction of map size, and merging of
 * overlapping candidates. It also checks that SideEstimator reads the side after three frames, and
 * that MinimapAnalyzer moves its radius range after repeated sightings of larger rings.
 */
package eltanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

class RingDetectorTest {
    private val detector = RingDetector(RingDetectorConfig())
    private val face = Minimaps.face(1)

    @Test
    fun edgeFracDecidesHowMuchOfTheRingMustShow() {
        // A ring with its lower 30 % covered by ground, like an icon half behind another.
        val mm = Minimaps.minimap(Triple(160.0, 160.0, face))
        for (y in 0 until 320) for (x in 0 until 320) {
            // The angle is taken in [0, 2π) with y pointing down, so 0.25π..0.85π is an arc on the
            // lower side, 0.6π or 30 % of the circle; radius > 11 clears the ring band and leaves
            // the face.
            val a = (atan2(y + 0.5 - 160, x + 0.5 - 160) + 2 * PI) % (2 * PI)
            if (a in 0.25 * PI..0.85 * PI && hypot(x + 0.5 - 160, y + 0.5 - 160) > 11) mm.pixels[y * 320 + x] = Minimaps.GROUND
        }
        val icon = detector.detect(mm).single()
        // With 30 % hidden, about 70 % of the ring shows.
        assertTrue(icon.coverage in 0.6..0.8)
        // Requiring 95 % of the ring rejects this icon.
        assertTrue(RingDetector(RingDetectorConfig(edgeFrac = 0.95)).detect(mm).isEmpty())
    }

    @Test
    fun aSolidRedDiscIsNotAThinRing() {
        val disc = Minimaps.minimap()
        for (y in 0 until 320) for (x in 0 until 320) {
            if (hypot(x + 0.5 - 160, y + 0.5 - 160) <= 14) disc.pixels[y * 320 + x] = Minimaps.RED
        }
        // A solid disc of radius 14 scores below 0.75 for thinness, while a real ring scores at
        // least 0.75.
        assertTrue(detector.detect(disc).single().thinness < 0.75)
        assertTrue(detector.detect(Minimaps.minimap(Triple(160.0, 160.0, face))).single().thinness >= 0.75)
    }

    @Test
    fun onlyRingsInTheRadiusRangeAreFound() {
        val big = Minimaps.minimap(Triple(160.0, 160.0, face), r = 19.0)
        // 19/320 is about 0.059, outside the default radius range.
        assertTrue(detector.detect(big).isEmpty())
        // A range of 0.05..0.07 includes 0.059, so the ring is found at radius 19 within 1 pixel.
        val icon = RingDetector(RingDetectorConfig(minRadiusFrac = 0.05, maxRadiusFrac = 0.07)).detect(big).single()
        assertEquals(19.0, icon.radius, 1.0)
    }

    @Test
    fun overlappingCandidatesGiveOneIconAndRingsSideBySideStayTwo() {
        val one = detector.detect(Minimaps.minimap(Triple(100.0, 120.0, face))).single()
        assertEquals(100.0, one.x, 1.0)
        assertEquals(120.0, one.y, 1.0)
        // Centres 27 pixels apart with outer ring edges of 14.5 make the bands overlap (14.5 +
        // 14.5 = 29), yet the detector must still report two icons.
        val two = detector.detect(Minimaps.minimap(Triple(100.0, 100.0, face), Triple(127.0, 100.0, face)))
        assertEquals(listOf(100.0, 127.0), two.map { it.x }.sorted())
    }

    @Test
    fun sideEstimatorReadsTheCornerWithTheRedPixels() {
        val topRight = Minimaps.minimap(Triple(250.0, 60.0, face), Triple(280.0, 110.0, face))
        val estimator = SideEstimator()
        estimator.add(topRight)
        estimator.add(topRight)
        // Two frames are not enough to decide; the third one settles on BLUE.
        assertNull(estimator.side())
        estimator.add(topRight)
        assertEquals(Side.BLUE, estimator.side())

        // reset clears the earlier frames, so the next side is read from the new ones alone.
        estimator.reset()
        val bottomLeft = Minimaps.minimap(Triple(60.0, 250.0, face), Triple(110.0, 280.0, face))
        repeat(3) { estimator.add(bottomLeft) }
        assertEquals(Side.RED, estimator.side())
    }

    @Test
    fun calibrationMovesTheRadiusRangeToLargerRings() {
        val analyzer = MinimapAnalyzer()
        val big = Minimaps.minimap(Triple(100.0, 100.0, face), Triple(220.0, 220.0, face), r = 19.0)
        // The large rings are outside the default range at first, so nothing is found.
        assertTrue(analyzer.analyzeMinimap(big).enemies.isEmpty())
        repeat(11) { analyzer.analyzeMinimap(big) }
        // After twelve frames the range has moved up: it no longer holds 0.04 but does hold
        // 19/320, and both rings are found.
        assertFalse(0.04 in analyzer.radiusRange)
        assertTrue(19.0 / 320 in analyzer.radiusRange)
        assertEquals(2, analyzer.analyzeMinimap(big).enemies.size)
    }
}
