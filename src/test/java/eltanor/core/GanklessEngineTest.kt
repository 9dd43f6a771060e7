/*
 * Runs the whole detection path on drawn minimaps. GanklessEngine takes a role, a champion icon
 * and pixels copied into its own buffer, and each processPixels call with a timestamp returns the
 * enemies found, the zone text and any alerts. GankAlertSession does the same on a larger frame,
 * reading the minimap through a quad. Each case processes two frames, because an appearance needs
 * two samples.
 */
package eltanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GanklessEngineTest {
    private val face = Minimaps.face(1)
    private val other = Minimaps.face(4)
    /**
     * The jungler's face is at (96, 144) and a different face at (224, 200), on a 320-pixel map.
     */
    private val map = Minimaps.minimap(Triple(96.0, 144.0, face), Triple(224.0, 200.0, other))

    @Test
    fun engineFindsTheJunglerAndAlertsInSpanish() {
        val engine = GanklessEngine()
        engine.configure(mapOf("role" to "MID"))
        engine.setChampionIcon("Khazix", face.pixels, face.width, face.height)
        // Copies into the engine's own pixel buffer; the map must be the buffer's size.
        map.pixels.copyInto(engine.pixels)
        engine.processPixels(1000)
        val frame = engine.processPixels(1200)

        assertEquals(2, frame.enemies.size)
        // Sorted by x, the ring at 96 is the jungler and the one at 224 is not.
        assertEquals(listOf(true, false), frame.enemies.sortedBy { it.x }.map { it.isJungler })
        assertTrue(frame.junglerVisible)
        assertEquals("jungla azul top", frame.zoneText)
        assertEquals(listOf("Jungla en jungla azul top"), frame.alerts.map { it.text })
        assertEquals("APPEARED", frame.alerts.single().kind)

        // A minimap with no ring: no enemy, no alert.
        Minimaps.minimap().pixels.copyInto(engine.pixels)
        val empty = engine.processPixels(1400)
        assertTrue(empty.enemies.isEmpty())
        assertTrue(empty.alerts.isEmpty())
    }

    @Test
    fun processFindsTheSightingInsideAQuadOfALargerFrame() {
        // At scale 1.5 the 320-pixel map spans 480 pixels, so the quad runs from 150..630 in x and
        // 80..560 in y.
        val frame = Minimaps.framed(map, 800, 600, 150, 80, 1.5)
        val quad = Quad.rect(150.0, 80.0, 630.0, 560.0)
        val session = GankAlertSession(AppSettings(), ChampionTemplate.fromIcon("Khazix", face))
        session.process(frame, 0, quad)
        val update = session.process(frame, 200, quad)

        val seen = update.analysis.jungler!!
        // Positions are normalized to the minimap: 96/320 = 0.3 and 144/320 = 0.45.
        assertEquals(96.0, seen.x * 320, 2.0)
        assertEquals(144.0, seen.y * 320, 2.0)
        assertEquals("Jungla en jungla azul top", update.alerts.single().text)

        // A manual side still reaches the alerts after the engine's radii are edited.
        val red = GankAlertSession(AppSettings(side = Side.RED), ChampionTemplate.fromIcon("Khazix", face))
        red.engine.settings = AlertSettings(approachRadius = 0.25)
        red.process(frame, 0, quad)
        assertEquals("Jungla en jungla enemiga top", red.process(frame, 200, quad).alerts.single().text)
    }
}
