/*
 * Checks AlertEngine's rules by calling update with millisecond timestamps and normalized minimap
 * positions, where null means not seen. The engine keeps state between calls, so the order and
 * spacing of timestamps are part of each test's input. The tests cover appearances that need two
 * consistent samples, jumps held until confirmed, zone changes that wait for a repeat and a
 * cooldown, invasion warnings that depend on the side, and a missing notice given once.
 * AlertSettings choose the role and turn announcements on or off.
 */
package eltanor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AlertEngineTest {
    private fun texts(alerts: List<Alert>) = alerts.map { it.text }

    @Test
    fun anAppearanceNeedsTwoConsistentSamples() {
        val engine = AlertEngine()
        // A first sample never alerts, because no earlier sample confirms it.
        assertTrue(engine.update(0, 0.3, 0.45).isEmpty())
        // Too far from the first sample to be the same jungler: the count starts again.
        assertTrue(engine.update(200, 0.8, 0.8).isEmpty())
        // The second sample at (0.8, 0.8), 200 ms later, confirms the position, so the appearance
        // fires here.
        val alert = engine.update(400, 0.8, 0.8).single()
        assertEquals(AlertKind.APPEARED to AlertLevel.WARNING, alert.kind to alert.level)
        assertEquals("Jungla en río bot", alert.text)
    }

    @Test
    fun dangerNearTheLaneAndGankFromOutside() {
        val gank = AlertEngine()
        gank.update(0, 0.25, 0.25)
        // Two samples at the same point confirm the appearance.
        assertEquals(listOf("Jungla en río top"), texts(gank.update(200, 0.25, 0.25)))
        // 0.35 from mid to 0.28 in a second: closing in, still outside the danger radius.
        val g = gank.update(1200, 0.30, 0.30).single()
        assertEquals(AlertKind.GANK to "¡Gank! Jungla viene a mid", g.kind to g.text)

        val danger = AlertEngine()
        danger.update(0, 0.25, 0.25)
        danger.update(200, 0.25, 0.25)
        // An implausible jump is held until the next sample confirms it.
        assertTrue(danger.update(400, 0.42, 0.42).isEmpty())
        // While the jump is held, status still reports the last confirmed x of 0.25.
        assertEquals(0.25, danger.status().x!!, 1e-9)
        // Once confirmed, (0.42, 0.42) is about 0.11 from mid, close enough for a danger alert.
        val d = danger.update(600, 0.42, 0.42).single()
        assertEquals(AlertKind.DANGER to "¡Cuidado! Jungla cerca de mid", d.kind to d.text)
        assertEquals(0.42, danger.status().x!!, 1e-9)
        // A step of 0.01 while already in danger gives no repeat alert.
        assertTrue(danger.update(800, 0.43, 0.43).isEmpty())
    }

    @Test
    fun aZoneChangeWaitsForTheZoneToRepeatAndForItsCooldown() {
        val engine = AlertEngine(AlertSettings(role = Role.BOT))
        engine.update(0, 0.3, 0.45)
        assertEquals(listOf("Jungla en jungla azul top"), texts(engine.update(200, 0.3, 0.45)))
        // The new zone is first seen at 1200 and seen again at 2200, yet both stay quiet; at 8200,
        // 8 s after the appearance at 200, the change is announced.
        assertTrue(engine.update(1200, 0.35, 0.35).isEmpty())
        assertTrue(engine.update(2200, 0.35, 0.35).isEmpty())
        val z = engine.update(8200, 0.35, 0.35).single()
        assertEquals(AlertKind.ZONE_CHANGE to AlertLevel.INFO, z.kind to z.level)
        assertEquals("Jungla en río top", z.text)

        // The same sequence with announceZoneChanges off yields nothing after the appearance.
        val quiet = AlertEngine(AlertSettings(role = Role.BOT, announceZoneChanges = false))
        for (t in listOf(0L, 200L)) quiet.update(t, 0.3, 0.45)
        for (t in listOf(1200L, 2200L, 8200L)) assertTrue(quiet.update(t, 0.35, 0.35).isEmpty())
    }

    @Test
    fun aJunglerRoleIsWarnedOfAnInvasionOfItsOwnJungle() {
        val own = AlertEngine(AlertSettings(role = Role.JUNGLE))
        // The fourth argument gives the side; with BLUE, (0.3, 0.45) is inside the player's own
        // top jungle.
        own.update(0, 0.3, 0.45, Side.BLUE)
        val i = own.update(200, 0.3, 0.45, Side.BLUE).single()
        assertEquals(AlertKind.INVADE to "¡Invasión! Jungla enemigo en tu jungla top", i.kind to i.text)

        // With no side known, the same spot is only an appearance.
        val unknown = AlertEngine(AlertSettings(role = Role.JUNGLE))
        unknown.update(0, 0.3, 0.45)
        assertEquals(AlertKind.APPEARED, unknown.update(200, 0.3, 0.45).single().kind)
    }

    @Test
    fun missingIsAnnouncedOnceAfterTenSecondsWhenSwitchedOn() {
        val engine = AlertEngine(AlertSettings(announceMissing = true))
        engine.update(0, 0.3, 0.45)
        engine.update(200, 0.3, 0.45)
        // The jungler is flagged not visible at once, but no alert is given yet.
        assertTrue(engine.update(2000, null, null).isEmpty())
        assertEquals(false, engine.status().visible)
        // The last sighting was at 200, so 10_100 is still short of 10 s and 10_200 reaches it.
        assertTrue(engine.update(10_100, null, null).isEmpty())
        val m = engine.update(10_200, null, null).single()
        assertEquals(AlertKind.MISSING to "Jungla desaparecido", m.kind to m.text)
        // The missing notice is given once only, however long the jungler stays unseen.
        assertTrue(engine.update(20_000, null, null).isEmpty())

        // Default settings leave the missing notice off.
        val off = AlertEngine()
        off.update(0, 0.3, 0.45)
        off.update(200, 0.3, 0.45)
        assertTrue(off.update(10_200, null, null).isEmpty())
    }
}
