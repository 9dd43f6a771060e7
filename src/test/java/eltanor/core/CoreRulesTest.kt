/*
 * Covers the core value rules. AppSettings round-trips through its string map and falls back to a
 * default field by field when an entry is bad. MiniJson parses strict JSON and rejects broken
 * text. Homography maps the unit square onto a quad and back. FrameRotation converts between
 * upright and raw coordinates for right-angle turns, and Quad serializes and parses.
 */
package eltanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Compares two points by Euclidean distance, within 1e-9.
     */
    private fun near(a: Point, b: Point) = assertTrue("$a != $b", kotlin.math.hypot(a.x - b.x, a.y - b.y) < 1e-9)

    @Test
    fun settingsRoundTripThroughTheMapAndFallBackOnBadValues() {
        val s = AppSettings(
            championId = "Khazix", championName = "Kha'Zix", role = Role.JUNGLE, side = Side.RED,
            sensitivity = Sensitivity.HIGH, voice = false, announceMissing = true,
            quad = Quad(Point(0.1, 0.2), Point(0.9, 0.15), Point(0.95, 0.9), Point(0.05, 0.85)), fps = 8,
        )
        assertEquals(s, AppSettings.fromMap(s.toMap()))
        assertEquals(AppSettings(), AppSettings.fromMap(AppSettings().toMap()))

        // Each bad entry falls back to its default, except fps: 40 is clamped to 15 here, and 0 is
        // clamped to 1 below, so fps stays in 1..15.
        val bad = AppSettings.fromMap(
            mapOf(
                "championId" to " ", "role" to "ADC", "side" to "AUTO", "voice" to "TRUE",
                "quad" to "1,2;3", "fps" to "40", "sensitivity" to "MAX",
            ),
        )
        assertEquals(AppSettings(fps = 15), bad)
        assertEquals(1, AppSettings.fromMap(mapOf("fps" to "0")).fps)
    }

    @Test
    fun miniJsonParsesAndRejectsBrokenText() {
        assertEquals(mapOf("a" to listOf(1.0, "é", null, true)), MiniJson.parse("""{"a": [1, "\u00e9", null, true]}"""))
        // Trailing data, a missing value, a trailing comma, a missing colon, a cut-off literal, a
        // bad escape and empty text must all fail.
        for (broken in listOf("1 2", """{"a":}""", "[1,]", """{"a" 1}""", "tru", """"\x"""", "")) {
            assertTrue(broken, runCatching { MiniJson.parse(broken) }.isFailure)
        }
    }

    @Test
    fun homographyMapsTheUnitSquareOntoTheQuadAndBack() {
        val quad = Quad(Point(10.0, 20.0), Point(110.0, 15.0), Point(120.0, 130.0), Point(5.0, 110.0))
        val to = Homography.unitSquareTo(quad)
        val back = Homography.quadToUnitSquare(quad)
        val unit = listOf(Point(0.0, 0.0), Point(1.0, 0.0), Point(1.0, 1.0), Point(0.0, 1.0))
        // The unit corners (0,0), (1,0), (1,1), (0,1) map onto the quad's corners in its corner
        // order.
        for (i in 0 until 4) near(quad.corners[i], to.map(unit[i].x, unit[i].y))
        val p = to.map(0.3, 0.7)
        near(Point(0.3, 0.7), back.map(p.x, p.y))
        // Collinear corners give no valid mapping, so building one must fail.
        val line = Quad(Point(0.0, 0.0), Point(1.0, 1.0), Point(2.0, 2.0), Point(3.0, 3.0))
        assertTrue(runCatching { Homography.unitSquareTo(line) }.isFailure)
    }

    @Test
    fun frameRotationMapsPointsThereAndBack() {
        for (deg in listOf(0, 90, 180, 270)) {
            val r = FrameRotation(640, 480, deg)
            val raw = r.uprightToRaw(100.0, 50.0)
            near(Point(100.0, 50.0), r.rawToUpright(raw.x, raw.y))
        }
        // A 90° turn swaps the sizes: a raw frame of 1080×1920 is 1920×1080 upright, and the
        // upright origin lies at raw (0, 1920).
        val r90 = FrameRotation(1080, 1920, 90)
        assertEquals(1920 to 1080, r90.uprightWidth to r90.uprightHeight)
        near(Point(0.0, 1920.0), r90.uprightToRaw(0.0, 0.0))
        // The normalized quad is scaled to the upright size first, so the full rectangle maps to
        // raw (0, 1920) at top-left and (1080, 0) at bottom-right.
        val q = r90.normalizedUprightQuadToRaw(Quad.rect(0.0, 0.0, 1.0, 1.0))
        near(Point(0.0, 1920.0), q.tl)
        near(Point(1080.0, 0.0), q.br)
        // Only right angles are accepted.
        assertTrue(runCatching { FrameRotation(640, 480, 45) }.isFailure)
    }

    @Test
    fun aQuadReadsBackWhatItWrites() {
        val q = Quad.rect(0.0, 0.0, 4.0, 2.0)
        assertEquals(q, Quad.parse(q.serialize()))
        // A 4×2 rectangle has sides 4, 2, 4, 2, so their mean is 3.
        assertEquals(3.0, q.meanSide, 1e-9)
        assertNull(Quad.parse(null))
    }
}
